/*
 * Robolectric tests that drive the home screen's drawer menu and its Policies and Send Feedback
 * links, then check each page those open. The showsPage helper takes the activity a click started,
 * finds its WebView and compares the last URL recorded for it with a string resource. Each page is
 * therefore checked by the address it asks for, not by its content. Each test starts the home
 * screen for an address from newEmail. A single home activity then launches every page in turn:
 * the drawer menu object is kept and reused for several actions.
 */
package com.zenvarix.lumolift.screen;

import static com.zenvarix.lumokit.LKTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;

import com.zenvarix.lumolift.HomeTestBase;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.screen.home.LiftActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.FAQsActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.HowToSetTPActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.HowToWearActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.LicensesActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.PoliciesActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.PrivacyPoliciesActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.SendFeedbackActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.SendSuggestionActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.TermsOfUseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The help pages, policies and feedback the drawer leads to. */
public class DrawerPagesTest extends HomeTestBase {

    /** The page {@code from} opened shows the web page of {@code url}. */
    private <T extends Activity> void showsPage(Activity from, Class<T> type, int webView, int url) {
        // The click that starts the page must come before this call; next is given the activity
        // the click was made on and the page's expected type.
        T page = next(from, type);
        // A WebView is not rendered under Robolectric, so its shadow's last loaded URL is the
        // evidence that the page asked for the right address. The expected value is read through
        // the page's own getString, so it matches the resource as the app resolves it.
        assertEquals(page.getString(url), shadowOf((WebView) page.findViewById(webView)).getLastLoadedUrl());
    }

    @Test
    public void faqsTargetPostureWithItsCalibrationAndHowToWear() throws Exception {
        LiftActivity home = startHome(newEmail("lumo.test"));
        Menu drawer = ((NavigationView) home.findViewById(R.id.navigation_view_header)).getMenu();
        // performIdentifierAction runs the menu item's action as a tap would, without the drawer
        // being opened; 0 passes no flags.
        drawer.performIdentifierAction(R.id.faqs, 0);
        showsPage(home, FAQsActivity.class, R.id.wvFAQs, R.string.str_faqs_url);

        drawer.performIdentifierAction(R.id.howToSetTargetPosture, 0);
        next(home, HowToSetTPActivity.class);
        sensor.pressButton();                     // sitting up straight, the user sets it on the sensor
        idle();
        // getLatestDialog returns the newest dialog shown in the test, so this is the popup raised
        // by the sensor's button press.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // The popup's own button must dismiss it; the following assert fails if it is still
        // showing.
        popup.findViewById(R.id.target_posture_popup_button).performClick();
        assertFalse(popup.isShowing());

        drawer.performIdentifierAction(R.id.howToWear, 0);
        HowToWearActivity wear = next(home, HowToWearActivity.class);
        // On How to Wear, the video is visible while the Next button is not.
        assertTrue(wear.findViewById(R.id.video_view).isShown());
        assertFalse(wear.findViewById(R.id.NextButton).isShown());
    }

    @Test
    public void policiesAndFeedbackWithItsSuggestionPage() throws Exception {
        LiftActivity home = startHome(newEmail("lumo.test"));
        // Policies is a link on the home screen itself, not a drawer menu item.
        home.findViewById(R.id.tvPolicies).performClick();
        PoliciesActivity policies = next(home, PoliciesActivity.class);
        // Each policy link is tapped on the same Policies activity, which stays open beneath the
        // page it starts.
        policies.findViewById(R.id.tvTOS).performClick();
        showsPage(policies, TermsOfUseActivity.class, R.id.wvTOU, R.string.str_tos_url);
        policies.findViewById(R.id.tvPP).performClick();
        showsPage(policies, PrivacyPoliciesActivity.class, R.id.wvPP, R.string.str_pp_url);
        policies.findViewById(R.id.tvLicenses).performClick();
        showsPage(policies, LicensesActivity.class, R.id.wvLicenses, R.string.str_licenses_url);

        home.findViewById(R.id.tvSendFeedback).performClick();
        SendFeedbackActivity feedback = next(home, SendFeedbackActivity.class);
        feedback.findViewById(R.id.tvSendSuggestion).performClick();
        showsPage(feedback, SendSuggestionActivity.class, R.id.wvSAS, R.string.str_send_suggestion_url);
        ((EditText) feedback.findViewById(R.id.etFeedback)).setText("The \"History\" tab shows Tuesday twice");
        // Sending is asynchronous. The test therefore waits for the feedback activity to finish
        // rather than asserting straight after the click.
        feedback.findViewById(R.id.btnSendFeedback).performClick();
        // The lambda gives null while the condition is false, and await waits past that.
        await(() -> feedback.isFinishing() ? true : null);                   // the cloud has it
        // The toast is read only after the activity has finished, so it is the confirmation of a
        // completed send.
        assertEquals(feedback.getString(R.string.str_feedback_sent), ShadowToast.getTextOfLatestToast());
    }
}
