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

/**
 * Lets the user pick the posture feedback delay from fixed steps, stored as seconds under
 * "PF_DELAY" and sent to the sensor as ALERTLEN.
 */
public class PostureFeedbackDelayActivity extends AppCompatActivity {
    String[] arrayPicker;
    private NumberPicker npDelay;
    private Typeface robotoFont;
    private Typeface gothamFont;
    private TextView tv1, tv2;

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
        // The stored value of 0 is treated as unset and replaced by the 15 s default.
        delaySetInSeconds = Common.getIntegerFromPreference(getApplicationContext(), "PF_DELAY");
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

        tv1 = (TextView) findViewById(R.id.tv1);
        tv1.setTypeface(gothamFont);

        tv2 = (TextView) findViewById(R.id.tv2);
        tv2.setTypeface(robotoFont);

        TextView tv3 = (TextView) findViewById(R.id.tv3);
        tv3.setTypeface(robotoFont);

        TextView tv4 = (TextView) findViewById(R.id.tv4);
        tv4.setTypeface(robotoFont);

        arrayPicker = getResources().getStringArray(R.array.delay);

        npDelay = (NumberPicker) findViewById(R.id.npDelay);
        npDelay.setMinValue(0);
        // The picker indexes run from 0 to the array length minus 1. The R.array.delay entries
        // must line up with the case order in pickerValueToSeconds.
        npDelay.setMaxValue(arrayPicker.length - 1);
        npDelay.setDisplayedValues(arrayPicker);

        // disable direct editing of number picker
        npDelay.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        npDelay.setWrapSelectorWheel(false);
        Common.setDividerColor(npDelay, ContextCompat.getColor(getApplicationContext(), R.color.colorLumoGreen));

        // Only 60 and 120 are shown in minutes; every other value is shown in seconds.
        if(delaySetInSeconds == 60) {
            tv1.setText("1");
            tv2.setText(getResources().getString(R.string.str_minute));
        } else if(delaySetInSeconds == 120) {
            tv1.setText("2");
            tv2.setText(getResources().getString(R.string.str_minutes));
        } else {
            tv1.setText(String.valueOf(delaySetInSeconds));
            tv2.setText(getResources().getString(R.string.str_seconds));
        }

        npDelay.setValue(secondsToPickerValue(delaySetInSeconds));
    }

    void setUpListeners() {
        npDelay.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                delaySetInSeconds = pickerValueToSeconds(newVal);

                if(delaySetInSeconds == 60) {
                    tv1.setText("1");
                    tv2.setText(getResources().getString(R.string.str_minute));
                }

                else if(delaySetInSeconds == 120) {
                    tv1.setText("2");
                    tv2.setText(getResources().getString(R.string.str_minutes));
                }
                else {
                    tv1.setText(String.valueOf(delaySetInSeconds));
                    tv2.setText(getResources().getString(R.string.str_seconds));
                }
            }
        });
    }

    /**
     * Picker index to seconds, e.g. 4 -> 30 s and 7 -> 120 s. Unknown indexes fall back to 15 s.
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
     * Inverse of pickerValueToSeconds, e.g. 45 s -> index 5.
     */
    private int secondsToPickerValue(int seconds) {
        int delayInSecs;

        switch (seconds) {
            case 3:
                delayInSecs = 0;
                break;
            case 5:
                delayInSecs = 1;
                break;
            case 10:
                delayInSecs = 2;
                break;
            case 15:
                delayInSecs = 3;
                break;
            case 30:
                delayInSecs = 4;
                break;
            case 45:
                delayInSecs = 5;
                break;
            case 60:
                delayInSecs = 6;
                break;
            case 120:
                delayInSecs = 7;
                break;
            default:
                // a stored value outside the table shows the default, 15 s
                delayInSecs = 3;
                break;
        }
        return delayInSecs;
    }

    // Set user preference for delay value on Sensor.
    void setDelayOnSensor() {
        try {
            // Assumes getSensorMgr() returns an object; only the connected sensor is null-checked
            // here.
            LKSensor sensor = LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor();

            if(sensor != null) {
                ArrayList<String> p = new ArrayList<String>(1);
                // The delay is sent as seconds in decimal text, e.g. "30".
                p.add(String.valueOf(delaySetInSeconds));
                sensor.sendCommand(LKSensor.LKSensorMessageType.ALERTLEN, p);
            }
        } catch (LKSensorException e) {
            UILog.error("UI", e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Here super.onBackPressed() runs first and finishes the activity, and the settings are
        // saved afterwards. Both this path and the home button save before leaving.
        super.onBackPressed();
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
        // The sensor is updated first and the preference written after. If the send fails, the
        // value is still stored.
        setDelayOnSensor();
        Common.saveIntToSharedPreferences(getApplicationContext(), "PF_DELAY", delaySetInSeconds);
    }
}
