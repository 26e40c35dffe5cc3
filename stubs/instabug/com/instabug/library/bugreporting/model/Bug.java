// Bug-reporting SDK stand-in: a bug report: the user's description and the app/device State.
package com.instabug.library.bugreporting.model;

import com.instabug.library.model.State;

public class Bug {
    private final State state;
    private String description;

    public Bug(State state) {
        this.state = state;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public State getState() {
        return state;
    }
}
