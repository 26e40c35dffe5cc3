// Bug-reporting SDK stand-in: one row of report data (key, value, and whether it opens on its own screen).
package com.instabug.library.bugreporting.disclaimer;

import java.io.Serializable;

public class Disclaimer implements Serializable {
    private String key;
    private String value;
    private boolean clickable;

    public String getKey() {
        return key;
    }

    public Disclaimer setKey(String key) {
        this.key = key;
        return this;
    }

    public String getValue() {
        return value;
    }

    public Disclaimer setValue(String value) {
        this.value = value;
        return this;
    }

    public boolean isClickable() {
        return clickable;
    }

    public Disclaimer setClickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }
}
