/*
 * Robolectric tests for the Settings screens reached from the drawer. The feedback delay and the
 * sensor feedback switch are checked on the simulated sensor. The step goal and log out are
 * checked in LKGoalsManager, in the sensor connection and on the onboarding screen. openSettings
 * triggers the drawer's Settings item and returns a controller, so callers can move Settings
 * through its lifecycle. Values are saved when the user leaves a page by back or the up arrow, so
 * each test leaves the page before asserting the stored value.
 */
package com.zenvarix.lumolift.screen;

import static com.zenvarix.lumokit.LKTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.zenvarix.lumokit.core.LKGoalsManager;
import com.zenvarix.lumolift.HomeTestBase;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.custom.CustomViewPager;
import com.zenvarix.lumolift.screen.home.LiftActivity;
import com.zenvarix.lumolift.screen.onboarding.OnboardingActivity;
import com.zenvarix.lumolift.screen.settings.SettingsActivity;
import com.zenvarix.lumolift.screen.settings.activityGoals.StepsActivity;
import com.zenvarix.lumolift.screen.settings.liftSensorSettings.AdvancedSettingsActivity;
import com.zenvarix.lumolift.screen.settings.liftSensorSettings.PostureFeedbackDelayActivity;

import java.util.Date;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, opened from the drawer. */
public class SettingsTest extends HomeTestBase {

    /**
     * The menu item's action runs directly, and the SettingsActivity it starts is then taken under
     * a controller.
     */
    private ActivityController<SettingsActivity> openSettings(LiftActivity home) {
        ((NavigationView) home.findViewById(R.id.navigation_view_header)).getMenu().performIdentifierAction(R.id.settings, 0);
        return open(home, SettingsActivity.class);
    }

    @Test
    public void feedbackDelayAndSensorFeedbackAreSetOnTheSensor() throws Exception {
        SettingsActivity settings = openSettings(startHome(newEmail("lumo.test"))).get();
        settings.findViewById(R.id.tvPostureFeedbackDelay).performClick();
        PostureFeedbackDelayActivity delay = next(settings, PostureFeedbackDelayActivity.class);
        NumberPicker picker = (NumberPicker) delay.findViewById(R.id.npDelay);
        // The picker opens on the recommended 15 seconds.
        assertEquals("15 seconds (recommended)", picker.getDisplayedValues()[picker.getValue()]);
        picker.setValue(4);                                                   // the user scrolls to 30 s
        // setValue does not call the value change listener, so the change from index 3 to 4 is
        // delivered by hand, as a user scroll would deliver it.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 3, 4);
        assertEquals("30", ((TextView) delay.findViewById(R.id.tv1)).getText());
        // Leaving the page is what sends the delay to the sensor, where ALERTLEN then reads 30.
        delay.onBackPressed();
        idle();
        assertEquals("30", sensor.setting("ALERTLEN"));

        settings.findViewById(R.id.tvAdvancedSettings).performClick();
        AdvancedSettingsActivity advanced = next(settings, AdvancedSettingsActivity.class);
        Switch feedback = (Switch) advanced.findViewById(R.id.sensor_feedback_toggle);
        await(() -> feedback.isChecked() ? true : null);                      // as the sensor has it
        // Turning the switch off writes CHTOG as 0 on the sensor and changes the label beside it.
        feedback.performClick();
        idle();
        assertEquals("0", sensor.setting("CHTOG"));
        assertEquals(advanced.getString(R.string.str_sensor_feedback_off), ((TextView) advanced.findViewById(R.id.tv1)).getText());
    }

    @Test
    public void theStepGoalHasAMinimumAndLoggingOutLeadsBackToOnboarding() throws Exception {
        LiftActivity home = startHome(newEmail("lumo.test"));
        ActivityController<SettingsActivity> settings = openSettings(home);
        settings.get().findViewById(R.id.tvStepGoal).performClick();
        ActivityController<StepsActivity> steps = open(settings.get(), StepsActivity.class);
        EditText goal = (EditText) steps.get().findViewById(R.id.etSteps);
        // The goal field starts at the default of 10000.
        assertEquals("10000", goal.getText().toString());
        // 50 is below the minimum. Leaving the page shows the warning, and 100 is stored in its
        // place.
        goal.setText("50");
        steps.get().onBackPressed();
        assertEquals(steps.get().getString(R.string.str_min_steps_warning), ShadowToast.getTextOfLatestToast());
        back(steps, settings);
        // Today's goal holds the minimum of 100 steps, not the 50 typed.
        assertEquals(100, LKGoalsManager.getInstance().getGoalForDay(new Date()).getSteps());

        settings.get().findViewById(R.id.tvLogOut).performClick();
        // OK in the confirm dialog logs out.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        idle();
        back(settings, this.home);
        // Logging out finishes the home screen and disconnects the sensor.
        assertTrue(home.isFinishing());
        assertFalse(sensor.isConnected());                                    // released
        OnboardingActivity onboarding = next(home, OnboardingActivity.class);
        // Home is destroyed before the checks, so onboarding is checked with no home activity left
        // behind it.
        this.home.pause().stop().destroy();
        // Onboarding opens on the start-up page and goes no further.
        assertEquals(OnboardingActivity.SCREEN.SCREEN_START_UP.value, ((CustomViewPager) onboarding.findViewById(R.id.pager)).getCurrentItem());
        assertFalse(onboarding.isFinishing());                                // not forwarded home again
    }

    @Test
    public void aClearedStepGoalIsSavedAsTheMinimum() throws Exception {
        ActivityController<SettingsActivity> settings = openSettings(startHome(newEmail("lumo.test")));
        settings.get().findViewById(R.id.tvStepGoal).performClick();
        ActivityController<StepsActivity> steps = open(settings.get(), StepsActivity.class);
        ((EditText) steps.get().findViewById(R.id.etSteps)).setText("");
        shadowOf(steps.get()).clickMenuItem(android.R.id.home);               // the up arrow
        // An empty field counts as below the minimum: the warning shows and 100 is stored, as with
        // a low number.
        assertEquals(steps.get().getString(R.string.str_min_steps_warning), ShadowToast.getTextOfLatestToast());
        back(steps, settings);
        assertEquals(100, LKGoalsManager.getInstance().getGoalForDay(new Date()).getSteps());
    }
}
