/*
 * Sets a delay in seconds, picked from eight fixed values, that is sent to the connected sensor as
 * ALERTLEN and kept in preferences. The field delaySetInSeconds is the shared state: init loads it
 * from "PF_DELAY", initializeView shows it and positions the picker, the picker listener updates
 * it, and saveDelaySettings sends it and stores it back. init must run before initializeView,
 * which reads the loaded value.
 */
package com.zenvarix.lumolift.screen.settings.liftSensorSettings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKSensor;
import com.zenvarix.lumokit.core.LKSensorException;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.Common;
import com.zenvarix.lumolift.common.UILog;

import java.util.ArrayList;

public class PostureFeedbackDelayActivity extends AppCompatActivity {
    /**
     * Picker display labels from the delay string array; position i shows delayLabels[i] and maps
     * to seconds through pickerValueToSeconds.
     */
    String[] delayLabels;
    private NumberPicker npDelay;
    private Typeface robotoFont;
    private Typeface gothamFont;
    private TextView tvDelayValue, tvDelayUnit;

    /**
     * The current delay in seconds. After init it is never 0, and the picker only produces 3, 5,
     * 10, 15, 30, 45, 60 or 120.
     */
    int delaySetInSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posture_feedback_delay);

        init();
        initializeView();
        setUpListeners();
    }

    void init() {
        delaySetInSeconds = Common.getIntegerFromPreference(getApplicationContext(), "PF_DELAY");
        // A stored 0 is replaced by the default of 15 seconds; any other stored value is kept as
        // it is, whether or not it is in the table.
        if(delaySetInSeconds == 0)
            delaySetInSeconds = 15;
    }

    void initializeView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Set title of Action Bar.
            actionBar.setTitle(getString(R.string.str_posture_feedback_delay));
            // Set back button on the left side of Action Bar title.
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Display title.
            actionBar.setDisplayShowTitleEnabled(true);
        }

        robotoFont = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        gothamFont = Typeface.createFromAsset(getAssets(), "GothamCondSSm-Book.otf");

        tvDelayValue = (TextView) findViewById(R.id.tv1);
        tvDelayValue.setTypeface(gothamFont);

        tvDelayUnit = (TextView) findViewById(R.id.tv2);
        tvDelayUnit.setTypeface(robotoFont);

        TextView tvDelayExplained = (TextView) findViewById(R.id.tv3);
        tvDelayExplained.setTypeface(robotoFont);

        TextView tvDelayChoose = (TextView) findViewById(R.id.tv4);
        tvDelayChoose.setTypeface(robotoFont);

        delayLabels = getResources().getStringArray(R.array.delay);

        npDelay = (NumberPicker) findViewById(R.id.npDelay);
        npDelay.setMinValue(0);
        // Picker positions run from 0 to one less than the label count. pickerValueToSeconds
        // covers positions 0 to 7 and maps any other position to 15 seconds.
        npDelay.setMaxValue(delayLabels.length - 1);
        npDelay.setDisplayedValues(delayLabels);

        // disable direct editing of number picker
        npDelay.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Without wrapping, scrolling stops at the first and last entries instead of cycling from
        // 120 seconds back to 3.
        npDelay.setWrapSelectorWheel(false);
        Common.setDividerColor(npDelay, ContextCompat.getColor(getApplicationContext(), R.color.colorLumoGreen));

        // Whole minutes are shown in minute units: 60 gives "1" minute and 120 gives "2" minutes,
        // while any other value, such as 45, shows "45" seconds.
        if(delaySetInSeconds == 60) {
            tvDelayValue.setText("1");
            tvDelayUnit.setText(getResources().getString(R.string.str_minute));
        } else if(delaySetInSeconds == 120) {
            tvDelayValue.setText("2");
            tvDelayUnit.setText(getResources().getString(R.string.str_minutes));
        } else {
            tvDelayValue.setText(String.valueOf(delaySetInSeconds));
            tvDelayUnit.setText(getResources().getString(R.string.str_seconds));
        }

        // A stored value outside the table, such as 20, still shows "20" seconds in the text, but
        // the picker starts at position 3, which is 15 seconds.
        npDelay.setValue(secondsToPickerValue(delaySetInSeconds));
    }

    void setUpListeners() {
        npDelay.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // Each move recomputes the delay from the new position; for example position 4
                // gives 30 seconds and shows "30" seconds. Nothing is sent or saved until the
                // screen is left.
                delaySetInSeconds = pickerValueToSeconds(newVal);

                if(delaySetInSeconds == 60) {
                    tvDelayValue.setText("1");
                    tvDelayUnit.setText(getResources().getString(R.string.str_minute));
                }

                else if(delaySetInSeconds == 120) {
                    tvDelayValue.setText("2");
                    tvDelayUnit.setText(getResources().getString(R.string.str_minutes));
                }
                else {
                    tvDelayValue.setText(String.valueOf(delaySetInSeconds));
                    tvDelayUnit.setText(getResources().getString(R.string.str_seconds));
                }
            }
        });
    }

    /**
     * Positions 0 through 7 give 3, 5, 10, 15, 30, 45, 60 and 120 seconds; any other position
     * gives 15.
     */
    private int pickerValueToSeconds(int value) {
        int delayInSecs;

        switch (value) {
            case 0:
                delayInSecs = 3;
                break;
            case 1:
                delayInSecs = 5;
                break;
            case 2:
                delayInSecs = 10;
                break;
            case 3:
                delayInSecs = 15;
                break;
            case 4:
                delayInSecs = 30;
                break;
            case 5:
                delayInSecs = 45;
                break;
            case 6:
                delayInSecs = 60;
                break;
            case 7:
                delayInSecs = 120;
                break;
            default:
                delayInSecs = 15;
                break;
        }
        return delayInSecs;
    }

    /**
     * The inverse of pickerValueToSeconds; for example 45 seconds gives position 5. Only the eight
     * table values map exactly.
     */
    private int secondsToPickerValue(int seconds) {
        int pickerValue;

        switch (seconds) {
            case 3:
                pickerValue = 0;
                break;
            case 5:
                pickerValue = 1;
                break;
            case 10:
                pickerValue = 2;
                break;
            case 15:
                pickerValue = 3;
                break;
            case 30:
                pickerValue = 4;
                break;
            case 45:
                pickerValue = 5;
                break;
            case 60:
                pickerValue = 6;
                break;
            case 120:
                pickerValue = 7;
                break;
            default:
                // a stored value outside the table shows the default, 15 s
                pickerValue = 3;
                break;
        }
        return pickerValue;
    }

    // Set user preference for delay value on Sensor.
    void setDelayOnSensor() {
        // The delay goes out as one string argument, such as "30". With no connected sensor
        // nothing is sent, but saveDelaySettings still stores the value.
        try {
            LKSensor sensor = LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor();

            if(sensor != null) {
                ArrayList<String> args = new ArrayList<String>(1);
                args.add(String.valueOf(delaySetInSeconds));
                sensor.sendCommand(LKSensor.LKSensorMessageType.ALERTLEN, args);
            }
        } catch (LKSensorException e) {
            // An LKSensorException is only logged, and saveDelaySettings then still saves the
            // preference.
            UILog.error("UI", e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The system back key and the Up button both end in saveDelaySettings, so either way of
        // leaving applies the chosen delay.
        saveDelaySettings();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Back button on action bar
            case android.R.id.home: {
                saveDelaySettings();
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveDelaySettings() {
        setDelayOnSensor();
        // Storing after sending keeps the last chosen delay in "PF_DELAY" for the next init, even
        // when no sensor received it.
        Common.saveIntToSharedPreferences(getApplicationContext(), "PF_DELAY", delaySetInSeconds);
    }
}
