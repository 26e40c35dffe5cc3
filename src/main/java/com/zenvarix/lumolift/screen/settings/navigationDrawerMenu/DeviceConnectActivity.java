/*
 * Runs a three-page pairing flow (wake the sensor, connect to it, optionally update its firmware)
 * inside a pager that only code can move, and finishes with an RESULT_OK intent whose "STATUS"
 * extra reports whether a sensor is connected. Each fragment reports progress through
 * onFragmentInteraction with its own class name, which decides whether to scan, change page, start
 * a firmware update or finish. The public callbacks onDevicePress, onOwnerMismatch, onSensorOwn,
 * onConnect and onDisconnect react to sensor events; init hands this activity to
 * SensorMgrDelegate. These paths share sensorState, pageLinkState and isActivityActive, which
 * gates dialogs and fragment calls, and CountDownTimers or a scheduled task turn missing events
 * into error dialogs or a return to the first page. A separate path resets Bluetooth: a failed
 * scan offers to switch the adapter off, BTReceiver switches it back on, and the pager then steps
 * back a page.
 */
package com.zenvarix.lumolift.screen.settings.navigationDrawerMenu;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.zenvarix.devicelibrary.LBFirmware;
import com.zenvarix.lumokit.cloud.LKCloudMgr;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKSensor;
import com.zenvarix.lumokit.core.LKSensorException;
import com.zenvarix.lumokit.core.LKSensorMgr;
import com.zenvarix.lumokit.util.LKRunnableWithErrorLogging;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.BTStateChangeBroadcastReceiver;
import com.zenvarix.lumolift.common.Common;
import com.zenvarix.lumolift.common.SensorMgrDelegate;
import com.zenvarix.lumolift.common.UILog;
import com.zenvarix.lumolift.custom.CustomAlertDialogBuilder;
import com.zenvarix.lumolift.custom.CustomViewPager;
import com.zenvarix.lumolift.screen.onboarding.ConnectYourLumoLiftFragment;
import com.zenvarix.lumolift.screen.onboarding.FirmwareUpdateFragment;
import com.zenvarix.lumolift.screen.onboarding.WakeUpYourLumoLiftFragment;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * All three fragment listener interfaces share one onFragmentInteraction signature, so a single
 * method serves every page and tells them apart by the class name passed in.
 */
public class DeviceConnectActivity extends AppCompatActivity implements WakeUpYourLumoLiftFragment.OnFragmentInteractionListener, ConnectYourLumoLiftFragment.OnFragmentInteractionListener, FirmwareUpdateFragment.OnFragmentInteractionListener {

    /**
     * Swiping is turned off in initializeView, so the page changes only through setCurrentItem
     * calls in this class.
     */
    private CustomViewPager vPager;
    private PagerAdapter pagerAdapter;

    /**
     * The order of insertion must match the SCREEN values, because those values are used directly
     * as pager indices.
     */
    private Vector<Fragment> fragmentList;

    private WakeUpYourLumoLiftFragment wakeUpYourLumoLiftFragment;
    private ConnectYourLumoLiftFragment connectFragment;
    private FirmwareUpdateFragment firmwareUpdateFragment;

    /**
     * Kept in fields rather than locals so that later callbacks (onSensorOwn,
     * toggleBluetoothPopup, the reset timer) can dismiss the reset progress dialog.
     */
    private Dialog resettingDialog;
    /**
     * Also read by BTReceiver.onBluetoothOn, where a non-null value makes the pager step back one
     * page.
     */
    private Dialog toggleBluetoothDialog;
    private Dialog waitDialog;
    private BTReceiver bluetoothStateChangeReceiver;
    private ProgressBar resettingProgress;

    private CountDownTimer countDownTimer;
    /**
     * Started by onDevicePress and cancelled by onConnect and onDisconnectNotUpdatingFw, so it
     * only fires when neither event comes in time.
     */
    private CountDownTimer connectingCountDownTimer;
    /**
     * Set by onDisconnectUpdatingFw and consumed by onConnect, which then finishes the activity
     * with STATUS true instead of leaving the user on the firmware page.
     */
    private boolean autoReconnectPostFwUpdate = false;
    /**
     * One worker thread is enough for the single delayed fallback task; that task does not run on
     * the UI thread, so the method it calls posts its work with runOnUiThread.
     */
    private final ScheduledThreadPoolExecutor reconnectExecutor = new ScheduledThreadPoolExecutor(1);

    /**
     * Set true in onBluetoothOn; while true, toggleBluetoothPopup shows nothing, and no shown code
     * sets it back to false.
     */
    private boolean isBLEReset = false;
    /**
     * True between onResume and onStop; volatile so that a value written on the UI thread is seen
     * by code running on other threads. Dialogs and fragment calls are skipped while it is false.
     */
    public volatile boolean isActivityActive = false;

    /**
     * Read and cleared only in onSensorOwn: when true, one ownership event is absorbed without
     * moving pageLinkState to OWNED or calling connectFragment.linked().
     */
    private boolean shouldWaitAutoReconnect = false;

    /**
     * Static, so the page last recorded here is visible without a reference to this instance and
     * outlives it.
     */
    public static SCREEN screen;
    private enum PAGELINK_STATE {
        INIT, OWNED
    }
    /**
     * DISCONNECTED at start and after a disconnect, REOWNING while a reset of another user's
     * sensor is pending, OWNED once onSensorOwn runs, LINK_AGAIN after the user cancels the re-own
     * prompt or the reset times out.
     */
    public enum SENSOR_STATE {
        DISCONNECTED, REOWNING, OWNED, LINK_AGAIN
    }
    private PAGELINK_STATE pageLinkState;
    public SENSOR_STATE sensorState;

    SensorMgrDelegate sensorMgrDelegate;
    private LKLumoKitMgr lumoKitMgr;
    /**
     * Static and assigned in init from the LumoKit manager; the firmware check in
     * onFragmentInteraction calls it.
     */
    private static LKCloudMgr cloudMgr;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_connect);
        // The fragments and pager are built before init registers this activity with the delegate,
        // so callbacks arriving afterwards find vPager and the fragments already set.
        initializeView();
        init();
    }

    private void init() {
        // Sees Bluetooth go off and come back, for the Bluetooth reset; unregistered in onDestroy.
        bluetoothStateChangeReceiver = new BTReceiver();
        // Registered for adapter state changes so the Bluetooth reset in toggleBluetoothPopup can
        // be followed through off and back on; onDestroy unregisters it.
        registerReceiver(bluetoothStateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        sensorMgrDelegate = SensorMgrDelegate.getInstance();
        sensorMgrDelegate.setDeviceConnectActivity(this);
        sensorMgrDelegate.which_activity = SensorMgrDelegate.WHICH_ACTIVITY.DEVICECONNECT;
        lumoKitMgr = LKLumoKitMgr.getInstance();
        cloudMgr = lumoKitMgr.getCloudMgr();
        // Every visit starts DISCONNECTED, whatever state a previous instance reached.
        sensorState = SENSOR_STATE.DISCONNECTED;
    }

    private void initializeView() {
        fragmentList = new Vector<>();

        // Three fragments in order wake-up, connect, firmware update, giving indices 0, 1 and 2 to
        // match SCREEN.
        wakeUpYourLumoLiftFragment = WakeUpYourLumoLiftFragment.newInstance();
        fragmentList.add(wakeUpYourLumoLiftFragment);
        connectFragment = ConnectYourLumoLiftFragment.newInstance();
        fragmentList.add(connectFragment);
        firmwareUpdateFragment = FirmwareUpdateFragment.newInstance();
        fragmentList.add(firmwareUpdateFragment);

        vPager = (CustomViewPager)findViewById(R.id.vPager);
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), fragmentList);
        vPager.setAdapter(pagerAdapter);
        // The user cannot swipe ahead to a page whose step has not been completed.
        vPager.setPagingEnabled(false);
        vPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        isActivityActive = true;
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in init.
        unregisterReceiver(bluetoothStateChangeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        isActivityActive = false;
    }

    /**
     * Disowns the current sensor and starts discovery of one to own. result stays false both when
     * discovery returns false and when any call throws, and in either case the Bluetooth reset
     * prompt is offered.
     */
    void startScan() {
        boolean result = false;

        LKSensorMgr manager = null;
        try {
            manager = LKLumoKitMgr.getInstance().getSensorMgr();
            manager.disownSensor();
            result = manager.startDiscoveryOfSensorToOwn();
        } catch (LKSensorException e) {
            UILog.error("UI",e.getMessage());
        }


        if(!result)
            toggleBluetoothPopup();
    }

    @Override
    public void onFragmentInteraction(String fragmentName) {
        // Wake-up page done: scan only if checkBLE confirms an enabled adapter; otherwise checkBLE
        // shows a toast or an enable dialog and the pager stays on page 0.
        if (fragmentName.equals(WakeUpYourLumoLiftFragment.class.getName())) {
            screen = SCREEN.SCREEN_WAKE_UP_LIFT;

            if (checkBLE()) {
                startScan();


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        screen = SCREEN.SCREEN_CONNECT_LIFT;

                        // The page move needs a visible activity; when it is not active, screen is
                        // still set to the connect page while the pager stays on page 0.
                        if (isActivityActive) {
                            connectFragment.init();
                            vPager.setCurrentItem(SCREEN.SCREEN_CONNECT_LIFT.value);
                        }
                    }
                });
            }
        } else if(fragmentName.equals(ConnectYourLumoLiftFragment.class.getName())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The wake-up page video is hidden once the flow has moved past it.
                    wakeUpYourLumoLiftFragment.getVideoView().setVisibility(View.INVISIBLE);
                    screen = SCREEN.SCREEN_CONNECT_LIFT;
                }
            });
            // A mutable holder, because the anonymous handler cannot assign to local variables;
            // available starts false.
            final FirmwareUpdateInfo firmwareUpdateInfo = new FirmwareUpdateInfo();
            {
                try {
                    LKSensor sensor = lumoKitMgr.getSensorMgr().getConnectedSensor();
                    // With no connected sensor the check is skipped, available stays false and the
                    // activity finishes with STATUS from isSensorConnected.
                    if (sensor != null && sensor.isConnected()) {
                        String baseFW = sensor.getBaseRevision();
                        String pluginFW = sensor.getPluginRevision();

                        // Called right before the cloud check, with the connected sensor's base
                        // and plugin revisions and its id.
                        lumoKitMgr.getLoggedInUserAndSetOwner();
                        cloudMgr.checkForNewFirmwareAndExecute(baseFW, pluginFW, sensor.getSensorId(),
                               new LKCloudMgr.LKNewFirmwareHandler() {

                            @Override
                            public void firmwareUpdateAvailable(String sensorId, LBFirmware base, LBFirmware plugin) {
                                firmwareUpdateInfo.available = true;
                                firmwareUpdateInfo.sensorId = sensorId;
                                firmwareUpdateInfo.base = base;
                                firmwareUpdateInfo.plugin = plugin;
                            }

                            @Override
                            public void firmwareIsUpToDate(String sensorId) {
                                firmwareUpdateInfo.available = false;
                            }

                           @Override
                            public void firmwareCheckFailed(String sensorId) {
                                firmwareUpdateInfo.available = false;
                            }
                        });
                    }
                } catch (LKSensorException e) {
                   UILog.error("UI", e.getMessage());
                }
            }

            // available is read right after checkForNewFirmwareAndExecute returns; it is true only
            // if firmwareUpdateAvailable has run by then, and both other handler callbacks leave
            // it false.
            if (firmwareUpdateInfo.available) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LKSensorMgr sensorManager = lumoKitMgr.getSensorMgr();
                            // The sensor manager receives the firmware pair, then the pager moves
                            // to page 2 and the update animation starts even if this call threw.
                            sensorManager.firmwareUpdateAvailable(firmwareUpdateInfo.sensorId, firmwareUpdateInfo.base, firmwareUpdateInfo.plugin);

                        } catch (LKSensorException e) {
                            UILog.error("UI",e.getMessage());
                        }

                        screen = SCREEN.SCREEN_FW_UPDATE;
                        firmwareUpdateFragment.startAnimation();
                        vPager.setCurrentItem(SCREEN.SCREEN_FW_UPDATE.value);
                    }
                });

            } else {
               runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        // STATUS reports whether a sensor object is connected at the moment of
                        // finishing, so it may be false here.
                        intent.putExtra("STATUS", isSensorConnected());
                        setResult(Activity.RESULT_OK, intent);

                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    }
                });
            }
        } else if(fragmentName.equals(FirmwareUpdateFragment.class.getName())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent();
                    i.putExtra("STATUS", true);
                    setResult(Activity.RESULT_OK, i);
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Page 1 goes back to page 0, page 0 finishes with the connection status, and page 2
        // matches neither branch, so Back does nothing during a firmware update.
        int currentScreen = vPager.getCurrentItem();

        if (SCREEN.SCREEN_CONNECT_LIFT.value == currentScreen) {
            screen = SCREEN.SCREEN_CONNECT_LIFT;
            vPager.setCurrentItem(currentScreen - 1);
        } else if(SCREEN.SCREEN_WAKE_UP_LIFT.value == currentScreen) {
            screen = SCREEN.SCREEN_WAKE_UP_LIFT;
            Intent intent = new Intent();
            intent.putExtra("STATUS", isSensorConnected());
            setResult(Activity.RESULT_OK, intent);

            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }

    /**
     * True when the manager and its connected sensor are both non-null; an LKSensorException is
     * logged and gives false.
     */
    private boolean isSensorConnected() {
        try {
            LKSensorMgr mgr = LKLumoKitMgr.getInstance().getSensorMgr();
            if (mgr != null) {
                LKSensor sensor = mgr.getConnectedSensor();

                if (sensor != null) {
                    return true;
                }
            }
        } catch (LKSensorException e) {
           UILog.error("UI",e.getMessage());
        }
        return false;
    }

    /**
     * Returns true only when an adapter exists and either it is enabled or the activity is not
     * active; with Bluetooth off while active it shows an enable dialog and returns false.
     */
    public boolean checkBLE() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            Common.showLongToastOnScreen(getString(R.string.str_Bluetooth_error_msg), DeviceConnectActivity.this);
            return false;
        }else if (!bluetoothAdapter.isEnabled() && isActivityActive){
            final Dialog dialog = CustomAlertDialogBuilder.createDialog(this, getString(R.string.str_Bluetooth_enable_popup_title), getString(R.string.str_Bluetooth_error), getString(R.string.str_EnableButton), getString(R.string.str_Cancel));
            Button dialogButtonCancel = (Button)dialog.findViewById(R.id.dialogButtonCancel);
            dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
            dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeviceConnectActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Asks the adapter to turn on; checkBLE has already returned false, so
                            // this click does not start a scan.
                            bluetoothAdapter.enable();
                        }
                    });
                    dialog.dismiss();
                }
            });

            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * All work is posted to the UI thread, so this can be called from any thread; auto-connect
     * starts whether or not the activity is active.
     */
    public void onDevicePress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityActive) {
                    connectFragment.startConnecting();
                }

                try {
                    LKLumoKitMgr.getInstance().getSensorMgr().startAutoConnectToSensor();
                } catch (LKSensorException e) {
                    Timber.e(e, "cannot start auto connect to sensor");
                }

                // The interval equals the total, so onTick carries no work and only onFinish
                // matters: if neither onConnect nor a disconnect cancels this within 30 seconds,
                // the link error dialog is shown. A timer from an earlier press is cancelled first.
                if (connectingCountDownTimer != null) {
                    connectingCountDownTimer.cancel();
                }
                connectingCountDownTimer = new CountDownTimer(30000, 30000) {
                    @Override
                    public void onTick(long millisUntilFinished) {}

                    @Override
                    public void onFinish() {
                        if (isActivityActive) {
                            // On timeout the connect fragment is told to start connecting again,
                            // and a link error dialog is built whose OK button steps the pager
                            // back a page.
                            connectFragment.startConnecting();
                            final Dialog dialog = CustomAlertDialogBuilder.createDialogWithOneButton(DeviceConnectActivity.this, getString(R.string.str_Uh_Oh), getString(R.string.str_Link_Error), getString(R.string.str_OkButton));
                            Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
                            dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DeviceConnectActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // From the connect page this goes from index 1 to 0,
                                            // back to the wake-up step.
                                            vPager.setCurrentItem(vPager.getCurrentItem() - 1);
                                        }
                                    });

                                    dialog.dismiss();
                                }
                            });


                            // isActivityActive is checked again before showing the dialog, as it
                            // is volatile and can be read again at that point.
                            if (isActivityActive) {
                                dialog.show();
                            }
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Offers to take over a sensor owned by another user; nothing is shown if the activity is
     * inactive when the runnable runs.
     */
    public void onOwnerMismatch() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityActive) {
                    final Dialog dialog = CustomAlertDialogBuilder.createDialog(DeviceConnectActivity.this, getString(R.string.str_Existing_Owner), getString(R.string.str_Sensor_reown_question), getString(R.string.str_Yes), getString(R.string.str_Cancel));
                    Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
                    dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Declining leaves the sensor unowned and returns one page so the user
                            // can link again.
                            sensorState = SENSOR_STATE.LINK_AGAIN;
                            pageLinkState = PAGELINK_STATE.INIT;

                            DeviceConnectActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    vPager.setCurrentItem(vPager.getCurrentItem() - 1);
                                }
                            });

                            dialog.dismiss();
                        }
                    });

                    Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
                    dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DeviceConnectActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LKSensorMgr manager = null;
                                    try {
                                        manager = LKLumoKitMgr.getInstance().getSensorMgr();
                                        // Failure is only logged; the state still becomes REOWNING
                                        // and the 60-second timer decides the outcome.
                                        manager.takeOwnershipOfSensorOwnedByAnotherUser();
                                    } catch (LKSensorException e) {
                                        UILog.error("UI",e.getMessage());
                                    }

                                    sensorState = SENSOR_STATE.REOWNING;
                                    // The "sensor" preferences are cleared before the reset, so no
                                    // data for the previous owner's sensor is kept.
                                    removeSensorData();
                                    resettingDialog = CustomAlertDialogBuilder.createDialogWithProgressBar(DeviceConnectActivity.this, getString(R.string.str_Resetting_Sensor));
                                    resettingProgress = (ProgressBar) resettingDialog.findViewById(R.id.progressBar);
                                    resettingDialog.show();
                                    // The timer is not kept in a field, so nothing cancels it;
                                    // onFinish relies on the sensorState check to tell whether
                                    // the reset already succeeded.
                                    new CountDownTimer(60000, 1000) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            // Seconds elapsed, e.g. 45000 ms left gives (60000 -
                                            // 45000) / 1000 = 15.
                                            int progress = (60000 - (int) millisUntilFinished) / 1000;
                                            resettingProgress.setProgress(progress);
                                        }

                                        @Override
                                        public void onFinish() {
                                            if (null != resettingDialog) {
                                                resettingDialog.dismiss();
                                            }
                                            // onSensorOwn moves the state to OWNED, so still being
                                            // REOWNING after 60 seconds means ownership never
                                            // arrived and the reset is reported as failed.
                                            if (sensorState == SENSOR_STATE.REOWNING) {
                                                sensorState = SENSOR_STATE.LINK_AGAIN;
                                                pageLinkState = PAGELINK_STATE.INIT;
                                                if (isActivityActive) {
                                                    connectFragment.startConnecting();
                                                }
                                                if (isActivityActive) {
                                                    final Dialog dialog = CustomAlertDialogBuilder.createDialogWithOneButton(DeviceConnectActivity.this, getString(R.string.str_Uh_Oh), getString(R.string.str_Reset_Error), getString(R.string.str_OkButton));
                                                    Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
                                                    dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            dialog.dismiss();
                                                        }
                                                    });

                                                    dialog.show();
                                                }
                                            }
                                        }
                                    }.start();
                                }
                            });

                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                }

            }
        });
    }

    /**
     * Stores the connected sensor's device UUID under the LAST_SEEN_SENSOR_MAC_ADDR key, then
     * marks the sensor OWNED on the UI thread, closes any reset dialog and tells the connect
     * fragment it is linked.
     */
    public void onSensorOwn() {
        try {
            Common.saveStringToSharedPreferences(getApplicationContext(), "LAST_SEEN_SENSOR_MAC_ADDR",
                    LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor().getDevice().getUUID());
        } catch (LKSensorException e) {
            UILog.error("UI",e.getMessage());
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sensorState = SENSOR_STATE.OWNED;
                if (resettingDialog != null) {
                    resettingDialog.dismiss();
                }
                if (shouldWaitAutoReconnect) {
                    shouldWaitAutoReconnect = false;
                }
                else {
                    pageLinkState = PAGELINK_STATE.OWNED;
                    if (isActivityActive) {
                        connectFragment.linked();
                    }
                }
            }
        });
    }

    /**
     * Cancelling stops the 30-second link error from firing after a good connect; the activity
     * finishes here only when the connect follows a firmware update disconnect.
     */
    public void onConnect() {
        if (connectingCountDownTimer != null) {
            connectingCountDownTimer.cancel();
        }

        if (autoReconnectPostFwUpdate) {
            autoReconnectPostFwUpdate = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    firmwareUpdateFragment.getVideoView().setVisibility(View.INVISIBLE);
                    Intent i = new Intent();
                    i.putExtra("STATUS", true);
                    setResult(Activity.RESULT_OK, i);
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }
            });
        }
    }

    /**
     * Chooses the firmware path when the disconnect came from a finished update, in which case a
     * reconnect is expected.
     */
    public void onDisconnect(boolean didFinishUpdatingFw) {

            if (didFinishUpdatingFw) {
                onDisconnectUpdatingFw();
            }
            else {
                onDisconnectNotUpdatingFw();
            }


    }

    /**
     * Returns to the wake-up page whether or not the activity is active, and cancels the connect
     * timeout so its error dialog cannot appear afterwards.
     */
    private void onDisconnectNotUpdatingFw() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectingCountDownTimer != null) {
                    connectingCountDownTimer.cancel();
                }
                sensorState = SENSOR_STATE.DISCONNECTED;

                    vPager.setCurrentItem(SCREEN.SCREEN_WAKE_UP_LIFT.value);

            }
        });
    }

    /**
     * Marks that the next onConnect ends the flow, then schedules onDisconnectNotUpdatingFw to run
     * after 30 seconds; the returned future is not kept, so the task runs whether or not onConnect
     * has come first.
     */
    private void onDisconnectUpdatingFw() {
        try {

            // If getSensorMgr throws, the exception is logged and neither the flag nor the task is
            // set.
            if (lumoKitMgr.getSensorMgr() != null) {
                autoReconnectPostFwUpdate = true;
                // fall back to the disconnected handling after 30 seconds
                reconnectExecutor.schedule(new LKRunnableWithErrorLogging() {
                    @Override
                    public void runAndLogErrors() {
                            onDisconnectNotUpdatingFw();
                    }
                }, 30, TimeUnit.SECONDS);
            }
        } catch (LKSensorException e) {
            UILog.error("UI",e.getMessage());
        }
    }

    /**
     * Filled by the firmware check handler in onFragmentInteraction; available stays false unless
     * the update callback runs.
     */
    class FirmwareUpdateInfo {
        String sensorId;
        LBFirmware base;
        LBFirmware plugin;
        boolean available;
    }


    /**
     * Completes the arc progress on the firmware page; it does nothing if that fragment was never
     * created.
     */
    public void completeFWUpdateArcProgress() {
        if (firmwareUpdateFragment != null) {
            firmwareUpdateFragment.finishArcProgress();
        }
    }


    /**
     * Removes every entry from the private "sensor" preferences file; apply writes asynchronously.
     */
    private void removeSensorData() {
        SharedPreferences sharedPreferences = getSharedPreferences("sensor", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }

    /**
     * value is the pager index of each step and must stay equal to its position in fragmentList.
     */
    public enum SCREEN {
        SCREEN_WAKE_UP_LIFT(0),
        SCREEN_CONNECT_LIFT(1),
        SCREEN_FW_UPDATE(2);

        public int value;

        SCREEN(int value) {
            this.value = value;
        }
    }

    /**
     * Returns the fragments built in initializeView rather than creating new ones, so the
     * activity's fields and the pages stay the same objects.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragmentList;

        public ScreenSlidePagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm);
            this.fragmentList = fragmentList;
        }

        @Override
        public Fragment getItem(int pos) {
            return fragmentList.get(pos);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

    /**
     * Shown only before any Bluetooth reset has completed and only while the adapter exists and is
     * enabled; with Bluetooth off this does nothing.
     */
    public void toggleBluetoothPopup() {
        if (!isBLEReset) {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (null != bluetoothAdapter && bluetoothAdapter.isEnabled()) {
                DeviceConnectActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any reset progress dialog is closed so it does not sit under the
                        // Bluetooth prompt.
                        if (null != resettingDialog) {
                            resettingDialog.dismiss();
                        }

                        if (isActivityActive) {
                            toggleBluetoothDialog = CustomAlertDialogBuilder.createDialog(DeviceConnectActivity.this, getString(R.string.str_Toggle_ble_request), getString(R.string.str_Toggle_ble_message), getString(R.string.str_Reset_Bluetooth), getString(android.R.string.cancel));
                            Button dialogButtonCancel = (Button) toggleBluetoothDialog.findViewById(R.id.dialogButtonCancel);
                            dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    toggleBluetoothDialog.dismiss();
                                }
                            });

                            Button dialogButtonOK = (Button) toggleBluetoothDialog.findViewById(R.id.dialogButtonOK);
                            dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    DeviceConnectActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            // The wait dialog has no buttons; only onBluetoothOn
                                            // dismisses it, after BTReceiver has turned the
                                            // adapter back on.
                                            showResettingAlertDialog();
                                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                            if (bluetoothAdapter != null) {
                                                bluetoothAdapter.disable();
                                            }

                                        }
                                    });

                                    toggleBluetoothDialog.dismiss();
                                }

                            });
                            toggleBluetoothDialog.show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Kept in waitDialog so the receiver can dismiss it when Bluetooth returns.
     */
    private void showResettingAlertDialog() {
        waitDialog = CustomAlertDialogBuilder.createDialogWithNoButtons(DeviceConnectActivity.this, getString(R.string.str_Toggle_ble_request), getString(R.string.str_Toggle_ble_wait));
        waitDialog.show();
    }

    /**
     * Registered for ACTION_STATE_CHANGED in init and overrides the off and on callbacks of
     * BTStateChangeBroadcastReceiver.
     */
    private class BTReceiver extends BTStateChangeBroadcastReceiver {

        @Override
        public void onBluetoothOff() {
            // Every off event while registered turns the adapter back on, whoever switched it off;
            // this completes the reset that the toggle dialog started.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                bluetoothAdapter.enable();
            }
        }

        @Override
        public void onBluetoothOn() {
            // From here on, toggleBluetoothPopup shows nothing more for this instance.
            isBLEReset = true;
            // The dialog fields are never set back to null, so each non-null one moves the pager
            // back a page: if both exist, page 1 goes to 0 and then stays at 0, as ViewPager
            // clamps negative indices.
            if (null != toggleBluetoothDialog) {
                toggleBluetoothDialog.dismiss();
                vPager.setCurrentItem(vPager.getCurrentItem() - 1);
            }

            if (null != waitDialog) {
                waitDialog.dismiss();
                vPager.setCurrentItem(vPager.getCurrentItem() - 1);
            }
        }

    }
}
