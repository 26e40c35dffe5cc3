/*
 * Lets the user edit the daily step goal. onCreate reads the current goal from the launching
 * intent and puts it in a text field, with the cursor at its end and the keyboard requested.
 * Leaving by the system back key or by the action-bar Up button runs saveStepsData. That sets the
 * activity result with a "STEPS" extra and writes the same value to shared preferences under
 * "STEP_GOAL", so the caller and later launches see the value actually saved.
 */
package com.zenvarix.lumolift.screen.settings.activityGoals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.Common;

public class StepsActivity extends AppCompatActivity {
    private static final Integer MIN_STEPS = 100;
    private String stepGoal;
    private EditText etSteps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_steps);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry a "STEP_GOAL" string, because initializeView sets it as
        // the field text and reads its length to place the cursor.
        stepGoal = bundle.getString("STEP_GOAL");

        initializeView();
    }

    void initializeView() {
        Typeface robotoFont = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getAssets(), "GothamCondSSm-Book.otf");

        TextView tvStepsLabel = (TextView) findViewById(R.id.tvStepsLabel);
        tvStepsLabel.setTypeface(robotoFont);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Set title of Action Bar.
            actionBar.setTitle(getString(R.string.str_step_goal));
            // Set back button on the left side of Action Bar title.
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Display title.
            actionBar.setDisplayShowTitleEnabled(true);
        }

        etSteps = (EditText) findViewById(R.id.etSteps);
        etSteps.setTypeface(gothamFont);
        etSteps.setText(stepGoal);
        // Putting the cursor after the last character lets typing carry on from the shown goal;
        // for example "8000" puts it at index 4.
        etSteps.setSelection(stepGoal.length());

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etSteps, 0);
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // would not get the "STEPS" extra.
        saveStepsData();

        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Back button on action bar
            case android.R.id.home: {
                saveStepsData();
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveStepsData() {
        Intent intent = new Intent();
        String saveVal = etSteps.getText().toString();

        // The field takes up to six digits. An empty field and values under 100 are raised to
        // 100, e.g. "50" is saved as "100".
        if(saveVal.isEmpty() || Integer.parseInt(saveVal) < MIN_STEPS) {
            Toast.makeText(getApplicationContext(), R.string.str_min_steps_warning, Toast.LENGTH_LONG).show();
            saveVal = MIN_STEPS.toString();
        }

        // The extra holds the value as a string after the minimum is applied, so it matches what
        // is stored in preferences.
        intent.putExtra("STEPS", saveVal);
        setResult(Activity.RESULT_OK, intent);

        Common.saveStringToSharedPreferences(getApplicationContext(), "STEP_GOAL", saveVal);
    }
}
