package com.zenvarix.lumolift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenvarix.lumokit.LKTestSupport;
import com.zenvarix.lumokit.cloud.LKRegistrationResponse;
import com.zenvarix.lumokit.core.LKCommonConstants;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumolift.common.Common;
import com.zenvarix.lumolift.custom.CustomViewPager;
import com.zenvarix.lumolift.screen.onboarding.OnboardingActivity;
import com.zenvarix.lumolift.screen.onboarding.OnboardingActivity.SCREEN;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import sensor.PostureSensor;

/** Drives OnboardingActivity page by page as a user does, against the cloud and sensor stand-ins. */
public abstract class OnboardingTestBase extends AppTestBase {

    protected static final String PASSWORD = "password1", MAC = "C0:FF:EE:00:00:01";
    /**
     * Each test instance gets its own email, so registrations never collide.
     */
    protected final String email = "user" + System.nanoTime() + "@lumo.test";
    protected OnboardingActivity activity;
    private ActivityController<OnboardingActivity> controller;

    @Before
    public void clearAppState() {
        // The flag is static and outlives a test, so a leftover true would make waits and uploads
        // misbehave.
        Common.pendingMetadataUpload = false;
    }

    protected void launch() {
        controller = Robolectric.buildActivity(OnboardingActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** The user leaves onboarding: the screen is paused, stopped and destroyed. */
    protected void leave() {
        controller.pause().stop().destroy();
        idle();
    }

    protected int page() {
        return ((CustomViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
    }

    protected void assertPage(SCREEN screen) {
        assertEquals(screen.value, page());
    }

    /** The pager's fragment for this page. */
    protected Fragment fragment(int page) {
        // The pager's adapter tags its fragments "android:switcher:" plus the pager id and the
        // page position.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
    }

    /** The view with this id on the page shown now. */
    protected <V extends View> V view(int id) {
        // Only the current page is searched, so a view with the same id on another page is never
        // returned.
        return fragment(page()).getView().findViewById(id);
    }

    protected String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    protected void tap(int id) {
        // performClick also works on hidden views, so visibility is checked first.
        assertTrue("the view to tap is shown", view(id).isShown());
        view(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        this.<EditText>view(id).setText(text);
    }

    /** Turns the picker to this value, as a fling of the wheel ends. */
    protected void spin(int id, int value) {
        NumberPicker picker = view(id);
        int old = picker.getValue();
        // setValue does not notify the listener, so the listener is called by hand with the old
        // and new values.
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /** The dialog on the screen, or null. */
    protected static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; that counts as no dialog.
        return d != null && d.isShowing() ? d : null;
    }

    protected static String dialogText() {
        return ((TextView) dialog().findViewById(R.id.dialogMessage)).getText().toString();
    }

    protected static void answer(int buttonId) {
        dialog().findViewById(buttonId).performClick();
        idle();
    }

    protected static void later(long seconds) {
        // Moves the main looper clock forward, running any delayed tasks due within that time.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** For the cloud and other threads: idles the main looper until done, 10 s at most. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 10 s; the 10 ms sleep gives the other threads time to finish.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition is still false when time runs out.
        assertTrue(done.getAsBoolean());
    }

    /** An account made elsewhere: with no profile, or a profile at this onboarding status. */
    protected void account(String status) throws InterruptedException {
        LKRegistrationResponse registered = LKTestSupport.answer(h -> LKLumoKitMgr.getInstance().getCloudMgr()
                .registerUser(email, PASSWORD, "lumolift", h::accept, LKCommonConstants.ApplicationId.LUMO_LIFT));
        // The status name is compared, so this does not depend on the response's enum type.
        assertEquals("OK", registered.getStatusCode().name());
        // A null status leaves the account with no profile.
        if (status != null) {
            Common.pendingMetadataUpload = true;
            Common.uploadOwnerMetadata(email, PASSWORD, "Ann", "Lee", "female", "1990-05-01", 175, 70, status);
            await(() -> !Common.pendingMetadataUpload);
        }
    }

    /** From the first page, logs in. */
    protected void logIn(String password) {
        // The login button is only on the first page; from any other page the login form is
        // assumed to be shown already.
        if (page() == SCREEN.SCREEN_START_UP.value) tap(R.id.LoginButton);
        type(R.id.emailText, email);
        type(R.id.passwordText, password);
        tap(R.id.loginBtn);
    }

    /** A user with a finished profile logs in, allows location and is asked to wake the sensor up. */
    protected PostureSensor toWakeUp(PostureSensor sensor) throws InterruptedException {
        account("started");
        launch();
        logIn(PASSWORD);
        await(() -> page() == SCREEN.SCREEN_WHATS_IN_THE_BOX.value);
        // Location is granted only after login, just before the step that needs it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        tap(R.id.NextButton);
        assertPage(SCREEN.SCREEN_WAKE_UP_LIFT);
        return sensor;
    }

    /** ... then wakes it up, presses its button and is told to meet it. */
    protected PostureSensor connect(PostureSensor sensor) throws InterruptedException {
        toWakeUp(sensor);
        tap(R.id.NextButton);
        // The button is pressed only after Next has started the search for the sensor.
        sensor.pressButton();
        await(() -> page() == SCREEN.SCREEN_MEET_YOUR_LUMO_LIFT.value);
        return sensor;
    }
}
