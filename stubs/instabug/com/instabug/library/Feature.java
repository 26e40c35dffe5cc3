// Bug-reporting SDK stand-in: the SDK features that can be switched on and off (see FeatureManager).
package com.instabug.library;

public enum Feature {
    TRACK_USER_STEPS, CONSOLE_LOGS, SURVEYS;

    public enum State { ENABLED, DISABLED }
}
