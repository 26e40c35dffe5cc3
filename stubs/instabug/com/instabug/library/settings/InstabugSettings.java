// Bug-reporting SDK stand-in: the SDK's settings the screens read (kept in memory): primary colour,
// extra fields of a bug report, whether crash logging is on and whether the post-submit screen
// shows, and the user's data.
package com.instabug.library.settings;

import com.instabug.library.bugreporting.model.ExtraField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InstabugSettings {
    private static final InstabugSettings INSTANCE = new InstabugSettings();
    private int primaryColor = 0xFF1D82DC;
    private List<ExtraField> extraFields = new ArrayList<>();
    private boolean crashLogEnabled = true;
    private boolean successScreenEnabled = true;
    private String userEmail;
    private String userData;
    private final Map<String, String> userAttributes = new LinkedHashMap<>();

    public static InstabugSettings getInstance() {
        return INSTANCE;
    }

    public int getPrimaryColorValue() {
        return primaryColor;
    }

    public void setPrimaryColorValue(int argb) {
        primaryColor = argb;
    }

    /** The extra fields a bug report asks for; never null. */
    public List<ExtraField> getBugReportingCategories() {
        return extraFields;
    }

    public void setBugReportingCategories(List<ExtraField> fields) {
        extraFields = fields == null ? new ArrayList<>() : new ArrayList<>(fields);
    }

    public boolean isCrashLogEnabled() {
        return crashLogEnabled;
    }

    public void setCrashLogEnabled(boolean enabled) {
        crashLogEnabled = enabled;
    }

    /** When true, a sent bug is followed by PostSubmitFragment; otherwise the host activity closes. */
    public boolean isSuccessScreenEnabled() {
        return successScreenEnabled;
    }

    public void setSuccessScreenEnabled(boolean enabled) {
        successScreenEnabled = enabled;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String email) {
        userEmail = email;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String data) {
        userData = data;
    }

    public synchronized Map<String, String> getUserAttributes() {
        return new LinkedHashMap<>(userAttributes);
    }

    public synchronized void setUserAttribute(String key, String value) {
        userAttributes.put(key, value);
    }
}
