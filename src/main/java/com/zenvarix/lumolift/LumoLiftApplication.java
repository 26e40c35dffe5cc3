package com.zenvarix.lumolift;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zenvarix.lumokit.core.LKCommonConstants;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKSensorException;
import com.zenvarix.lumolift.common.AnalyticsHelper;
import com.zenvarix.lumolift.common.SensorMgrDelegate;

import timber.log.Timber;

/**
 * Sets up logging, LumoKit, analytics and the sensor delegate once per process, before any
 * activity, and tells LumoKit when the app goes to and comes back from the background.
 */
public class LumoLiftApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Planted first, so the setup steps below can log.
        Timber.plant(new Timber.DebugTree());

        LKLumoKitMgr.getInstance().init(this, LKCommonConstants.ApplicationId.LUMO_LIFT,
                LKCommonConstants.LKPlatform.LUMO_LIFT, getAppVersion());

        AnalyticsHelper.init(this);

        // Set here too, not only by the onboarding screen, so a process restored straight into
        // another screen still gets the sensor callbacks.
        try {
            LKLumoKitMgr.getInstance().getSensorMgr().setSensorManagerDelegate(SensorMgrDelegate.getInstance());
        } catch (LKSensorException e) {
            Timber.e(e, "can't get sensor manager to set delegate");
        }

        // Registered last, so no foregroundLumoKit call can reach LumoKit before init has run.
        registerActivityLifecycleCallbacks(new ForegroundTracker());
    }

    private String getAppVersion() {
        String version = null;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "can't read the app version");
        }
        // A missing or unreadable version name is passed to LumoKit as "unknown".
        return version != null ? version : "unknown";
    }

    /**
     * Counts started activities: the first start brings LumoKit to the foreground, the last stop
     * sends it to the background.
     */
    private static class ForegroundTracker implements ActivityLifecycleCallbacks {

        /**
         * Touched only from lifecycle callbacks, which run on the main thread.
         */
        private int startedActivities = 0;

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
            // Only the step from 0 to 1 counts. On a switch between activities the next one starts
            // before the last one stops, so the count never drops to 0 in between.
            if (startedActivities == 1) {
                Timber.d("App in foreground");
                LKLumoKitMgr.getInstance().foregroundLumoKit();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Keeps the count from going below 0 on a stop without a counted start.
            if (startedActivities == 0) {
                return;
            }
            startedActivities--;
            if (startedActivities == 0) {
                Timber.d("App in background");
                LKLumoKitMgr.getInstance().backgroundLumoKit();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
