package com.zenvarix.lumolift.common;

import android.os.Handler;
import android.os.Looper;

import com.zenvarix.devicelibrary.LBDeviceProperties;
import com.zenvarix.devicelibrary.LBFirmware;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKSensor;
import com.zenvarix.lumokit.core.LKSensorException;
import com.zenvarix.lumokit.core.LKSensorManagerDelegate;
import com.zenvarix.lumokit.core.LKSensorMgr;
import com.zenvarix.lumolift.screen.home.LiftActivity;
import com.zenvarix.lumolift.screen.onboarding.OnboardingActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.DeviceConnectActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.DeviceDetailsActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.HowToSetTPActivity;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * The one LKSensorMgr delegate of the app. Each screen that handles sensor events registers
 * itself through its setter and names itself in which_activity; every callback is handed, on the
 * main thread, to the screen which_activity names, in the form that screen takes. The screens are
 * held weakly, so a finished screen is not kept alive.
 *
 * Transferred firmware is committed here: at once during onboarding and pairing, and on the home
 * screen once the user accepts its update dialog (commitFirmwareUpdate). A base firmware commit
 * restarts the sensor; the disconnect that follows is reported to the onboarding screens as a
 * firmware-update disconnect, and the reconnect after it ends the home screen's update dialog.
 */
public class SensorMgrDelegate implements LKSensorManagerDelegate {

    /**
     * Names the screen that gets the callbacks. HOWTOSETTP receives only onCalibration. Only
     * ONBOARDING and DEVICECONNECT get owner mismatch, press and transfer complete.
     */
    public enum WHICH_ACTIVITY {
        ONBOARDING,
        LIFT,
        DEVICECONNECT,
        DEVICEDETAILS,
        HOWTOSETTP
    }

    public enum SENSOR_STATE {
        CONNECTED,
        DISCONNECTED,
        /** The user removed the sensor (DeviceDetailsActivity); kept until a sensor connects. */
        USER_UNLINK
    }

    private static SensorMgrDelegate instance;

    /** The screen that gets the callbacks; each screen sets it when it comes to the front. */
    public volatile WHICH_ACTIVITY which_activity;

    /**
     * Volatile like the flags below: the SDK callbacks may run off the main thread (see
     * onMainThread), while the screens read these on the main thread.
     */
    private volatile SENSOR_STATE sensorState = SENSOR_STATE.DISCONNECTED;

    /** Fraction, 0 to 1, of the firmware transfer in progress. */
    private volatile double fwUpdateProgress = 0;

    /** A base firmware commit was issued; the sensor is expected to disconnect and restart. */
    private volatile boolean fwRestartPending = false;
    /** The sensor dropped for its firmware restart; the next connect completes the update. */
    private volatile boolean fwReconnectPending = false;

    /** The firmware last transferred, committed by commitFirmwareUpdate. */
    private volatile LBFirmware transferredBase, transferredPlugin;

    /**
     * Start as empty references, so get() returns null rather than failing before a screen
     * registers.
     */
    private WeakReference<OnboardingActivity> onboardingActivity = new WeakReference<>(null);
    private WeakReference<LiftActivity> liftActivity = new WeakReference<>(null);
    private WeakReference<DeviceConnectActivity> deviceConnectActivity = new WeakReference<>(null);
    private WeakReference<DeviceDetailsActivity> deviceDetailsActivity = new WeakReference<>(null);
    private WeakReference<HowToSetTPActivity> howToSetTPActivity = new WeakReference<>(null);

    private SensorMgrDelegate() {
    }

    /**
     * Lazily created under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized SensorMgrDelegate getInstance() {
        if (instance == null) {
            instance = new SensorMgrDelegate();
        }
        return instance;
    }

    public void setOnboarding(OnboardingActivity activity) {
        // Replaces the previous screen; passing null clears it.
        onboardingActivity = new WeakReference<>(activity);
    }

    public void setLiftActivity(LiftActivity activity) {
        liftActivity = new WeakReference<>(activity);
    }

    public void setDeviceConnectActivity(DeviceConnectActivity activity) {
        deviceConnectActivity = new WeakReference<>(activity);
    }

    public void setDeviceDetailsActivity(DeviceDetailsActivity activity) {
        deviceDetailsActivity = new WeakReference<>(activity);
    }

    public void setHowToSetTPActivity(HowToSetTPActivity activity) {
        howToSetTPActivity = new WeakReference<>(activity);
    }

    public SENSOR_STATE getSensorState() {
        return sensorState;
    }

    /**
     * Set by the screens, for instance to USER_UNLINK, which onDisconnect then keeps.
     */
    public void setSensorState(SENSOR_STATE state) {
        sensorState = state;
    }

    public double getFwUpdateProgress() {
        return fwUpdateProgress;
    }

    /***************************************************************/
    /*                LKSensorManagerDelegate                      */
    /***************************************************************/

    @Override
    public void onConnect(LKSensor sensor) {
        Timber.d("onConnect -> %s", which_activity);
        // Set before dispatch: the screens check it from their own handlers.
        sensorState = SENSOR_STATE.CONNECTED;
        // Read and cleared before posting, so only the first connect after a firmware restart
        // reports success.
        final boolean reconnectAfterFwUpdate = fwReconnectPending;
        fwReconnectPending = false;

        onMainThread(new Runnable() {
            @Override
            public void run() {
                // Read once, when the runnable runs rather than when the SDK called, so the branch
                // and the call use the same screen.
                WHICH_ACTIVITY target = which_activity;
                if (target == WHICH_ACTIVITY.ONBOARDING) {
                    OnboardingActivity activity = onboardingActivity.get();
                    // A collected or never registered screen simply misses the event.
                    if (activity != null) activity.onConnect();
                } else if (target == WHICH_ACTIVITY.DEVICECONNECT) {
                    DeviceConnectActivity activity = deviceConnectActivity.get();
                    if (activity != null) activity.onConnect();
                } else if (target == WHICH_ACTIVITY.LIFT) {
                    LiftActivity activity = liftActivity.get();
                    if (activity != null) activity.onConnect();
                } else if (target == WHICH_ACTIVITY.DEVICEDETAILS) {
                    DeviceDetailsActivity activity = deviceDetailsActivity.get();
                    if (activity != null) activity.onConnect();
                }

                // The sensor is back after its firmware restart: the home screen's update dialog
                // (if it shows one) can report success, whichever screen is in front.
                if (reconnectAfterFwUpdate) {
                    LiftActivity lift = liftActivity.get();
                    if (lift != null) lift.setFwUpdateDialogSuccess();
                }
            }
        });
    }

    @Override
    public void onSensorOwn(LKSensor sensor) {
        Timber.d("onSensorOwn -> %s", which_activity);
        onMainThread(new Runnable() {
            @Override
            public void run() {
                WHICH_ACTIVITY target = which_activity;
                if (target == WHICH_ACTIVITY.ONBOARDING) {
                    OnboardingActivity activity = onboardingActivity.get();
                    if (activity != null) activity.onSensorOwn();
                } else if (target == WHICH_ACTIVITY.DEVICECONNECT) {
                    DeviceConnectActivity activity = deviceConnectActivity.get();
                    if (activity != null) activity.onSensorOwn();
                } else if (target == WHICH_ACTIVITY.LIFT) {
                    LiftActivity activity = liftActivity.get();
                    if (activity != null) activity.onSensorOwn();
                } else if (target == WHICH_ACTIVITY.DEVICEDETAILS) {
                    DeviceDetailsActivity activity = deviceDetailsActivity.get();
                    if (activity != null) activity.onSensorOwn();
                }
            }
        });
    }

    @Override
    public void onDisconnect(LKSensor sensor, final DisconnectReasonCode reasonCode) {
        Timber.d("onDisconnect %s -> %s", reasonCode, which_activity);
        // A user unlink stays recorded as such; any other drop is a plain disconnect.
        if (sensorState != SENSOR_STATE.USER_UNLINK) {
            sensorState = SENSOR_STATE.DISCONNECTED;
        }
        // The first disconnect after a base firmware commit is the sensor restarting.
        final boolean updatingFw = fwRestartPending;
        if (updatingFw) {
            fwRestartPending = false;
            // The flag moves from restart to reconnect: onFirmwareCommitComplete stays silent and
            // the next onConnect reports success.
            fwReconnectPending = true;
        }

        onMainThread(new Runnable() {
            @Override
            public void run() {
                WHICH_ACTIVITY target = which_activity;
                if (target == WHICH_ACTIVITY.ONBOARDING) {
                    OnboardingActivity activity = onboardingActivity.get();
                    // The onboarding screens get whether this is the firmware restart; the others
                    // get the SDK's reason code.
                    if (activity != null) activity.onDisconnect(updatingFw);
                } else if (target == WHICH_ACTIVITY.DEVICECONNECT) {
                    DeviceConnectActivity activity = deviceConnectActivity.get();
                    if (activity != null) activity.onDisconnect(updatingFw);
                } else if (target == WHICH_ACTIVITY.LIFT) {
                    LiftActivity activity = liftActivity.get();
                    if (activity != null) activity.onDisconnect(reasonCode);
                } else if (target == WHICH_ACTIVITY.DEVICEDETAILS) {
                    DeviceDetailsActivity activity = deviceDetailsActivity.get();
                    if (activity != null) activity.onDisconnect(reasonCode);
                }
            }
        });
    }

    @Override
    public void onOwnerMismatch(String owner) {
        Timber.d("onOwnerMismatch -> %s", which_activity);
        // Only the onboarding and pairing screens handle an owner mismatch; elsewhere it is only
        // logged.
        onMainThread(new Runnable() {
            @Override
            public void run() {
                WHICH_ACTIVITY target = which_activity;
                if (target == WHICH_ACTIVITY.ONBOARDING) {
                    OnboardingActivity activity = onboardingActivity.get();
                    if (activity != null) activity.onOwnerMismatch();
                } else if (target == WHICH_ACTIVITY.DEVICECONNECT) {
                    DeviceConnectActivity activity = deviceConnectActivity.get();
                    if (activity != null) activity.onOwnerMismatch();
                }
            }
        });
    }

    /**
     * The sensor may be null here.
     */
    @Override
    public void onDevicePress(LKSensor sensor) {
        Timber.d("onDevicePress -> %s", which_activity);
        onMainThread(new Runnable() {
            @Override
            public void run() {
                WHICH_ACTIVITY target = which_activity;
                if (target == WHICH_ACTIVITY.ONBOARDING) {
                    OnboardingActivity activity = onboardingActivity.get();
                    if (activity != null) activity.onDevicePress();
                } else if (target == WHICH_ACTIVITY.DEVICECONNECT) {
                    DeviceConnectActivity activity = deviceConnectActivity.get();
                    if (activity != null) activity.onDevicePress();
                }
            }
        });
    }

    @Override
    public void onFirmwareTransferComplete(LKSensor sensor) {
        Timber.d("onFirmwareTransferComplete -> %s", which_activity);
        onMainThread(new Runnable() {
            @Override
            public void run() {
                WHICH_ACTIVITY target = which_activity;
                if (target == WHICH_ACTIVITY.ONBOARDING) {
                    OnboardingActivity activity = onboardingActivity.get();
                    if (activity != null) activity.completeFWUpdateArcProgress();
                } else if (target == WHICH_ACTIVITY.DEVICECONNECT) {
                    DeviceConnectActivity activity = deviceConnectActivity.get();
                    if (activity != null) activity.completeFWUpdateArcProgress();
                }
            }
        });
    }

    /**
     * Kept for getFwUpdateProgress, which the firmware update page polls.
     */
    @Override
    public void onFirmwareUpdateProgress(double progress) {
        // Only stored; nothing is posted to the screens.
        fwUpdateProgress = progress;
    }

    /**
     * The home screen asks the user first (its update dialog commits on OK); any other screen has
     * the transferred firmware committed at once.
     */
    @Override
    public void onFirmwareTransferSuccess(final LKSensor sensor, final LBFirmware baseFirmware, final LBFirmware pluginFirmware) {
        Timber.d("onFirmwareTransferSuccess -> %s", which_activity);
        // Kept before posting, so commitFirmwareUpdate commits this pair when called later from
        // the home screen's dialog; a newer transfer replaces it.
        transferredBase = baseFirmware;
        transferredPlugin = pluginFirmware;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                LiftActivity lift = liftActivity.get();
                // If the home screen is the target but has been collected, the firmware is
                // committed at once.
                if (which_activity == WHICH_ACTIVITY.LIFT && lift != null) {
                    lift.askForFwUpdatePermission();
                } else {
                    commitFirmwareUpdate();
                }
            }
        });
    }

    /**
     * Commits the firmware last transferred to the connected sensor, if it still holds it
     * uncommitted.
     */
    public void commitFirmwareUpdate() {
        LKSensorMgr sensorMgr;
        try {
            sensorMgr = LKLumoKitMgr.getInstance().getSensorMgr();
        } catch (LKSensorException e) {
            UILog.error("UI", "can't commit firmware, no sensor manager", e);
            return;
        }

        // The SDK commits only to the sensor that is still connected.
        LKSensor sensor = sensorMgr.getConnectedSensor();
        // Without NEW_FIRMWARE_TRANSFERRED there is nothing to commit, and the restart flags stay
        // untouched.
        if (sensor == null || sensor.getFirmwareStatus() != LKSensor.LKSensorFirmwareStatus.NEW_FIRMWARE_TRANSFERRED) {
            UILog.error("UI", "can't commit firmware, no connected sensor holds it");
            return;
        }

        // Only a base firmware commit makes the sensor disconnect and restart.
        fwRestartPending = (transferredBase != null);
        // A reconnect flag left over from an earlier update must not end this one early.
        fwReconnectPending = false;
        Timber.d("Committing firmware update (base %s, plugin %s)",
                transferredBase != null ? transferredBase.getRevision() : "-",
                transferredPlugin != null ? transferredPlugin.getRevision() : "-");
        // The flags are set before this call, so a disconnect that arrives at once is taken as the
        // restart.
        sensorMgr.commitFirmwareUpdate(sensor, transferredBase, transferredPlugin);
    }

    /**
     * A plugin-only commit leaves the sensor connected, so its completion ends the update; after
     * a base commit the reconnect does that instead.
     */
    @Override
    public void onFirmwareCommitComplete(LKSensor sensor) {
        Timber.d("onFirmwareCommitComplete");
        // Either flag means a base commit is in flight; reporting here would end the dialog before
        // the sensor is back.
        if (fwRestartPending || fwReconnectPending) {
            return;
        }

        onMainThread(new Runnable() {
            @Override
            public void run() {
                LiftActivity lift = liftActivity.get();
                // Sent to the home screen whichever screen is in front.
                if (lift != null) lift.setFwUpdateDialogSuccess();
            }
        });
    }

    @Override
    public void onCalibration(LKSensor sensor) {
        Timber.d("onCalibration -> %s", which_activity);
        onMainThread(new Runnable() {
            @Override
            public void run() {
                WHICH_ACTIVITY target = which_activity;
                if (target == WHICH_ACTIVITY.ONBOARDING) {
                    OnboardingActivity activity = onboardingActivity.get();
                    if (activity != null) activity.onCalibration();
                } else if (target == WHICH_ACTIVITY.HOWTOSETTP) {
                    HowToSetTPActivity activity = howToSetTPActivity.get();
                    if (activity != null) activity.onCalibration();
                }
            }
        });
    }

    @Override
    public void handleUnprocessedJson(LBDeviceProperties.DeviceJson payload) {
        // Messages the SDK did not handle are only logged.
        Timber.d("unprocessed sensor message: %s", payload);
    }

    /**
     * Runs at once on the main thread, otherwise posts there: the screens touch views and build
     * dialogs in these callbacks.
     */
    private static void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
