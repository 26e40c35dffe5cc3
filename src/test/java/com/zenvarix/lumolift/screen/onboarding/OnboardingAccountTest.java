/*
 * Robolectric tests for onboarding: the sign-up form's checks, the profile pages and their upload
 * to the cloud, log in, and the location permission asked through a rationale page and the app
 * settings. They build on OnboardingTestBase helpers that type, tap, spin pickers and read the
 * current pager page and dialog. Results are checked in Common's preferences, or by logging in
 * through the cloud manager and reading back the stored profile. answered queues a marker on
 * AsyncTask's serial executor to learn that earlier cloud calls have finished. Permission flows
 * are replayed by starting each requested activity with Robolectric and handing its result back to
 * the onboarding activity.
 */
package com.zenvarix.lumolift.screen.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenvarix.lumokit.LKTestSupport;
import com.zenvarix.lumokit.cloud.LKLoginResponse;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumolift.OnboardingTestBase;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.Common;
import com.zenvarix.lumolift.screen.home.LiftActivity;
import com.zenvarix.lumolift.screen.onboarding.OnboardingActivity.SCREEN;
import com.zenvarix.lumolift.screen.permissions.EnablePermissionsActivity;
import com.zenvarix.lumolift.screen.permissions.PermissionsSettingsActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Sign up, the profile pages, log in and the location permission. */
public class OnboardingAccountTest extends OnboardingTestBase {

    /**
     * The only permission asked for; rationale flags and grants refer to it as LOCATION[0].
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION};

    /** On the sign-up page: fills the form and signs up, then the welcome page leads to the profile. */
    private void signUp(String mail) throws InterruptedException {
        type(R.id.firstNameText, "Ann");
        type(R.id.lastNameText, "Lee");
        type(R.id.emailText, mail);
        type(R.id.passwordText, PASSWORD);
        tap(R.id.signUpButton);
        // Done when the pager has left the sign-up page or a dialog reports a problem; callers
        // check which one happened.
        await(() -> page() != SCREEN.SCREEN_SIGN_UP.value || dialog() != null);
    }

    @Test
    public void signUpChecksTheFormAndTheAccountThenWelcomes() throws Exception {
        account(null);
        launch();
        tap(R.id.SignUpButton);
        // Each try fixes one more fault: first a bad address, then a short password, then terms
        // not accepted. Each raises its own dialog text.
        String[][] tries = {{"ann@lumo", PASSWORD, "Please enter a valid email address."},
                {email, "short", "Your password must have at least 8 characters."},
                {email, PASSWORD, "Please accept the Terms of Service and the Privacy Policy."}};
        for (String[] t : tries) {
            type(R.id.firstNameText, "Ann");
            type(R.id.lastNameText, "Lee");
            type(R.id.emailText, t[0]);
            type(R.id.passwordText, t[1]);
            tap(R.id.signUpButton);
            assertEquals(t[2], dialogText());
            // The dialog is dismissed before the next try.
            answer(R.id.dialogButtonOK);
        }
        // Accepting the terms lets the form reach the server, which rejects the address that
        // already has an account.
        tap(R.id.checkBox);
        signUp(email);
        assertEquals("An account with this email already exists.", dialogText());
        answer(R.id.dialogButtonOK);

        // A fresh address is accepted, and the welcome page leads on to the gender page.
        signUp("new." + email);
        assertPage(SCREEN.SCREEN_GENDER);
        // The welcome page is found by its page index so its greeting, made from the first name,
        // can be read.
        TextView welcome = fragment(SCREEN.SCREEN_WELCOME_ANIMATION.value).getView().findViewById(R.id.WelcomeTitle);
        assertEquals("Welcome, Ann!", welcome.getText().toString());
        // The new address is stored as EMAIL.
        assertEquals("new." + email, Common.getStringFromPreference(app, "EMAIL"));
    }

    @Test
    public void profilePagesUploadTheProfileAndAgainWhenTheNetworkIsBack() throws Exception {
        launch();
        tap(R.id.SignUpButton);
        tap(R.id.checkBox);
        signUp(email);
        tap(R.id.femaleIcon);
        tap(R.id.NextButton);
        // Months count from zero, so 4 is May; the cloud later holds 1990-05-01.
        this.<DatePicker>view(R.id.BdayPicker).updateDate(1990, 4, 1);
        assertEquals("1990", text(R.id.YearTextView));
        tap(R.id.NextButton);
        spin(R.id.UnitPicker, 1);                        // cm: 5' 7" shows as 170
        assertEquals("170", text(R.id.HeightTextView));
        // The height index counts from 120 cm, so 175 - 120 picks 175 cm.
        spin(R.id.HeightPicker, 175 - 120);
        tap(R.id.NextButton);
        spin(R.id.UnitPicker, 1);                        // kg
        // The weight index counts from 40 kg, so 70 - 40 picks 70 kg.
        spin(R.id.WeightPicker, 70 - 40);
        tap(R.id.NextButton);
        assertPage(SCREEN.SCREEN_WHATS_IN_THE_BOX);
        // pendingMetadataUpload clears once the profile upload has gone out.
        await(() -> !Common.pendingMetadataUpload);
        assertProfile(70);

        activity.onBackPressed();                        // back to the weight, with no network
        idle();
        assertEquals("70", text(R.id.WeightTextView));
        // With no active network, the upload of 72 kg cannot go out and the cloud keeps 70.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        spin(R.id.WeightPicker, 72 - 40);
        tap(R.id.NextButton);
        assertProfile(70);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast makes the app retry the pending upload, which brings the
        // cloud up to 72.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> !Common.pendingMetadataUpload);
        assertProfile(72);
    }

    /** From the first page: signs up and gives the profile pages their defaults, up to the weight. */
    private void toWeight() throws InterruptedException {
        launch();
        tap(R.id.SignUpButton);
        tap(R.id.checkBox);
        signUp(email);
        tap(R.id.femaleIcon);
        tap(R.id.NextButton);
        // Next on the birthday and height pages keeps their defaults.
        tap(R.id.NextButton);
        tap(R.id.NextButton);
        assertPage(SCREEN.SCREEN_WEIGHT);
    }

    private void assertWeight(String weight, String unit) {
        NumberPicker picker = view(R.id.WeightPicker);
        // Weight and unit labels are compared together as one string.
        assertEquals(weight + " " + unit, text(R.id.WeightTextView) + " " + text(R.id.WeightUnitTextView));
        assertEquals(weight, picker.getDisplayedValues()[picker.getValue()]);
        // The displayed values must cover every picker index, so the labels fit the current unit's
        // range.
        assertEquals(picker.getMaxValue() + 1, picker.getDisplayedValues().length);
    }

    @Test
    public void kilogramsAtTheEndsOfTheirRangeTurnIntoTheNearestPounds() throws Exception {
        toWeight();
        spin(R.id.UnitPicker, 1);
        spin(R.id.WeightPicker, 0);                      // 40 kg is 88 lbs
        spin(R.id.UnitPicker, 0);
        // 88 lbs shows as 90, the nearest value the pounds picker offers; in the same way 331 lbs
        // shows as 330 below.
        assertWeight("90", "lbs");
        spin(R.id.UnitPicker, 1);
        spin(R.id.WeightPicker, 150 - 40);               // 150 kg is 331 lbs
        spin(R.id.UnitPicker, 0);
        assertWeight("330", "lbs");
        tap(R.id.NextButton);
        // The stored kilograms come from the pounds shown: 330 × 0.4536 = 149.688, not the 150
        // picked.
        assertEquals(330 * 0.4536, Common.getDoubleFromPreference(app, "WEIGHT_IN_KGS"), 0.001);
    }

    @Test
    public void theWeightPageShownAgainKeepsItsLabelsInStepWithTheUnit() throws Exception {
        toWeight();
        spin(R.id.UnitPicker, 1);                        // kg, then away without Next
        activity.onBackPressed();
        idle();
        tap(R.id.NextButton);
        // Because the kg choice was never confirmed with Next, the page returns in pounds with
        // labels to match.
        assertWeight("156", "lbs");

        spin(R.id.UnitPicker, 1);
        spin(R.id.WeightPicker, 100 - 40);
        tap(R.id.NextButton);                            // 100 kg saved
        activity.onBackPressed();
        idle();
        spin(R.id.UnitPicker, 0);                        // 220 lbs, then away without Next
        activity.onBackPressed();
        idle();
        tap(R.id.NextButton);
        // The page returns with the saved 100 kg, not the unsaved switch to pounds.
        assertWeight("100", "kg");
    }

    @Test
    public void aLogInOrSignUpAnsweredAfterTheUserHasLeftEndsQuietly() throws Exception {
        account(null);
        launch();
        // A login with a wrong password is sent, and the user leaves before the answer arrives.
        logIn("wrong password");
        leave();
        // The answer then arrives with the activity gone and must be handled without error.
        answered();
        for (String mail : new String[] {email, "new." + email}) {   // an account that exists, then a new one
            launch();
            tap(R.id.SignUpButton);
            tap(R.id.checkBox);
            type(R.id.firstNameText, "Ann");
            type(R.id.lastNameText, "Lee");
            type(R.id.emailText, mail);
            type(R.id.passwordText, PASSWORD);
            tap(R.id.signUpButton);
            leave();
            answered();                                  // the login
            answered();                                  // the registration
        }
        // The second address must have been registered despite the user leaving, so logging in
        // with it succeeds.
        LKLoginResponse made = LKTestSupport.answer(h -> LKLumoKitMgr.getInstance().getCloudMgr()
                .loginUser("new." + email, PASSWORD, h::accept));
        assertEquals(LKLoginResponse.Status.OK, made.getStatus());
    }

    /** Runs the main looper until the cloud calls asked so far are answered: AsyncTask runs them in turn. */
    private static void answered() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs tasks in submission order, so this marker runs only after the
        // cloud tasks queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        await(done::get);
        // Idling then runs the results those tasks posted to the main thread.
        idle();
    }

    @Test
    public void theRationalePageClosesWhenLocationIsAllowedAlready() {
        shadowOf(app).grantPermissions(LOCATION);       // in the system settings
        Activity rationale = Robolectric.buildActivity(EnablePermissionsActivity.class).setup().get();
        rationale.findViewById(R.id.btnEnablePermissions).performClick();
        // With the permission already held, the button finishes the page at once with RESULT_OK
        // and PERMISSION_GRANTED set to true.
        assertTrue(rationale.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(rationale).getResultCode());
        assertTrue(shadowOf(rationale).getResultIntent().getBooleanExtra("PERMISSION_GRANTED", false));
    }

    @Test
    public void logInTellsAWrongPasswordSendsAResetAndTakesAnEmptyProfileToItsPages() throws Exception {
        account(null);
        launch();
        logIn("wrong password");
        await(() -> dialog() != null);
        assertEquals("Invalid email or password.", dialogText());
        answer(R.id.dialogButtonOK);
        tap(R.id.tvForgotPasswd);
        // Forgot password asks for confirmation before the reset is sent.
        assertEquals("Send a password reset email to this address?", dialogText());
        answer(R.id.dialogButtonOK);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Check your email to reset your password.", ShadowToast.getTextOfLatestToast());
        // The right password now logs in, and an account with no profile goes on to the gender
        // page.
        logIn(PASSWORD);
        await(() -> page() == SCREEN.SCREEN_GENDER.value);
    }

    @Test
    public void logInTakesAFinishedProfileOnwardAndAnOnboardedUserHome() throws Exception {
        account("started");
        launch();
        logIn(PASSWORD);
        await(() -> page() == SCREEN.SCREEN_WHATS_IN_THE_BOX.value);
        // Logging in loads the stored profile into preferences, such as the 175 cm height.
        assertEquals(175, Common.getDoubleFromPreference(app, "HEIGHT_IN_CMS"), 0);

        Common.pendingMetadataUpload = true;             // onboarded since, on another phone
        // Uploading the completed status makes the next login treat the user as onboarded.
        Common.uploadOwnerMetadata(email, PASSWORD, "Ann", "Lee", "female", "1990-05-01", 175, 70, "completed");
        await(() -> !Common.pendingMetadataUpload);
        launch();
        logIn(PASSWORD);
        // An onboarded user is asked for location straight after logging in.
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        // A denial while the rationale flag is set leads to the rationale page.
        activity.onRequestPermissionsResult(1, LOCATION, new int[] {granted(false)});
        allowOnTheRationalePage(true);
        // Allowing there sends the user to the home activity and finishes onboarding.
        assertEquals(LiftActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationIsAskedAfterItsRationaleAndOnceDeniedForGoodInTheSettings() throws Exception {
        account("started");
        launch();
        logIn(PASSWORD);
        await(() -> page() == SCREEN.SCREEN_WHATS_IN_THE_BOX.value);
        tap(R.id.NextButton);
        // Next on the what's-in-the-box page asks for location.
        assertEquals(LOCATION[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        activity.onRequestPermissionsResult(1, LOCATION, new int[] {granted(false)});
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], false);  // "never ask again"
        // Denying on the rationale page while never-ask-again holds leads to the settings
        // explainer page.
        allowOnTheRationalePage(false);

        Intent explain = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionsSettingsActivity.class.getName(), explain.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(PermissionsSettingsActivity.class, explain).setup().get();
        settings.findViewById(R.id.btnOpenSettings).performClick();
        // Its button opens the app's details settings and finishes the explainer page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        assertTrue(settings.isFinishing());
        shadowOf(app).grantPermissions(LOCATION);        // allowed there
        // With the permission now granted, Next moves on to waking the sensor.
        tap(R.id.NextButton);
        assertPage(SCREEN.SCREEN_WAKE_UP_LIFT);
    }

    /** EnablePermissionsActivity, opened for its result: its button asks again, and the answer goes back. */
    private void allowOnTheRationalePage(boolean allow) {
        // The onboarding activity started the rationale page for a result.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EnablePermissionsActivity.class.getName(), asked.intent.getComponent().getClassName());
        // The page is built from that intent, so the result it returns answers the same request.
        Activity rationale = Robolectric.buildActivity(EnablePermissionsActivity.class, asked.intent).setup().get();
        rationale.findViewById(R.id.btnEnablePermissions).performClick();
        assertEquals(LOCATION[0], shadowOf(rationale).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is made before the result is delivered, so later permission checks agree with
        // it.
        if (allow) shadowOf(app).grantPermissions(LOCATION);
        rationale.onRequestPermissionsResult(1, LOCATION, new int[] {granted(allow)});
        assertTrue(rationale.isFinishing());
        // The rationale page's result code and intent are handed back to the onboarding activity
        // as if the page had returned.
        shadowOf(activity).receiveResult(asked.intent, shadowOf(rationale).getResultCode(), shadowOf(rationale).getResultIntent());
        idle();
    }

    private static int granted(boolean granted) {
        return granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }

    /** The profile as the cloud gives it to a login. */
    private void assertProfile(int kgs) {
        // Logging in again reads back what the cloud stored for the account.
        LKLoginResponse login = LKTestSupport.answer(h -> LKLumoKitMgr.getInstance().getCloudMgr().loginUser(email, PASSWORD, h::accept));
        LKLoginResponse.Record profile = login.getRecords().get(0);
        // Compared as one string: gender, birth date, whole centimetres, whole kilograms and
        // onboarding status.
        assertEquals("female 1990-05-01 175 " + kgs + " started", profile.getGender() + " " + profile.getBdate() + " "
                + profile.getHeight().intValue() + " " + profile.getWeight().intValue() + " "
                + profile.getJson_data().get("onboardingStatus").getAsString());
    }
}
