// Bug-reporting SDK stand-in: survey availability (short name as the SDK's callers call it).
package com.instabug.survey.c;

import com.instabug.library.Feature;
import com.instabug.library.FeatureManager;

public class a {
    /** Whether surveys are allowed: the SURVEYS feature is enabled. */
    public static boolean a() {
        return FeatureManager.getInstance().getFeatureState(Feature.SURVEYS) == Feature.State.ENABLED;
    }
}
