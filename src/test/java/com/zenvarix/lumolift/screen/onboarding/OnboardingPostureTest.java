/*
 * Robolectric tests walk the onboarding activity from a connected, simulated PostureSensor through
 * the wear guides, the target posture, the feedback delay and its try-out, and on to the home
 * screen. Each test first connects a sensor and then taps through the pages in a fixed order,
 * since every assertPage expects the page the previous tap leads to. The checks cover which videos
 * play, what the sensor is sent, the stored onboarding flag and the activity started at the end.
 */
package com.zenvarix.lumolift.screen.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.VideoView;

import com.zenvarix.lumolift.OnboardingTestBase;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.Common;
import com.zenvarix.lumolift.screen.home.LiftActivity;
import com.zenvarix.lumolift.screen.onboarding.OnboardingActivity.SCREEN;
import com.zenvarix.lumolift.screen.permissions.EnablePermissionsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import sensor.PostureSensor;

/** The wear guides, the target posture and the feedback delay, and the end of onboarding. */
public class OnboardingPostureTest extends OnboardingTestBase {

    /**
     * Passes only when the view is both shown and playing, and its URI is this package's
     * android.resource path ending in the raw resource id as digits.
     */
    private void assertPlaying(int id, int video) {
        VideoView v = view(id);
        assertTrue(v.isShown() && v.isPlaying());
        assertEquals("android.resource://com.zenvarix.lumolift/" + video, shadowOf(v).getVideoURIString());
    }

    @Test
    public void wearGuidesPlayTheirVideosBeforeHowItWorks() throws Exception {
        connect(new PostureSensor(app, "LUMOlift", MAC));
        tap(R.id.NextButton);
        assertPage(SCREEN.SCREEN_PULL_APART);
        tap(R.id.NextButton);
        assertPage(SCREEN.SCREEN_WEAR_YOUR_LUMO_LIFT);
        assertPlaying(R.id.video_view, R.raw.tut_fitlumo);
        tap(R.id.btn_help);                                   // how to wear it
        assertPlaying(R.id.vvPlacement, R.raw.fitlumo_1);
        assertPlaying(R.id.vvOrientation, R.raw.fitlumo_2);
        assertPlaying(R.id.vvDCC, R.raw.fitlumo_3);
        tap(R.id.btn_close);
        // Closing the help hides its three videos, and the main wear video is checked again to
        // confirm it is still playing.
        assertFalse(view(R.id.vvPlacement).isShown());
        assertPlaying(R.id.video_view, R.raw.tut_fitlumo);
        tap(R.id.NextButton);
        assertPage(SCREEN.SCREEN_DOUBLE_CHECK_LIFT);
        tap(R.id.btnShowMeHowToWear);
        assertPage(SCREEN.SCREEN_HOW_LIFT_WORKS);
        assertPlaying(R.id.videoView, R.raw.how_lift_works_video);
        tap(R.id.btnSetTargetPosture);
        assertPage(SCREEN.SCREEN_SET_TARGET_POSTURE);
        assertPlaying(R.id.video_view, R.raw.set_target_posture_video);
    }

    @Test
    public void targetPostureThenTheFeedbackDelayTriedOutAndSent() throws Exception {
        PostureSensor sensor = connect(new PostureSensor(app, "LUMOlift", MAC));
        // Three Next taps (pull apart, wear, double check), then the show-me-how and
        // set-target-posture buttons, the same path the first test checks page by page.
        for (int next : new int[] {R.id.NextButton, R.id.NextButton, R.id.NextButton, R.id.btnShowMeHowToWear, R.id.btnSetTargetPosture}) {
            tap(next);
        }
        // Going back lands on the how-it-works page, where a sensor button press must not raise
        // the target posture popup.
        activity.onBackPressed();
        idle();
        assertPage(SCREEN.SCREEN_HOW_LIFT_WORKS);
        sensor.pressButton();                                 // a calibration here asks nothing
        idle();
        assertNull(dialog());
        tap(R.id.btnSetTargetPosture);
        // The same press on the target posture page opens the popup, and its button moves on to
        // the delay page.
        sensor.pressButton();
        await(() -> dialog() != null);
        dialog().findViewById(R.id.target_posture_popup_button).performClick();
        idle();

        assertPage(SCREEN.SCREEN_SET_FEEDBACK_DELAY);
        assertEquals("15 seconds", text(R.id.tv2));
        // One step of the delay picker turns the default of 15 seconds into 5.
        spin(R.id.npDelay, 1);
        assertEquals("5 seconds", text(R.id.tv2));
        tap(R.id.btntryItOut);
        assertPage(SCREEN.SCREEN_TRY_IT_OUT);
        // The buzz count is read first so the check after the slouch expects exactly one more
        // buzz.
        int buzzes = sensor.buzzes();
        for (int s = 5; s >= 0; s--) sensor.setPosture("sit_bad", 70);   // slouch through the delay
        await(() -> text(R.id.tvFooter).equals("Now sit back up!"));
        assertEquals(buzzes + 1, sensor.buzzes());
        // Sitting up after the buzz brings the set-this-as-my-delay button and the question in the
        // footer.
        sensor.setPosture("sit_good", 90);
        await(() -> view(R.id.btnSetThisAsMyDelay).isShown());
        assertEquals("Did that delay feel right?", text(R.id.tvFooter));
        tap(R.id.btnSetThisAsMyDelay);

        assertPage(SCREEN.SCREEN_DELAY_SET_CONFIRMATION);
        assertEquals("5 seconds", text(R.id.tv2));
        tap(R.id.btnNext);
        assertPage(SCREEN.SCREEN_RESET_TARGET_POSTURE);
        tap(R.id.btnSetTargetPosture);
        // The 5-second choice reaches the sensor as ALERTLEN "5", and finishing marks onboarding
        // done and hands over to LiftActivity.
        assertEquals("5", sensor.setting("ALERTLEN"));
        assertTrue(Common.isOnboardingDone(app));
        assertEquals(LiftActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void postureAfterTheUserLeftTheTryItOutPageChangesNothing() throws Exception {
        PostureSensor sensor = connect(new PostureSensor(app, "LUMOlift", MAC));
        for (int next : new int[] {R.id.NextButton, R.id.NextButton, R.id.NextButton, R.id.btnShowMeHowToWear, R.id.btnSetTargetPosture}) {
            tap(next);
        }
        sensor.pressButton();
        await(() -> dialog() != null);
        dialog().findViewById(R.id.target_posture_popup_button).performClick();
        idle();
        tap(R.id.btntryItOut);
        assertPage(SCREEN.SCREEN_TRY_IT_OUT);
        Robolectric.buildActivity(EnablePermissionsActivity.class).setup();   // the app stays in front
        leave();
        sensor.setPosture("sit_good", 90);
        sensor.setPosture("sit_bad", 70);
        // 300 idle rounds 10 ms apart give the posture updates about three seconds to arrive; the
        // test passes as long as none of this throws.
        for (int i = 0; i < 300; i++, Thread.sleep(10)) idle();   // the updates reach no page
    }

    @Test
    public void startingAgainAfterOnboardingGoesStraightHome() throws Exception {
        account("completed");
        // Coarse location is granted up front so the app has no permission to ask for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        launch();
        logIn(PASSWORD);
        await(() -> activity.isFinishing());
        // The second launch finishes at once and starts LiftActivity instead of showing
        // onboarding.
        launch();
        assertTrue(activity.isFinishing());
        assertEquals(LiftActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
