/*
 * Lists four settings rows: three open sub-screens, and the fourth asks for confirmation and then
 * logs out. The step-goal row passes the current goal to StepsActivity and waits for its result
 * under REQUEST_CODE_STEPS. onActivityResult then writes the returned value into LumoKit as
 * today's goal. onCreate sets a not-logged-out result before anything else, and logOut overwrites
 * it just before finishing, so the caller gets a definite answer however the screen closes. Back
 * and up both finish with the same slide-out transition.
 */
package com.zenvarix.lumolift.screen.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvarix.lumokit.cloud.LKGoal;
import com.zenvarix.lumokit.core.LKGoalsManager;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKSensorException;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.AnalyticsHelper;
import com.zenvarix.lumolift.common.Common;
import com.zenvarix.lumolift.common.UILog;
import com.zenvarix.lumolift.custom.CustomAlertDialogBuilder;
import com.zenvarix.lumolift.screen.settings.activityGoals.StepsActivity;
import com.zenvarix.lumolift.screen.settings.liftSensorSettings.AdvancedSettingsActivity;
import com.zenvarix.lumolift.screen.settings.liftSensorSettings.PostureFeedbackDelayActivity;

import java.util.Date;

import timber.log.Timber;

/**
 * Settings menu: posture feedback delay, advanced sensor settings, the daily step goal, and log
 * out. The result always carries the boolean extra "LoggedOut", which the home screen reads.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Identifies the StepsActivity result in onActivityResult; results under any other request
     * code are ignored there.
     */
    private static final int REQUEST_CODE_STEPS = 40;

    private TextView tvPostureFeedbackDelay, tvAdvancedSettings, tvStepGoal, tvLogOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Not logged out unless the user logs out here.
        setLoggedOutResult(false);
        // Must run before setUpListeners, which dereferences the view fields that initializeView
        // assigns.
        initializeView();
        setUpListeners();
    }

    private void initializeView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.str_Settings));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // Only the light font is needed, since every row uses it.
        Typeface robotoFont = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

        tvPostureFeedbackDelay = (TextView) findViewById(R.id.tvPostureFeedbackDelay);
        tvPostureFeedbackDelay.setTypeface(robotoFont);
        tvAdvancedSettings = (TextView) findViewById(R.id.tvAdvancedSettings);
        tvAdvancedSettings.setTypeface(robotoFont);
        tvStepGoal = (TextView) findViewById(R.id.tvStepGoal);
        tvStepGoal.setTypeface(robotoFont);
        tvLogOut = (TextView) findViewById(R.id.tvLogOut);
        tvLogOut.setTypeface(robotoFont);
    }

    private void setUpListeners() {
        tvPostureFeedbackDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, PostureFeedbackDelayActivity.class));
                // The new screen slides in from the right; closing screens use the reverse pair.
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        tvAdvancedSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, AdvancedSettingsActivity.class));
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        tvStepGoal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // StepsActivity requires the current goal as the "STEP_GOAL" extra.
                Intent i = new Intent(SettingsActivity.this, StepsActivity.class);
                i.putExtra("STEP_GOAL", getStepGoal());
                // Started for a result so the chosen goal comes back to onActivityResult tagged
                // with REQUEST_CODE_STEPS.
                startActivityForResult(i, REQUEST_CODE_STEPS);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        tvLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogOut();
            }
        });
    }

    /**
     * The step goal last saved by StepsActivity, otherwise today's goal in LumoKit (or its
     * default).
     */
    private String getStepGoal() {
        // The stored preference wins; only a null lookup falls through to LumoKit.
        String stepGoal = Common.getStringFromPreference(getApplicationContext(), "STEP_GOAL");
        if (stepGoal == null) {
            // For example, a LumoKit goal of 8000 steps becomes the string "8000".
            stepGoal = String.valueOf(getTodaysGoal().getSteps());
        }
        return stepGoal;
    }

    private LKGoal getTodaysGoal() {
        try {
            // Any runtime failure from the goals manager is logged and replaced by a new LKGoal,
            // so callers always get a non-null goal.
            return LKGoalsManager.getInstance().getGoalForDay(new Date());
        } catch (RuntimeException e) {
            UILog.error("UI", e.getMessage());
            return new LKGoal();
        }
    }

    /**
     * A new step goal from StepsActivity is also stored as today's LumoKit goal, keeping the
     * posture goal, so it is synced to the cloud.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled StepsActivity, or one that returns no data, leaves the goal untouched.
        if (requestCode == REQUEST_CODE_STEPS && resultCode == Activity.RESULT_OK && data != null) {
            String steps = data.getStringExtra("STEPS");
            if (steps != null) {
                try {
                    LKGoal goal = new LKGoal();
                    // Today's posture goal is copied so that replacing the steps does not reset
                    // it; if the lookup fails, the posture comes from the default LKGoal instead.
                    goal.setPosture(getTodaysGoal().getPosture());
                    // Non-numeric text such as "8,000" makes parseInt throw NumberFormatException,
                    // a RuntimeException, so the catch below logs it and no goal is stored.
                    goal.setSteps(Integer.parseInt(steps));
                    LKGoalsManager.getInstance().addGoal(goal);
                    Timber.d("Step goal set to " + steps);
                } catch (RuntimeException e) {
                    UILog.error("UI", "couldn't store the step goal", e);
                }
            }
        }
    }

    private void confirmLogOut() {
        // The dialog's own buttons are looked up by id and wired here; nothing changes until OK is
        // tapped.
        final Dialog dialog = CustomAlertDialogBuilder.createDialog(SettingsActivity.this, getString(R.string.str_log_out),
                getString(R.string.str_log_out_question), getString(R.string.str_YesButton), getString(R.string.str_Cancel));
        Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed first so the dialog is gone before logOut finishes this activity.
                dialog.dismiss();
                logOut();
            }
        });
        dialog.show();
    }

    /**
     * Releases the sensor, ends the analytics and LumoKit sessions, and marks the user logged out
     * so the app starts at onboarding again; the home screen finishes on the "LoggedOut" result.
     */
    private void logOut() {
        // Read first because the per-user logout flag below is keyed on it.
        String email = Common.getStringFromPreference(getApplicationContext(), "EMAIL");
        Timber.d("Logging out " + email);

        try {
            // A sensor exception is only logged, and the logout carries on.
            LKLumoKitMgr.getInstance().getSensorMgr().disownSensor();
        } catch (LKSensorException e) {
            UILog.error("UI", e.getMessage());
        }

        AnalyticsHelper.logoutUser(getApplicationContext());
        LKLumoKitMgr.getInstance().logoutUser();

        // The key is the stored email followed by "_LOGOUT"; when no email is stored, no flag is
        // written.
        if (email != null) {
            Common.saveBoolToSharedPreferences(getApplicationContext(), email + "_LOGOUT", true);
        }

        // Replaces the false result that onCreate set.
        setLoggedOutResult(true);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    private void setLoggedOutResult(boolean loggedOut) {
        // RESULT_OK is used in both cases, so the caller can tell a log-out apart only by the
        // extra.
        Intent data = new Intent();
        data.putExtra("LoggedOut", loggedOut);
        setResult(Activity.RESULT_OK, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back: it finishes instead of navigating to a parent, then plays
                // the reverse slide.
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Overridden only to add the reverse slide after finishing.
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
