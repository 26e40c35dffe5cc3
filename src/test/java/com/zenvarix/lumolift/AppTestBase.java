/*
 * Base class for app tests. Before each test it clears static state, grants permissions, turns
 * Bluetooth on and registers a callback that records every activity created. After each test it
 * stops the thread pools of those activities and of their fragments. idle lets subclasses run
 * pending main-thread work.
 */
package com.zenvarix.lumolift;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.segment.analytics.Analytics;
import com.zenvarix.lumolift.common.SensorMgrDelegate;
import com.zenvarix.lumokit.core.SensorTestBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextWrapper;

import timber.log.Timber;

/**
 * Starts the app as a device does: the manifest's Application, created after the install-time
 * permissions are granted, with Bluetooth on. Robolectric keeps static state between tests, so
 * the process-wide singletons of the SDK, of analytics and the app's sensor delegate are cleared
 * first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LumoLiftApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {

    /**
     * The manifest's Application, set in startApp and used by the subclasses.
     */
    protected Application app;
    /**
     * Each activity created during the test, filled by the lifecycle callback and read by
     * stopScreens.
     */
    private final List<Activity> screens = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        // The SDK singletons are reset first, before the Application below can build new ones.
        SensorTestBase.resetSingletons();
        // The Analytics singleton and its INSTANCES list are cleared by reflection, so Analytics
        // state from an earlier test does not carry over.
        Field singleton = Analytics.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Field instances = Analytics.class.getDeclaredField("INSTANCES");
        instances.setAccessible(true);
        ((List<?>) instances.get(null)).clear();
        // Removing all logging trees keeps trees planted by earlier Application instances from
        // piling up.
        Timber.uprootAll();
        Field delegate = SensorMgrDelegate.class.getDeclaredField("instance");
        delegate.setAccessible(true);
        delegate.set(null, null);

        // With the lazy application setting, the Application is created only by the getApplication
        // call below, so these grants on the system context are already in place when it starts.
        ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
        ShadowContextWrapper system = Shadow.extract(new ContextWrapper(thread.getSystemContext()));
        system.grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);

        app = RuntimeEnvironment.getApplication();
        // The Bluetooth adapter is switched on through its shadow, as a device with Bluetooth
        // enabled would be.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // Only creation is recorded; the other lifecycle events are ignored.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { screens.add(activity); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** The screens' own thread pools and their fragments' stop with the test, as the SDK's do at the next reset. */
    @After
    public void stopScreens() throws Exception {
        // Every screen's thread pools are stopped, and for FragmentActivity screens also those of
        // its fragments; other activities yield null and skip the fragments.
        for (Activity screen : screens) {
            SensorTestBase.stopThreadPools(screen);
            List<Fragment> fragments = screen instanceof FragmentActivity
                    ? ((FragmentActivity) screen).getSupportFragmentManager().getFragments() : null;
            if (fragments != null) SensorTestBase.stopThreadPools(fragments.toArray());
        }
    }

    protected static void idle() {
        // Runs the tasks on the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
