/*
 * Turns the state of the bug currently held by BugReportingManager into labeled Disclaimer rows
 * for display, and recognises the disclaimer URI. getStateFields builds one candidate per state
 * field in alphabetical key order, which becomes the row order. addIfPresent drops empty
 * candidates and formats the keys of the rest. Log-like fields are marked clickable, which the
 * adapter and list fragment treat specially. Two of these fields are included only when their
 * feature is enabled.
 */
package com.instabug.library.bugreporting.disclaimer;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.instabug.library.Feature;
import com.instabug.library.FeatureManager;
import com.instabug.library.bugreporting.BugReportingManager;
import com.instabug.library.bugreporting.model.Bug;
import com.instabug.library.model.State;

import java.util.ArrayList;

public class DisclaimerUtils {

    /**
     * Scheme, host and path must all equal the constants exactly, so a null uri, or a path with a
     * trailing slash, yields false.
     */
    public static boolean isDisclaimerUri(@Nullable Uri uri) {
        return uri != null
            && "instabug".equals(uri.getScheme())
            && "instabug.com".equals(uri.getHost())
            && "/disclaimer".equals(uri.getPath());
    }

    @NonNull
    public static ArrayList<Disclaimer> getStateFields() {
        ArrayList<Disclaimer> disclaimers = new ArrayList<>();

        // With no bug, or a bug without state, the method returns an empty list, never null.
        Bug bug = BugReportingManager.getInstance().getBug();
        if (bug != null && bug.getState() != null) {
            State state = bug.getState();

            addIfPresent(new Disclaimer().setKey("app_version").setValue(state.getAppVersion()), disclaimers);
            // The composite text always contains "%, ", so this row is never filtered out; e.g. a
            // level of 80 and a state of Charging give "80%, Charging".
            addIfPresent(new Disclaimer().setKey("BATTERY").setValue(state.getBatteryLevel() + "%, " + state.getBatteryState()), disclaimers);
            addIfPresent(new Disclaimer().setKey("carrier").setValue(state.getCarrier()), disclaimers);
            // The console log is listed only when the CONSOLE_LOGS feature is enabled, and its
            // toString result still passes through the emptiness filter.
            if (isConsoleLogsEnabled())
                addIfPresent(new Disclaimer().setKey("console_log").setValue(state.getConsoleLog().toString()).setClickable(true), disclaimers);
            addIfPresent(new Disclaimer().setKey("current_view").setValue(state.getCurrentView()), disclaimers);
            addIfPresent(new Disclaimer().setKey("density").setValue(state.getScreenDensity()), disclaimers);
            addIfPresent(new Disclaimer().setKey("device").setValue(state.getDevice()), disclaimers);
            addIfPresent(new Disclaimer().setKey("device_rooted").setValue(String.valueOf(state.isDeviceRooted())), disclaimers);
            addIfPresent(new Disclaimer().setKey("duration").setValue(String.valueOf(state.getDuration())), disclaimers);
            addIfPresent(new Disclaimer().setKey("email").setValue(state.getUserEmail()), disclaimers);
            addIfPresent(new Disclaimer().setKey("instabug_log").setValue(state.getInstabugLog()).setClickable(true), disclaimers);
            addIfPresent(new Disclaimer().setKey("locale").setValue(state.getLocale()), disclaimers);
            // Division is by 1000 as a float, so used 1500 and total 4000 render as "1.5/4.0 GB";
            // like battery, this row is never filtered out.
            addIfPresent(new Disclaimer().setKey("MEMORY").setValue((state.getUsedMemory() / 1000f) + "/" + (state.getTotalMemory() / 1000f) + " GB"), disclaimers);
            addIfPresent(new Disclaimer().setKey("network_log").setValue(state.getNetworkLogs()).setClickable(true), disclaimers);
            addIfPresent(new Disclaimer().setKey("orientation").setValue(state.getScreenOrientation()), disclaimers);
            addIfPresent(new Disclaimer().setKey("os").setValue(state.getOS()), disclaimers);
            addIfPresent(new Disclaimer().setKey("reported_at").setValue(String.valueOf(state.getReportedAt())), disclaimers);
            addIfPresent(new Disclaimer().setKey("screen_size").setValue(state.getScreenSize()), disclaimers);
            addIfPresent(new Disclaimer().setKey("sdk_version").setValue(state.getSdkVersion()), disclaimers);
            addIfPresent(new Disclaimer().setKey("STORAGE").setValue((state.getUsedStorage() / 1000f) + "/" + (state.getTotalStorage() / 1000f) + " GB"), disclaimers);
            addIfPresent(new Disclaimer().setKey("user_attributes").setValue(state.getUserAttributes()).setClickable(true), disclaimers);
            addIfPresent(new Disclaimer().setKey("user_data").setValue(state.getUserData()).setClickable(true), disclaimers);
            if (isUserStepsEnabled())
                addIfPresent(new Disclaimer().setKey("user_steps").setValue(state.getUserSteps().toString()).setClickable(true), disclaimers);
            addIfPresent(new Disclaimer().setKey("wifi_ssid").setValue(state.getWifiSSID()), disclaimers);
            addIfPresent(new Disclaimer().setKey("wifi_state").setValue(String.valueOf(state.isWifiEnable())), disclaimers);
        }

        return disclaimers;
    }

    /**
     * A row is kept only if its value is non-null, non-empty and not the literal "{}" or "[]",
     * which skips empty JSON-style objects and arrays. Kept keys are upper-cased with underscores
     * turned into spaces, e.g. "device_rooted" becomes "DEVICE ROOTED", while "MEMORY" passes
     * through unchanged.
     */
    private static void addIfPresent(Disclaimer disclaimer, ArrayList<Disclaimer> disclaimers) {
        if (disclaimer.getValue() != null && !disclaimer.getValue().isEmpty() && !disclaimer.getValue().equals("{}") && !disclaimer.getValue().equals("[]")) {
            disclaimer.setKey(disclaimer.getKey().toUpperCase().replace('_', ' '));
            disclaimers.add(disclaimer);
        }
    }

    /**
     * Both feature checks read the state afresh on each call, so the rows follow the setting at
     * the moment the list is built.
     */
    private static boolean isUserStepsEnabled() {
        return (FeatureManager.getInstance().getFeatureState(Feature.TRACK_USER_STEPS) == Feature.State.ENABLED);
    }

    private static boolean isConsoleLogsEnabled() {
        return (FeatureManager.getInstance().getFeatureState(Feature.CONSOLE_LOGS) == Feature.State.ENABLED);
    }
}
