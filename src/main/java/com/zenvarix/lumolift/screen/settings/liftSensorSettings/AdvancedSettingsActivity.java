/*
 * Shows whether the connected sensor gives feedback and lets the user change it, using CHTOG
 * messages sent through the sensor manager. onCreate binds the views and attaches the switch
 * listener, then calls init, which asks the sensor for its current CHTOG value and sets the switch
 * and texts from the reply. Flipping the switch sends CHTOG with "1" or "0" and swaps the texts:
 * on shows the state line and two hint lines, while off shows the off text and hides the hints.
 */
package com.zenvarix.lumolift.screen.settings.liftSensorSettings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKSensor;
import com.zenvarix.lumokit.core.LKSensorException;
import com.zenvarix.lumokit.core.LKSensorMgr;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.UILog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedSettingsActivity extends ActionBarActivity {
    private Switch sensorFeedbackToggle;
    /**
     * tvFeedbackHint and tvDelayHint are visible only while feedback is on; tvFeedbackState holds
     * the on or off text.
     */
    private TextView tvFeedbackState, tvFeedbackHint, tvDelayHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_settings);
        initializeViews();
        // The listener is attached before init, so when the sensor's reply later calls setChecked,
        // any change of state also reaches onCheckedChanged.
        setupListeners();
        init();
    }

    private void init(){
        updateCoachToggle();
    }

    private void initializeViews(){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Set title of Action Bar.
            actionBar.setTitle(getString(R.string.str_advanced_settings));
            // Set back button on the left side of Action Bar title.
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Display title.
            actionBar.setDisplayShowTitleEnabled(true);
        }

        sensorFeedbackToggle = (Switch) findViewById(R.id.sensor_feedback_toggle);
        tvFeedbackState = (TextView) findViewById(R.id.tv1);
        tvFeedbackHint = (TextView) findViewById(R.id.tv2);
        tvDelayHint = (TextView) findViewById(R.id.tv3);

        TextView tvEnableSensorFeedback = (TextView) findViewById(R.id.enable_sensor_feedback_tv);


        Typeface font = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        tvFeedbackState.setTypeface(font);
        tvFeedbackHint.setTypeface(font);
        tvDelayHint.setTypeface(font);
        tvEnableSensorFeedback.setTypeface(font);
    }

    private void setupListeners(){
        sensorFeedbackToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                try {
                    LKSensorMgr sensorMgr = LKLumoKitMgr.getInstance().getSensorMgr();

                    // Checked sends "1" and unchecked sends "0" as the single CHTOG argument.
                    if (isChecked) {
                        ArrayList<String> args = new ArrayList<String>();
                        args.add("1");

                        // The manager and its connected sensor are both checked for null. If
                        // either is missing the command is skipped, but the texts below are still
                        // updated.
                        if (sensorMgr != null && sensorMgr.getConnectedSensor() != null)
                            sensorMgr.getConnectedSensor().sendCommand(LKSensor.LKSensorMessageType.CHTOG, args);

                        tvFeedbackState.setText(getString(R.string.str_sensor_feedback_on_text1));

                        tvFeedbackHint.setVisibility(View.VISIBLE);
                        // These hint strings are parsed as HTML, so markup in those resources is
                        // rendered.
                        tvFeedbackHint.setText(Html.fromHtml(getString(R.string.str_sensor_feedback_on_text2)));

                        tvDelayHint.setVisibility(View.VISIBLE);
                        tvDelayHint.setText(Html.fromHtml(getString(R.string.str_sensor_feedback_on_text3)));
                    }
                    else {
                        ArrayList<String> args = new ArrayList<String>();
                        args.add("0");

                        if (sensorMgr != null && sensorMgr.getConnectedSensor() != null)
                            sensorMgr.getConnectedSensor().sendCommand(LKSensor.LKSensorMessageType.CHTOG, args);

                        tvFeedbackState.setText(getString(R.string.str_sensor_feedback_off));
                        tvFeedbackHint.setVisibility(View.INVISIBLE);
                        tvDelayHint.setVisibility(View.INVISIBLE);
                    }

                } catch (LKSensorException e) {
                    // If getting the manager or sending the command throws, the exception is only
                    // printed: the texts stay as they were, and the switch keeps the position the
                    // user gave it.
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Asks the connected sensor for its CHTOG value, with no arguments, expecting a CHTOG reply,
     * and mirrors the answer in the switch and texts. With no manager or no connected sensor
     * nothing is sent and the switch keeps its layout state.
     */
    public void updateCoachToggle() {
        LKSensor sensor = null;
        try {
            LKSensorMgr sensorMgr = LKLumoKitMgr.getInstance().getSensorMgr();
            if (sensorMgr != null)
                sensor = sensorMgr.getConnectedSensor();

            if (sensor != null) {
                LKSensor.LKSensorMessageType[] replies = new LKSensor.LKSensorMessageType[1];
                replies[0] = LKSensor.LKSensorMessageType.CHTOG;
                sensor.sendRequest(LKSensor.LKSensorMessageType.CHTOG, null, replies, 10L, new LKSensor.LKSensorResponseHandler() {
                    public boolean handle(LKSensor.LKSensorResponseStatusCode statusCode, final JSONObject msg) {
                        if (statusCode == LKSensor.LKSensorResponseStatusCode.OK) {
                            // The update is posted with runOnUiThread because view changes must
                            // happen on the UI thread.
                            AdvancedSettingsActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // The reply's "val" is read as a long and cast to int; 0
                                        // means off and any other value, such as 1, means on. A
                                        // missing or non-numeric "val" throws JSONException, which
                                        // is logged and leaves the views unchanged.
                                        int val = (int) msg.getLong("val");
                                        if (val == 0) {
                                            tvFeedbackState.setText(getString(R.string.str_sensor_feedback_off));
                                            tvFeedbackHint.setVisibility(View.INVISIBLE);
                                            tvDelayHint.setVisibility(View.INVISIBLE);
                                            // If the switch was checked, this setChecked(false)
                                            // also fires the listener, which sends CHTOG "0" to
                                            // the sensor.
                                            sensorFeedbackToggle.setChecked(false);
                                        } else {
                                            tvFeedbackState.setText(getString(R.string.str_sensor_feedback_on_text1));
                                            tvFeedbackHint.setVisibility(View.VISIBLE);
                                            tvFeedbackHint.setText(getString(R.string.str_sensor_feedback_on_text2));
                                            tvDelayHint.setVisibility(View.VISIBLE);
                                            tvDelayHint.setText(getString(R.string.str_sensor_feedback_on_text3));
                                            sensorFeedbackToggle.setChecked(true);
                                        }
                                    } catch (JSONException e) {
                                        UILog.error("UI", e.getMessage());
                                    }
                                }
                            });
                        }
                        // The handler returns true for every status; a status other than OK
                        // changes nothing on screen.
                        return true;
                    }
                });
            }
        }
        catch (LKSensorException e) {
            // Failures from the manager or from sending the request are logged under "UI" and
            // leave the screen at its layout defaults.
            UILog.error("UI", e.getMessage());
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Back button on action bar
            case android.R.id.home: {
                // Up only closes the screen; the feedback state was sent when the switch changed,
                // so nothing is saved here.
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
