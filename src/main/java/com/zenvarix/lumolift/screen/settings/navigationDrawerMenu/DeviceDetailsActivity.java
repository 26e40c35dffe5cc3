/*
 * Shows the paired posture sensor's connection state, battery charge and base and plugin firmware
 * revisions, and lets the user replace that sensor. Every change of state leads to
 * displayDeviceDetails, which rereads the sensor manager and repaints the screen on the UI thread.
 * It is called at start-up and on each resume, after a successful return from
 * DeviceConnectActivity, on Bluetooth on and off broadcasts, and from the public onConnect,
 * onSensorOwn and onDisconnect callbacks. A disconnect starts a round of up to three 12-second
 * timer steps, tracked by autoReconnectCounter and reconnectTimer. Owning a sensor or replacing it
 * cancels that round.
 */
package com.zenvarix.lumolift.screen.settings.navigationDrawerMenu;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKSensor;
import com.zenvarix.lumokit.core.LKSensorException;
import com.zenvarix.lumokit.core.LKSensorManagerDelegate;
import com.zenvarix.lumokit.core.LKSensorMgr;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.BTStateChangeBroadcastReceiver;
import com.zenvarix.lumolift.common.Common;
import com.zenvarix.lumolift.common.SensorMgrDelegate;
import com.zenvarix.lumolift.common.UILog;
import com.zenvarix.lumolift.custom.CustomAlertDialogBuilder;

import timber.log.Timber;

public class DeviceDetailsActivity extends AppCompatActivity {

    private ImageView ivIconStatus;
    private Button btnAddSensor;
    private TextView tvPluginFW, tvPluginFWLabel;
    private TextView tvBaseFW, tvBaseFWLabel;
    private TextView tvBattery, tvBatteryLabel;
    private TextView tvStatus;

    /**
     * Number of timer steps in the current auto-reconnect round. It rises from 1 to 3 in
     * autoReconnectTrial and returns to 0 when the third step's timer finishes, when a sensor is
     * owned, or when Bluetooth comes back on after the user turned it off.
     */
    private int autoReconnectCounter = 0;
    /**
     * Created and registered once in init, which runs from onCreate, and unregistered in
     * onDestroy. It therefore receives Bluetooth state broadcasts for the whole life of the
     * activity, even while it is stopped.
     */
    private BTReceiver bluetoothStateChangeReceiver;

    /**
     * True between onResume and onStop. autoReconnectTrial only counts and schedules a step while
     * it is true, so a round that reaches a hidden screen just stops, keeping its counter value.
     */
    private volatile boolean isActivityActive = false;
    private SensorMgrDelegate sensorMgrDelegate;
    /**
     * Holds the most recent step's timer, so onDisconnect, onSensorOwn and
     * forgetCurrentSensorAndReplace can cancel the step that is still pending.
     */
    private volatile CountDownTimer reconnectTimer;
    /**
     * Set when the user starts switching Bluetooth off. The next Bluetooth-on broadcast consumes
     * it and then starts a fresh reconnect round.
     */
    private boolean shouldAutoReconnect;
    /**
     * Matched in onActivityResult to recognise the return from DeviceConnectActivity.
     */
    private final int REQUEST_CODE_DEVICE_CONNECTION = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_details);

        // initializeView must run before init, because init ends with displayDeviceDetails, which
        // writes to the views looked up there.
        initializeView();
        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Lets autoReconnectTrial count and schedule steps again after the screen was stopped.
        isActivityActive = true;
        // The delegate keeps a reference to this activity so sensor callbacks can reach it, and it
        // is told which screen is in front, again on each return (e.g. from DeviceConnectActivity).
        sensorMgrDelegate.setDeviceDetailsActivity(DeviceDetailsActivity.this);
        sensorMgrDelegate.which_activity = SensorMgrDelegate.WHICH_ACTIVITY.DEVICEDETAILS;

        // Repaints, since the sensor or Bluetooth state may have changed while this screen was
        // hidden.
        displayDeviceDetails();
    }
    /**
     * Initialization not related with view
     */
    private void init()
    {
        // The receiver object is reused if it already exists, but it is registered on every call.
        // init runs only from onCreate, which matches the single unregister in onDestroy.
        if (bluetoothStateChangeReceiver == null)
        {
            // New Receiver
            bluetoothStateChangeReceiver = new BTReceiver();
        }
        // Register
        this.registerReceiver(bluetoothStateChangeReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Assigned in onCreate, so it is set before onResume first uses it.
        sensorMgrDelegate = SensorMgrDelegate.getInstance();

        displayDeviceDetails();
    }

    private void initializeView()
    {
        // show ActionBar first
        showActionBar(true);

        // Both typefaces are loaded from the app's assets and applied to the labels and the button
        // below.
        Typeface robotoFont = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getAssets(), "GothamCondSSm-Book.otf");


        // Icon Status of Connection
        ivIconStatus = (ImageView)findViewById(R.id.ivIconStatus);
        tvStatus = (TextView)findViewById(R.id.tvStatus);
        tvStatus.setTypeface(gothamFont);

        // Battery Label
        tvBatteryLabel = (TextView)findViewById(R.id.tvBatteryLabel);
        tvBatteryLabel.setTypeface(robotoFont);
        // The battery label stays hidden until displayDeviceDetails finds a connected sensor.
        tvBatteryLabel.setVisibility(View.INVISIBLE);

        // Battery
        tvBattery = (TextView)findViewById(R.id.tvBattery);
        tvBattery.setTypeface(robotoFont);
        tvBattery.setText("");

        // Base FW Label
        tvBaseFWLabel = (TextView)findViewById(R.id.tvBaseFWLabel);
        tvBaseFWLabel.setTypeface(robotoFont);
        // Base FW
        tvBaseFW = (TextView)findViewById(R.id.tvBaseFW);
        tvBaseFW.setTypeface(robotoFont);

        // Link FW Label
        tvPluginFWLabel = (TextView)findViewById(R.id.tvPluginFWLabel);
        tvPluginFWLabel.setTypeface(robotoFont);
        // Link FW
        tvPluginFW = (TextView)findViewById(R.id.tvPluginFW);
        tvPluginFW.setTypeface(robotoFont);

        btnAddSensor = (Button)findViewById(R.id.btnAddSensor);
        btnAddSensor.setTypeface(gothamFont);
        btnAddSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    LKSensorMgr sensorMgr = LKLumoKitMgr.getInstance().getSensorMgr();

                    // A null MAC address in the user details means no sensor is paired, so the
                    // user goes straight to the connection screen. Otherwise the current sensor
                    // would be dropped, so a confirmation comes first.
                    if (sensorMgr.getUserDetails().getSensorMacAddr() == null)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                Timber.d("No sensor paired with the app, showing connection screen");
                                forgetCurrentSensorAndReplace();
                            }
                        });
                    }
                    else
                    {
                        Timber.d("Sensor already paired with the app, asking for replace confirmation");
                        showConfirmReplaceSensorDialog();
                    }
                }
                catch (LKSensorException e)
                {
                    // A sensor manager exception is only logged, and the click then does nothing.
                    UILog.error("UI", e.getMessage());
                }
            }
        });
    }

    // Show Confirm Popup that sensor will be replaced. OK for continue or Cancel for nothing to do.
    private void showConfirmReplaceSensorDialog()
    {
        final Dialog dialog = CustomAlertDialogBuilder.createDialog(DeviceDetailsActivity.this,
                    getResources().getString(R.string.str_adding_new_sensor_title),
                    getResources().getString(R.string.str_do_you_want_to_continue),
                    getResources().getString(R.string.str_OkButton),
                    getResources().getString(R.string.str_cancel));

        // The dialog layout is looked up by the ids dialogButtonCancel and dialogButtonOK. Cancel
        // only closes the dialog and leaves the paired sensor untouched.
        final Button dialogButtonCancel = (Button)dialog.findViewById(R.id.dialogButtonCancel);
        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final Button dialogButtonOK = (Button)dialog.findViewById(R.id.dialogButtonOK);
        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // OK drops the current sensor and opens the connection screen, then closes this
                // dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        forgetCurrentSensorAndReplace();
                    }
                });

                // dismiss this popup window.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Go to DeviceConnectActivity after forgetting current sensor.
     */
    private void forgetCurrentSensorAndReplace()
    {
        try
        {
            // The sensor is disowned and the delegate marked USER_UNLINK before navigating, so the
            // connection screen starts without an owned sensor. If disowning throws, the error is
            // logged and the user is still sent on.
            LKLumoKitMgr.getInstance().getSensorMgr().disownSensor();
            sensorMgrDelegate.setSensorState(SensorMgrDelegate.SENSOR_STATE.USER_UNLINK);

        } catch (LKSensorException e) {
            UILog.error("UI", e.getMessage());
        }

        // Cancelling the pending step keeps an auto-reconnect round from running on while the user
        // replaces the sensor.
        if (reconnectTimer != null)
            reconnectTimer.cancel();

        Intent i = new Intent(DeviceDetailsActivity.this, DeviceConnectActivity.class);
        // Started for a result so that onActivityResult can refresh this screen when the user
        // comes back.
        startActivityForResult(i, REQUEST_CODE_DEVICE_CONNECTION);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);

    }
    // Show ActionBar
    private void showActionBar(boolean show) {

        // Only called with true in this class: it sets the title and the Up arrow, which
        // onOptionsItemSelected handles as android.R.id.home.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (show)
            {
                actionBar.setTitle(getString(R.string.str_your_lumo_lift));
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);

            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a RESULT_OK return from DeviceConnectActivity repaints here. Any return also passes
        // through onResume, which repaints as well.
        if (requestCode == REQUEST_CODE_DEVICE_CONNECTION)
        {
            if (resultCode == RESULT_OK)
                displayDeviceDetails();
        }
    }
    /**
     * Returns true only when the manager reports a connected sensor. A null manager, no connected
     * sensor or a sensor exception all give false. The value fills the STATUS extra returned to
     * the caller.
     */
    private boolean isSensorConnected() {

        try {
            LKSensorMgr mgr = LKLumoKitMgr.getInstance().getSensorMgr();
            if (mgr != null) {
                LKSensor sensor = mgr.getConnectedSensor();
                if (sensor != null)
                    return true;
            }
        } catch (LKSensorException e) {
            UILog.error("UI", e.getMessage());
        }
        return false;
    }

    /**
     * Display connection state and device info
     */
    private void displayDeviceDetails() {

        // Posted with runOnUiThread because the method is reached from sensor callbacks and
        // broadcasts as well as lifecycle methods. When already on the UI thread, the runnable
        // runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LKSensorMgr mgr = LKLumoKitMgr.getInstance().getSensorMgr();
                    // Looked up once, so a disconnect while the details are filled in cannot take
                    // the sensor away halfway.
                    LKSensor connected = mgr != null ? mgr.getConnectedSensor() : null;

                    if (connected != null) {

                        tvStatus.setText(getString(R.string.str_connected));

                        int battery = connected.getBatteryState().getBatteryCharge();
                        tvBattery.setText(" " + battery + "%");

                        // A charge of 20 percent or less shows the orange dot and anything above
                        // shows green: 20 gives orange, 21 gives green. The text set next
                        // overwrites the spaced one, ending as, for example, 85%.
                        if (battery <= 20)
                            ivIconStatus.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.roundshape_orange));
                        else
                            ivIconStatus.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.roundshape_green));
                        tvBatteryLabel.setVisibility(View.VISIBLE);
                        tvBattery.setText(battery + "%");
                        tvBaseFW.setText(connected.getBaseRevision());
                        tvPluginFW.setText(connected.getPluginRevision());
                    }
                    else
                    {
                        ivIconStatus.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.roundshape_red));
                        tvBatteryLabel.setVisibility(View.INVISIBLE);
                        tvBattery.setText("");
                        tvBaseFW.setText("-");
                        tvPluginFW.setText("-");

                        // The status is chosen in priority order: no paired MAC, Bluetooth off,
                        // manager discovering, manager auto-connecting, otherwise not connected.
                        // So with a paired sensor and Bluetooth off, the screen reads not
                        // connected whatever the manager state.
                        if (mgr.getUserDetails().getSensorMacAddr() == null)
                            tvStatus.setText(getString(R.string.str_not_paired));
                        else if (!mgr.isBluetoothOn())
                            tvStatus.setText(getString(R.string.str_not_connected));
                        else if (mgr.getState() == LKSensorMgr.State.Discovering)
                            tvStatus.setText(getString(R.string.str_searching_sensor));
                        else if (mgr.getState() == LKSensorMgr.State.AutoConnecting)
                            tvStatus.setText(getString(R.string.str_connecting_sensor));
                        else
                            tvStatus.setText(getString(R.string.str_not_connected));
                    }
                } catch (LKSensorException e) {
                    UILog.error("UI", e.getMessage());
                }
            }
        });
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Stops autoReconnectTrial from scheduling further steps while the screen is not visible.
        isActivityActive = false;
    }
    /**
     * on destroy : Activity will be killed by Android system or user, this method will be called.
     */
    @Override
    protected void onDestroy()
    {
        // Balances the registration in init. Android reports a leaked receiver if an activity is
        // destroyed while it is still registered.
        if (bluetoothStateChangeReceiver != null)
            unregisterReceiver(bluetoothStateChangeReceiver);
        super.onDestroy();
    }

    /**
     * Handle press of Home button
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The caller receives a STATUS boolean telling whether a sensor was connected at
                // the moment of leaving.
                Intent intent = new Intent();
                intent.putExtra("STATUS", isSensorConnected());
                setResult(RESULT_OK, intent);

                finish();
                // The reverse of the right-in, left-out slide used when opening the connection
                // screen.
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                break;
            }
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onBackPressed() {

        // Back returns the same STATUS result as the Up button before closing.
        Intent intent = new Intent();
        intent.putExtra("STATUS", isSensorConnected());
        setResult(RESULT_OK, intent);

        super.onBackPressed();

        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    // when sensor is paired and connected by SensorMgr
    public void onConnect()
    {
        // A new connection only needs a repaint.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayDeviceDetails();
            }
        });
    }

    /**
     * In this callback method, LKSensorMgr already owns Sensor
     */
    public void onSensorOwn()
    {
        // Remembers the connected sensor's device UUID in shared preferences under the key
        // LAST_SEEN_SENSOR_MAC_ADDR.
        try
        {
            // in this point, LKSensorMgr already own a sensor and is current connected one
            Common.saveStringToSharedPreferences(getApplicationContext(), "LAST_SEEN_SENSOR_MAC_ADDR",
                    LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor().getDevice().getUUID());
        }
        catch (LKSensorException e) {
            UILog.error("UI", e.getMessage());
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayDeviceDetails();
            }
        });

        // Owning a sensor ends any auto-reconnect round: the counter returns to 0 and the pending
        // step's timer is cancelled.
        autoReconnectCounter = 0;

        if (reconnectTimer != null)
            reconnectTimer.cancel();
    }

    /**
     * Repaints the screen, then starts or continues an auto-reconnect round unless the counter
     * already stands at 3.
     */
    public void onDisconnect(LKSensorManagerDelegate.DisconnectReasonCode reasonCode)
    {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayDeviceDetails();
            }
        });

        // Any pending trial is cancelled before a new round may start, so only one timer chain is
        // live. The third trial's timer is left to run: it ends the round by resetting the counter.
        if(reconnectTimer != null && autoReconnectCounter != 3)
            reconnectTimer.cancel();

        // Trace from 0: this call makes step 1 with a 12 s timer, its finish makes step 2, then
        // step 3, and when the third timer finishes the counter returns to 0. A disconnect at
        // counter 1 or 2 cancels the pending timer and moves to the next step at once, so the
        // round still stops after step 3.
        if(autoReconnectCounter != 3)
            autoReconnectTrial();
    }

    /**
     * Counts up to three auto-reconnect trials, scheduling the next one every 12 seconds.
     */
    private void autoReconnectTrial()
    {
        // Counter changes and timer creation run on the UI thread, the thread where the timer's
        // callbacks arrive when it is created there.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                if (isActivityActive)
                {
                    if (autoReconnectCounter > 3)
                    {
                        autoReconnectCounter = 0;
                    }
                    else
                    {
                        autoReconnectCounter++;

                        // A single 12000 ms timer whose interval is also 12000 ms. onTick does
                        // nothing, and onFinish either ends the round at 3 or takes the next step.
                        reconnectTimer = new CountDownTimer(12000, 12000)
                        {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                if (autoReconnectCounter == 3)
                                {
                                    autoReconnectCounter = 0;
                                }
                                else
                                {
                                    autoReconnectTrial();
                                }
                            }
                        }.start();
                    }
                }
            }
        });
    }

    /**
     * Retry auto-reconnect to last seen sensor
     */
    private void retryAutoReconnectWithLastSeenSensor()
    {
        String owner = Common.getStringFromPreference(getApplicationContext(), "EMAIL");
        String password = Common.getStringFromPreference(getApplicationContext(), "PASSWORD");
        String sensorMacAddress = Common.getStringFromPreference(getApplicationContext(), "LAST_SEEN_SENSOR_MAC_ADDR");
        // fetch previously logged in user
        LKLumoKitMgr.LKLoggedInUserDetails userDetails = LKLumoKitMgr.getInstance().fetchLoggedInUser();

        // The preferences are checked for null, but userDetails from fetchLoggedInUser is not.
        if (owner != null && password != null && sensorMacAddress != null)
        {
            // create new LKLoggedInUserDetails instance with last seen sensorMacAddr
            LKLumoKitMgr.LKLoggedInUserDetails newUserDetails = new LKLumoKitMgr.LKLoggedInUserDetails (
                    userDetails.getLoginResponse(), owner, password, sensorMacAddress);

            // store newly created LKLoggedInUserDetails instance with last seen sensorMacAddr
            LKLumoKitMgr.getInstance().storeLoggedInUser(newUserDetails);

            try
            {
                LKSensorMgr manager = LKLumoKitMgr.getInstance().getSensorMgr();

                // try auto-reconnect with newly stored LKLoggedInUserDetails instance
                manager.startAutoConnectToSensor();
            }
            catch (LKSensorException e)
            {
                UILog.error("UI", e.getMessage());
            }
        }
    }

    /**
     * BTStateChangedReceiver class to handle Register callback
     */
    private class BTReceiver extends BTStateChangeBroadcastReceiver
    {
        @Override
        public void onBluetoothOff()
        {
            // Bluetooth off only repaints. With a paired sensor, the status then reads not
            // connected.
            displayDeviceDetails();
        }

        @Override
        public void onBluetoothOn()
        {
            //auto reconnect if the user had turned bluetooth off
            if (shouldAutoReconnect)
            {
                // Only when the user had turned Bluetooth off does a new round start from 0. The
                // flag is cleared, so one off-on cycle starts one round.
                autoReconnectCounter = 0;
                shouldAutoReconnect = false;
                autoReconnectTrial();
            }

            displayDeviceDetails();
        }

        // User is turning bluetooth off manually
        @Override
        public void onUserTurningOff()
        {
            // Recorded so that the next Bluetooth-on broadcast starts an auto-reconnect round.
            shouldAutoReconnect = true;
        }
    }
}
