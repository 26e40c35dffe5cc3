/*
 * Base class for tests that start on the home screen. startHome writes the preferences that
 * onboarding leaves, registers the account and uploads its profile, has the simulated sensor owned
 * and connected, and then starts the launcher, which forwards to LiftActivity. open and next build
 * the activity a screen started last, and back hands a finished screen's result to the screen
 * below it and brings that screen to the front. A subclass may set sensor before calling
 * startHome.
 */
package com.zenvarix.lumolift;

import static com.zenvarix.lumokit.LKTestSupport.answer;
import static com.zenvarix.lumokit.LKTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenvarix.lumokit.cloud.LKOwnSensorResponse;
import com.zenvarix.lumokit.cloud.LKRegistrationResponse;
import com.zenvarix.lumokit.core.LKCommonConstants;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKSensorMgr;
import com.zenvarix.lumolift.common.Common;
import com.zenvarix.lumolift.screen.home.LiftActivity;
import com.zenvarix.lumolift.screen.onboarding.OnboardingActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import sensor.PostureSensor;

/** The home screen of an onboarded user, reached from the launcher, with the user's sensor in reach. */
public abstract class HomeTestBase extends AppTestBase {

    /**
     * PW is used for both the preferences and the cloud registration; MAC is the address of the
     * simulated sensor.
     */
    protected static final String PW = "secret", MAC = "C0:FF:EE:00:00:01";
    /**
     * Left null, startHome creates it; a subclass may set it first.
     */
    protected PostureSensor sensor;
    /**
     * Controller of the home screen that startHome built, kept so tests can drive its lifecycle.
     */
    protected ActivityController<LiftActivity> home;

    /**
     * What onboarding leaves behind: a cloud account with its profile, the app's preferences, and
     * the user's sensor owned through LumoKit (found by its button press, then connected). Then
     * the launcher, which forwards an onboarded user to the home screen.
     */
    protected LiftActivity startHome(String email) throws Exception {
        // Keys and values alternate in this array, so the loop steps by two.
        String[] profile = {"EMAIL", email, "PASSWORD", PW, "FIRST_NAME", "Ann", "LAST_NAME", "Lee", "GENDER", "female", "BDATE", "1990-05-01"};
        for (int i = 0; i < profile.length; i += 2) Common.saveStringToSharedPreferences(app, profile[i], profile[i + 1]);
        Common.saveDoubleToSharedPreferences(app, "HEIGHT_IN_CMS", 168);
        Common.saveDoubleToSharedPreferences(app, "WEIGHT_IN_KGS", 60);
        Common.saveIntToSharedPreferences(app, "PF_DELAY", 15);
        Common.saveBoolToSharedPreferences(app, "PF_ON", true);
        // This key, built from the email, marks the user as having finished onboarding.
        Common.saveBoolToSharedPreferences(app, email + "_OB_COMPLETE", true);
        // answer blocks until the cloud callback delivers the registration response.
        LKRegistrationResponse registered = answer(h -> LKLumoKitMgr.getInstance().getCloudMgr()
                .registerUser(email, PW, "lumolift", h::accept, LKCommonConstants.ApplicationId.LUMO_LIFT));
        assertEquals(LKOwnSensorResponse.StatusCode.OK, registered.getStatusCode());
        // The flag is set before the upload, and the supplier below yields null while it is still
        // set and true once it has been cleared.
        Common.pendingMetadataUpload = true;
        Common.uploadOwnerMetadata(email, PW, "Ann", "Lee", "female", "1990-05-01", 168, 60, Common.OnboardingStatus.completed.toString());
        await(() -> Common.pendingMetadataUpload ? null : true);

        if (sensor == null) sensor = new PostureSensor(app, "LUMOlift", MAC);   // or one a test made
        // The sensor is owned by this email before discovery starts, and each idle lets the
        // main-thread work of the previous step run.
        sensor.ownedBy(email);
        LKSensorMgr sensors = LKLumoKitMgr.getInstance().getSensorMgr();
        sensors.startDiscoveryOfSensorToOwn();
        idle();
        // The button press lets discovery pick this sensor, and the auto-connect that follows
        // connects it.
        sensor.pressButton();
        idle();
        sensors.startAutoConnectToSensor();
        idle();
        assertTrue(sensor.isConnected());

        // The package manager's launch intent starts the activity the manifest marks as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<OnboardingActivity> launcher = Robolectric.buildActivity(OnboardingActivity.class, launch).setup();
        // For an onboarded user the launcher finishes at once.
        assertTrue(launcher.get().isFinishing());
        // The launcher is paused, then the activity it started is built from the same intent.
        home = Robolectric.buildActivity(LiftActivity.class, shadowOf(launcher.pause().get()).getNextStartedActivity()).setup();
        // The launcher is stopped and destroyed only after the home screen is set up.
        launcher.stop().destroy();
        idle();
        return home.get();
    }

    /** The screen {@code from} started last, created and shown. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        return open(from, type).get();
    }

    protected <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // The intent the screen started last must name the expected class before it is built.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        idle();
        return screen;
    }

    /** Back from the finished {@code screen} to {@code to}, which gets its result and comes to the front. */
    protected static void back(ActivityController<? extends Activity> screen, ActivityController<? extends Activity> to) {
        Activity finished = screen.get();
        assertTrue(finished.isFinishing());
        // The finished screen pauses, its result goes to the screen below, which restarts and
        // resumes, and only then is the finished screen stopped and destroyed.
        screen.pause();
        shadowOf(to.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        to.restart().resume();
        screen.stop().destroy();
        idle();
    }

    protected static String newEmail(String domain) {
        // nanoTime makes each call return a different email, so each call yields a new cloud
        // account.
        return "user" + System.nanoTime() + "@" + domain;
    }
}
