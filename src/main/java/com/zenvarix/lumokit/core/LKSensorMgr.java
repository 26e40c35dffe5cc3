/*
 * Manages one Bluetooth sensor for the logged-in user. It covers discovering a sensor to own,
 * auto-connecting to an owned sensor, forwarding device events to a delegate and broadcasts, and
 * running firmware update check, transfer and commit. loadUserDetails must succeed first:
 * discovery refuses to start and auto-connect throws without user details. Discovery saves the
 * chosen device UUID as the user's sensor MAC address, and auto-connect opens that device and
 * wraps it in an LKSensor. When the device reports OPEN, an ownership task on the device executor
 * decides whether the sensor becomes OWNED. Firmware checks run on a private single-thread
 * executor, and their results are posted back before transfer and commit tasks are queued on the
 * device executor.
 */
package com.zenvarix.lumokit.core;

import android.content.Context;
import android.os.Handler;

import com.zenvarix.devicelibrary.LBDevice;
import com.zenvarix.devicelibrary.LBDeviceMonitor;
import com.zenvarix.devicelibrary.LBDeviceMonitorObserver;
import com.zenvarix.devicelibrary.LBDeviceObserver;
import com.zenvarix.devicelibrary.LBDeviceProfile;
import com.zenvarix.devicelibrary.LBDeviceProperties;
import com.zenvarix.devicelibrary.LBExecutor;
import com.zenvarix.devicelibrary.LBFirmware;
import com.zenvarix.devicelibrary.LBFirmwareUpdateCommitTask;
import com.zenvarix.devicelibrary.LBFirmwareUpdateTransferTask;
import com.zenvarix.devicelibrary.LBUtil;
import com.zenvarix.lumokit.cloud.LKCloudMgr;
import com.zenvarix.lumokit.notifications.LKBroadcastEvent;
import com.zenvarix.lumokit.notifications.LKNotificationMgr;
import com.zenvarix.lumokit.util.LKRunnableWithErrorLogging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * One instance registers itself as the monitor observer, the device observer, the transfer
 * observer and the cloud firmware handler, so all these callbacks share the fields below.
 */
public class LKSensorMgr implements LBDeviceMonitorObserver, LBDeviceObserver, LBFirmwareUpdateTransferTask.Observer,
        LKCloudMgr.LKNewFirmwareHandler {
	
	/**
	 * Created lazily by getInstance; once set, later getInstance arguments are ignored.
	 */
	private static LKSensorMgr s_instance = null;

    /**
     * If the constructor throws LKSensorException, s_instance stays null, so a later call tries
     * again to build the monitor.
     */
    public static LKSensorMgr getInstance(Context context, LKCommonConstants.ApplicationId appId,
            LKCommonConstants.LKPlatform platform) throws LKSensorException {
        if (s_instance == null) {
            s_instance = new LKSensorMgr(context, appId, platform);
        }
        return s_instance;
    }
	
	/**
	 * Discovering lasts from startDiscoveryOfSensorToOwn until devicePressed picks a device.
	 * AutoConnecting is set by startAutoConnectToSensor. In this class only disownSensor and
	 * bluetoothTurnedOff set Idle again, and startAutoConnectToSensor requires Idle.
	 */
	public static enum State {
		
		Idle,
		Discovering,
		AutoConnecting,
		
	}

    private final Context  context;
    private final LKCommonConstants.ApplicationId  applicationId;
    private final LKCommonConstants.LKPlatform platform;
    private final LKNotificationMgr notificationMgr;
    /**
     * Runs cloud firmware checks off the calling thread, one at a time.
     */
    private final ThreadPoolExecutor fwDownloadExecutor;
	private final LBDeviceMonitor deviceMonitor;

    /**
     * Null until loadUserDetails succeeds. A non-null sensor MAC address inside it means the user
     * owns a sensor, which chooses between the discovery path and the auto-connect path.
     */
    private LKLumoKitMgr.LKLoggedInUserDetails userDetails;
    private LKSensorManagerDelegate delegate;

	private Handler timerHandler;
	private Runnable discoveryTimerRunnable;
	/**
	 * Discovery timeout in seconds; startDiscoveryTimer converts it to milliseconds.
	 */
	private double discoveryTimeout;
	/**
	 * Set by startAutoConnectToSensor and cleared by disownSensor; getDevice, getConnectedSensor
	 * and the firmware gates all derive from it.
	 */
	private LKSensor sensor;
    private State state;
	/**
	 * Devices seen during the current discovery, cleared when discovery starts and read when the
	 * timer expires.
	 */
	private Set<LBDevice> discoveryDevices;
	/**
	 * True only while a discovery timeout is pending. Once it is false, discoveredDevice treats
	 * the next reported device as pressed.
	 */
	private boolean discoveryTimerRunning;

	public LKSensorMgr(Context context, LKCommonConstants.ApplicationId appId, LKCommonConstants.LKPlatform platform) throws LKSensorException {
        this.context = context;
        this.applicationId = appId;
        this.platform = platform;
        this.notificationMgr = LKNotificationMgr.getInstance(this.context);
        // One core thread, one maximum thread and a fair bounded queue of 10, so checks run
        // strictly one after another in submission order.
        this.fwDownloadExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(10, true));
        // When one check is running and 10 are waiting, the oldest waiting check is dropped and
        // the new one is retried; the override only adds a log line.
        this.fwDownloadExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                super.rejectedExecution(r, e);
                Timber.d("fw download queue is full so discarding oldest msg");
            }
        });

		try {
			deviceMonitor = new LBDeviceMonitor(context);
			deviceMonitor.addObserver(this);
			// Restricts scanning to devices advertising this primary service UUID.
			deviceMonitor.setPrimaryServiceUUIDs(Collections.singleton(LBDeviceProfile.customUUID(257)));
		}
		catch (LBDeviceMonitor.BluetoothException bluetoothException) {
			throw new LKSensorException("couldn't instantiate device monitor", bluetoothException);
		}
		
		// A Handler built without a Looper argument binds to the constructing thread's Looper, so
		// the discovery timeout runs on that thread.
		timerHandler = new Handler();
		discoveryTimerRunnable = new Runnable() {
			@Override
			public void run() {
				discoveryTimedOut();
			}
		};
		discoveryTimeout = 10.0;
		
		discoveryDevices = new HashSet<LBDevice>();
		
		state = State.Idle;

	}
	
	public void setSensorManagerDelegate(LKSensorManagerDelegate delegate) {
        this.delegate = delegate;
	}

    public LKLumoKitMgr.LKLoggedInUserDetails getUserDetails() {
        return this.userDetails;
    }

	/**
	 * Returns false and keeps any earlier userDetails when nothing is stored. A stored record
	 * missing its email, password or login response throws instead of being accepted, so a loaded
	 * record always has all three.
	 */
	public Boolean  loadUserDetails() {
		Timber.d("loadUserDetails");
		LKLumoKitMgr lumoKitMgr = LKLumoKitMgr.getInstance();
		LKLumoKitMgr.LKLoggedInUserDetails userDetails = lumoKitMgr.fetchLoggedInUser();
		Boolean  result;
		if (null == userDetails) {
			Timber.d("loadUserDetails: none found");
			result = false;
		}
		else {
			if (userDetails.getEmail() == null)
				throw new RuntimeException("loadUserDetails: email not present");
			if (userDetails.getPassword() == null)
				throw new RuntimeException("loadUserDetails: password not present");
			if (userDetails.getLoginResponse() == null)
				throw new RuntimeException("loadUserDetails: login response not present");
            this.userDetails = userDetails;
			result = true;
		}
		return result;
	}
	
    /**
     * Rebuilds the record with the same login response, email and password and the given MAC
     * address, then persists it; passing null records that no sensor is owned. this.userDetails
     * must be non-null. disownSensor checks this, and devicePressed only acts in Discovering,
     * which startDiscoveryOfSensorToOwn enters only with user details.
     */
    private void saveUserDetails(String ownedSensorMacAddr) {
        this.userDetails = new LKLumoKitMgr.LKLoggedInUserDetails(this.userDetails.getLoginResponse(), this.userDetails.getEmail(),
                this.userDetails.getPassword(), ownedSensorMacAddr);
        LKLumoKitMgr mgr = LKLumoKitMgr.getInstance();
        mgr.storeLoggedInUser(this.userDetails);
	}

    /**
     * Does nothing when there is no sensor. The sensor field is left in place; callers decide
     * whether to drop it.
     */
    void closeDevice() {
        LBDevice device = getDevice();
        if (null != device) {
            Timber.d("disconnectConnectedSensor: Invoking deviceMonitor disconnect");
            device.removeObserver(this);
            device.close();
        }
    }

	/**
	 * A no-op unless the user owns a sensor. Steps: stop scanning, close the device, drop the
	 * sensor, persist a null MAC address, then go Idle. After this, startDiscoveryOfSensorToOwn is
	 * accepted again.
	 */
	public void	disownSensor() {
		Timber.d("disownSensor");
		if (null == this.userDetails || null == this.userDetails.getSensorMacAddr())
			return;
        stopDiscoveryOfSensorToOwn();
        closeDevice();
        this.sensor = null;
        saveUserDetails(null);
		this.state = State.Idle;
	}
    
    public State getState() {
    	return this.state;
    }
        
    public boolean isBluetoothOn() {
		return deviceMonitor.isBluetoothOn();
    }
        
	/**
	 * Unlike disownSensor, this keeps the stored MAC address and sensor object, and it sets Idle
	 * so bluetoothTurnedOn can pass startAutoConnectToSensor's state check.
	 */
	@Override
	public void bluetoothTurnedOff() {
		Timber.d("bluetoothTurnedOff");
		if (null == this.userDetails || null == this.userDetails.getSensorMacAddr())
			return;
        stopDiscoveryOfSensorToOwn();
        closeDevice();
        this.state = State.Idle;
	}
		
	@Override
	public void bluetoothTurnedOn() {
		Timber.d("bluetoothTurnedOn");
		if (null == this.userDetails || null == this.userDetails.getSensorMacAddr())
			return;
        startAutoConnectToSensor();
	}

    /**
     * Returns true only with user details loaded and no sensor owned. The set is cleared and the
     * timer restarted for every new discovery, so earlier results don't count.
     */
    public boolean startDiscoveryOfSensorToOwn() {
        Timber.d("startDiscoveryOfSensorToOwn");
        boolean    result = false;
        if (null == this.userDetails) {
            Timber.d("startDiscoveryOfSensorToOwn: no user details");
        } else if (this.userDetails.getSensorMacAddr() != null) {
            Timber.d("startDiscoveryOfSensorToOwn: user already owns a sensor");
        } else {
            this.deviceMonitor.startScanning();
            this.state = State.Discovering;
            this.discoveryDevices.clear();
            startDiscoveryTimer();
            result = true;
        }
        return result;
    }

	@Override
	public void discoveredDevice(LBDevice device) {
		Timber.d("discoveredDevice %s", device.getUUID());
		discoveryDevices.add(device);
		if (false == this.discoveryTimerRunning) {
			Timber.d("discovery timer expired, first device seen, simulating button press to own device");
			devicePressed(device);
		}
	}

	@Override
	public void devicePressed(LBDevice device) {
		Timber.d("devicePressed %s", device.getUUID());
		if (this.state == State.Discovering) {
            stopDiscoveryTimer();
            this.deviceMonitor.stopScanning();
            saveUserDetails(device.getUUID());
            this.state = State.Idle;
            if (null != delegate) {
                try {
                    delegate.onDevicePress(this.sensor);
                } catch(Exception exception) {
                    Timber.e(exception, "delegate onDevicePress exception");
                }
            }
		}
	}

    /**
     * Also called when nothing is pending; removeCallbacks then has nothing to remove.
     */
    void stopDiscoveryTimer() {
        this.discoveryTimerRunning = false;
        this.timerHandler.removeCallbacks(discoveryTimerRunnable);
    }

    /**
     * Stopping first keeps a single pending timeout. With the default 10.0 seconds, the delay is
     * (long)(10.0*1000.0) = 10000 ms.
     */
    void startDiscoveryTimer() {
        stopDiscoveryTimer();
        Timber.d("Started Discovery Timer %f", this.discoveryTimeout);
        this.discoveryTimerRunning = true;
        this.timerHandler.postDelayed(this.discoveryTimerRunnable, (long) (this.discoveryTimeout*1000.0));
    }

	/**
	 * With no devices seen, the monitor switches to its other scanning mode while still in
	 * Discovering, and the timer is not restarted. With exactly one, that device is treated as
	 * pressed. With two or more, nothing happens here, but the cleared flag makes the next
	 * discoveredDevice callback own whichever device it reports.
	 */
	void discoveryTimedOut() {
		this.discoveryTimerRunning = false;
		if (this.discoveryDevices.isEmpty()) {
			Timber.d("discovery timer timed out, no devices seen, restarting scanning using old API");
			this.deviceMonitor.setUseBluetoothLeScanner(false);
		}
		else if (this.discoveryDevices.size() == 1) {
			Timber.d("discovery timer timed out, only one device seen, simulating button press to own device");
			// Converts the one-element set to an array to get its single device.
			devicePressed(this.discoveryDevices.toArray(new LBDevice[1])[0]);
		}
	}

	/**
	 * Restores the scanner mode that discoveryTimedOut may have switched off. The state is left as
	 * it is; disownSensor and bluetoothTurnedOff set Idle themselves.
	 */
	public void stopDiscoveryOfSensorToOwn() {
		Timber.d("stopDiscoveryOfSensorToOwn");
        stopDiscoveryTimer();
		deviceMonitor.stopScanning();
		deviceMonitor.setUseBluetoothLeScanner(true);
	}

	public void startAutoConnectToSensor() {
		// Throws on any unmet precondition: no user details, no owned sensor, or a state other
		// than Idle. The observer is added before open so the open's state changes reach
		// deviceState. Each call wraps the device in a new LKSensor.
		Timber.d("startAutoConnectToSensor");
		if (null == this.userDetails)
			throw new RuntimeException("startAutoConnectToSensor: no user details");
		if (null == this.userDetails.getSensorMacAddr())
			throw new RuntimeException("startAutoConnectToSensor: user does not own a sensor");
		if (this.state != State.Idle)
			throw new RuntimeException("startAutoConnectToSensor: state is not idle");
		String uuid = this.userDetails.getSensorMacAddr();
		LBDevice device = this.deviceMonitor.getDevice(uuid);
		device.addObserver(this);
		device.open();
		this.sensor = new LKSensor(device, this, this.context, this.applicationId);
		this.state = State.AutoConnecting;
	}

    /**
     * Needs a sensor with a device, which doesn't have to be open yet. It queues the ownership
     * task with takeOwnership true, and ownTaskCompleted handles the result.
     */
    public void takeOwnershipOfSensorOwnedByAnotherUser() {
        Timber.d("takeOwnershipOfSensorOwnedByAnotherUser");
        LBDevice device = getDevice();
        if (null != device) {
            submitOwnTask(true);
        } else
            throw new RuntimeException("no open device");
    }

    /**
     * Returns the sensor only while its device state is OPEN, and null otherwise; most ownership
     * and firmware callbacks use it as their gate.
     */
    public LKSensor getConnectedSensor() {
        LBDevice device = getDevice();
        return (null != device) && (device.getProperties().getDeviceState() == LBDeviceProperties.DeviceState.OPEN) ? this.sensor : null;
    }

    LBDevice getDevice() {
        return (this.sensor != null) ? this.sensor.getDevice() : null;
    }

    LBDevice getDeviceIfOpen() {
        LKSensor connectedSensor = getConnectedSensor();
        return (null != connectedSensor) ? connectedSensor.getDevice() : null;
    }

    public void backgroundConnectedSensor() {
        LBDevice device = getDeviceIfOpen();
        if (null != device) {
            device.txSetBackground();
        }
    }

    /**
     * Besides switching the device to foreground, it refreshes the sensor's midnight value; both
     * are skipped unless the device is open.
     */
    public void foregroundConnectedSensor() {
        LBDevice device = getDeviceIfOpen();
        if (null != device) {
            device.txSetForeground();
            this.sensor.updateSensorMidnight();
        }
    }

    /**
     * Ignored if the sensor is no longer open. On failure, the device is disconnected. On success,
     * the owner reported by the task is compared with the logged-in email: a mismatch keeps the
     * sensor connected but unowned and reports the other owner, and a match marks the sensor
     * OWNED.
     */
    void ownTaskCompleted(LKOwnTask task) {
        if (null != getConnectedSensor()) {
            if (!task.success) {
                Timber.d("own task failed");
                this.sensor.getDevice().disconnect();
            } else {
                String userEmail = this.userDetails.getEmail();
                if (!userEmail.equals(task.owner)) {
                    Timber.d("sensor owner does not match, sensor remains connected but not owned");
                    try {
                        if (delegate != null) {
                            delegate.onOwnerMismatch(task.owner);
                        }
                    } catch (Exception exception) {
                        Timber.e(exception, "delegate onSensorOwn exception");
                    }
                } else {
                    this.sensor.setOwner(userEmail);
                    this.sensor.onOwn();
                    this.sensor.setState(LKSensor.LKSensorState.OWNED);
                    try {
                        if (delegate != null) {
                            delegate.onSensorOwn(this.sensor);
                        }
                    } catch (Exception exception) {
                        Timber.e(exception, "delegate onSensorOwn exception");
                    }
                }
            }
        }
    }

    /**
     * Requires a non-null sensor. The observer holds the task so ownTaskCompleted can read its
     * success and owner fields. Submitting to the device executor orders the task with other
     * device tasks, such as firmware transfers.
     */
    void submitOwnTask(boolean takeOwnership) {
        final LKOwnTask task = new LKOwnTask(this.sensor, this.userDetails, takeOwnership);
        task.setExecutorTaskObserver(new LBExecutor.Task.Observer() {
            @Override
            public void taskCompleted() {
                ownTaskCompleted(task);
            }
        });
        LBDevice device = this.sensor.getDevice();
        device.getExecutor().submit(task);
    }
	
	/**
	 * The ownership task is queued before the delegate hears onConnect, so ownership is already
	 * pending when the connection is reported.
	 */
	void deviceStateOpen() {
		Timber.d("deviceStateOpen");
		LBDevice device = this.sensor.getDevice();
        this.sensor.setBatteryState(new LKSensor.LKSensorBatteryState(device.getProperties().getBatteryState()));
        this.sensor.setState(LKSensor.LKSensorState.CONNECTED);
        submitOwnTask(false);
        if (null != delegate)  {
            try {
                delegate.onConnect(sensor);
            } catch (Exception exception) {
                Timber.e(exception, "deviceStateOpen delegate exception");
            }
        }
	}
	
	/**
	 * Converts the device status code to a delegate reason code. The sensor object is kept, with
	 * its state set to DISCONNECTED.
	 */
	void deviceStateClosed(int statusCode) {
		LKSensorManagerDelegate.DisconnectReasonCode reasonCode = LKSensorManagerDelegate.DisconnectReasonCode.fromDeviceStatusCode(statusCode);
		Timber.d("deviceStateClosed %d %s", statusCode, reasonCode);
        this.sensor.setState(LKSensor.LKSensorState.DISCONNECTED);
        if (null != delegate)  {
            try {
                delegate.onDisconnect(sensor, reasonCode);
            } catch (Exception exception) {
                Timber.e(exception, "deviceStateClosed delegate onDisconnect exception");
            }
        }
	}
	
	@Override
	public void deviceState(int deviceState, int statusCode) {
		Timber.d("deviceState %d, %d", deviceState, statusCode);
		if (deviceState == LBDeviceProperties.DeviceState.OPEN)
			deviceStateOpen();
		else
			if (deviceState == LBDeviceProperties.DeviceState.CLOSED)
				deviceStateClosed(statusCode);
	}

	@Override
	public void deviceVersion(LBDeviceProperties.DeviceVersion deviceVersion) {

	}

	@Override
	public void deviceHardwareId(String hardwareId) {

	}

    @Override
    public void deviceJSON(LBDeviceProperties.DeviceJson deviceJson) {
        // The delegate is passed along even when it is null.
        if (this.sensor != null)
            this.sensor.handleJson(deviceJson, delegate);

    }

	@Override
	public void deviceButton(LBDeviceProperties.DeviceButton deviceButton) {

	}

	@Override
	public void deviceDiagnosticUpload(List<LBDevice.Diagnostic> diagnostics) {

	}

    @Override
    public void deviceBatteryState(LBDeviceProperties.DeviceBatteryState batteryState) {
        if (this.sensor != null) {
            this.sensor.setBatteryState(new LKSensor.LKSensorBatteryState(batteryState));
            if (null != delegate) {
                LKBroadcastEvent event = this.notificationMgr.createBroadcastEvent(LKBroadcastEvent.LKNotificationType.BATTERY_STATUS_CHANGE);
                event.addParam(LKBroadcastEvent.LKEventParamType.BATTERY_CHARGE_LEFT, Integer.toString(this.sensor.getBatteryState().getBatteryCharge()));
                event.addParam(LKBroadcastEvent.LKEventParamType.BATTERY_IS_CHARGING, Boolean.toString(this.sensor.getBatteryState().isCharging()));
                this.notificationMgr.sendBroadcastEvent(event);
            }
        }
    }

	@Override
	public void deviceStorageStates(ArrayList<LBDeviceProperties.DeviceStorageState> storageStates) {

	}

	@Override
	public void deviceTouchSettings(LBDeviceProperties.DeviceTouchSettings touchSettings) {

	}

	@Override
	public void deviceModeSettings(LBDeviceProperties.DeviceModeSettings modeSettings) {

	}

	@Override
	public void deviceCommunication(HashMap<String, Integer> comm) {

	}

	@Override
	public void devicePluginInactive(HashMap<String, Integer> inactive) {

	}

	@Override
	public void deviceTouchInactive(HashMap<String, Integer> inactive) {

	}

	@Override
	public void deviceSoftId(String softId) {

	}

	@Override
	public void deviceEcho(int value) {

	}

	@Override
	public void deviceUpdateMetadata(ArrayList<LBDeviceProperties.DeviceUpdateMetadata> deviceUpdateMetadatas) {

	}

	@Override
	public void deviceUpdateGetCRCs(int status, int size, int[] crcs) {

	}

	@Override
	public void deviceUpdateTransfer() {

	}

    /**
     * Skipped unless the sensor is open and no transfer task is already queued on the device
     * executor, which avoids starting a second transfer. The status is reset to UNCHECKED before
     * the cloud is asked.
     */
    public void checkForFirmwareUpdate() {
        Timber.d("checkForFirmwareUpdate");
        if ((null != getConnectedSensor()) && (!this.sensor.getDevice().getExecutor().isQueued(LBFirmwareUpdateTransferTask.class))) {
            this.sensor.setFirmwareStatus(LKSensor.LKSensorFirmwareStatus.UNCHECKED);

            // A separate handler, not this, so that each cloud result is reposted through
            // LBUtil.post before reaching this class's handler methods.
            final LKCloudMgr.LKNewFirmwareHandler handler = new LKCloudMgr.LKNewFirmwareHandler() {
                @Override
                public void firmwareUpdateAvailable(final String sensorId, final LBFirmware baseFirmware,
                        final LBFirmware pluginFirmware) {
                    LBUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            LKSensorMgr.this.firmwareUpdateAvailable(sensorId, baseFirmware, pluginFirmware);
                        }
            		});
                }

                @Override
                public void firmwareIsUpToDate(final String sensorId) {
                    LBUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            LKSensorMgr.this.firmwareIsUpToDate(sensorId);
                        }
                    });
                }

                @Override
                public void firmwareCheckFailed(final String sensorId) {
                    LBUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            LKSensorMgr.this.firmwareCheckFailed(sensorId);
                        }
                    });
                }
            };

            // Read on the calling thread before queuing, so the background task does not read
            // this.sensor, which may change meanwhile.
            final String sensorId = this.sensor.getSensorId();
            final String baseRevision = this.sensor.getBaseRevision();
            final String pluginRevision = this.sensor.getPluginRevision();

            fwDownloadExecutor.execute(new LKRunnableWithErrorLogging() {
                @Override
                public void runAndLogErrors() {
                    LKLumoKitMgr mgr = LKLumoKitMgr.getInstance();
                    LKCloudMgr cloudMgr = mgr.getCloudMgr();
                    cloudMgr.checkForNewFirmwareAndExecute(baseRevision, pluginRevision, sensorId, handler);
                }
            });
        }
    }

    /**
     * Only logs, so the firmware status stays UNCHECKED.
     */
    @Override
    public void firmwareCheckFailed(String sensorId) {
        Timber.d("firmware check failed");
    }

    @Override
    public void firmwareIsUpToDate(String sensorId) {
        Timber.d("firmware is up to date");
        // The sensor id check drops a result that arrives after a different sensor has been
        // connected.
        if ((null != getConnectedSensor()) && sensorId.equals(this.sensor.getSensorId()))
            this.sensor.setFirmwareStatus(LKSensor.LKSensorFirmwareStatus.FIRMWARE_IS_UP_TO_DATE);
    }

    @Override
    public void firmwareUpdateAvailable(String sensorId, LBFirmware baseFirmware, LBFirmware pluginFirmware) {
        // Either firmware may be null; only non-null ones are checked for encryption and reported.
        // For example, capabilities 0x1 allow an unencrypted update but refuse an encrypted base,
        // and 0x10001 allow both.
        Timber.d("firmwareUpdateAvailable");
        if ((null != getConnectedSensor()) && sensorId.equals(this.sensor.getSensorId())) {
            LBDevice device = this.sensor.getDevice();
            LBDeviceProperties deviceProperties = device.getProperties();
            int capabilities = deviceProperties.getBaseVersion().getCapabilities();
            // bit 0x1: over the air update supported, bit 0x10000: encryption supported
            if ((capabilities & 1) == 0) {
                Timber.d("Device firmware doesn't support over the air update");
            } else if ((baseFirmware != null) && (baseFirmware.isEncrypted()) &&
                    ((capabilities & 0x10000) == 0)) {
                Timber.d("Device boot loader does not support encryption, However the new base firmware is encrypted");
            } else if ((pluginFirmware != null) && (pluginFirmware.isEncrypted()) &&
                    ((capabilities & 0x10000) == 0)) {
                Timber.d("Device base does not support encryption, However the new plugin firmware is encrypted");
            } else {
                // Progress callbacks reach this manager through setFirmwareUpdateTransferObserver;
                // completion goes through the executor task observer below.
                LBFirmwareUpdateTransferTask transferTask = new LBFirmwareUpdateTransferTask(device, baseFirmware, pluginFirmware);
                transferTask.setFirmwareUpdateTransferObserver(this);
                final LKSensor transferSensor = this.sensor;
                transferTask.setExecutorTaskObserver(new LBExecutor.Task.Observer() {
                    @Override
                    public void taskCompleted() {
                        // Uses the sensor the transfer started for; firmwareTransferComplete
                        // notifies only if it is still the connected one.
                        firmwareTransferComplete(transferSensor);
                    }
                });
                LBExecutor executor = device.getExecutor();
                executor.submit(transferTask);
                // Broadcast right after queuing, with each present revision written as a decimal
                // string.
                LKNotificationMgr notificationMgr = LKLumoKitMgr.getInstance().getNotificationMgr();
                LKBroadcastEvent event = notificationMgr.createBroadcastEvent(LKBroadcastEvent.LKNotificationType.FW_XFER_START);
                if (baseFirmware != null)
                    event.addParam(LKBroadcastEvent.LKEventParamType.FW_BASE_VERSION, Long.toString(baseFirmware.getRevision()));
                if (pluginFirmware != null)
                    event.addParam(LKBroadcastEvent.LKEventParamType.FW_PRM_VERSION, Long.toString(pluginFirmware.getRevision()));
                notificationMgr.sendBroadcastEvent(event);
                Timber.d("firmware update started");
            }
        }
    }

	@Override
	public void firmwareUpdateTransferProgress(double progress) {
		double progressPercent = progress * 100.0;
		Timber.d("firmwareUpdateTransferProgress %f%%", progressPercent);
		if ((null != getConnectedSensor()) && (null != delegate)) {
            try {
                delegate.onFirmwareUpdateProgress(progress);
            } catch(Exception exception) {
                Timber.e(exception, "delegate firmwareUpdateTransferProgress exception");
            }
		}
	}

    /**
     * Reference comparison: a transfer that finishes after reconnecting, when a new LKSensor
     * exists, is not reported.
     */
    void firmwareTransferComplete(LKSensor sensor) {
        Timber.d("firmwareTransferComplete");
        if ((sensor == getConnectedSensor()) && (null != delegate)) {
            try {
                delegate.onFirmwareTransferComplete(sensor);
            } catch (Exception exception) {
                Timber.e(exception, "delegate onFirmwareTransferComplete");
            }

        }
    }

    @Override
    public void deviceUpdateReady(LBDevice device, LBFirmware baseFirmware, LBFirmware pluginFirmware) {
        Timber.d("deviceUpdateReady");
        LKSensor sensor = getConnectedSensor();
        if (null != sensor) {
            sensor.setFirmwareStatus(LKSensor.LKSensorFirmwareStatus.NEW_FIRMWARE_TRANSFERRED);
            if (null != this.delegate)
                try {
                    this.delegate.onFirmwareTransferSuccess(sensor, baseFirmware, pluginFirmware);
                } catch (Exception exception) {
                    Timber.e(exception, "delegate onFirmwareTransferSuccess");
                }
        }
    }

    /**
     * Does nothing unless the given sensor is the same object as the connected one. The status
     * becomes NEW_FIRMWARE_COMMITTED when the task is queued, before it runs.
     */
    public void commitFirmwareUpdate(final LKSensor sensor, LBFirmware baseFw, LBFirmware pluginFw) {
        Timber.d("commitFirmwareUpdate");
        if (sensor == getConnectedSensor()) {
            sensor.setFirmwareStatus(LKSensor.LKSensorFirmwareStatus.NEW_FIRMWARE_COMMITTED);

            LBDevice device = sensor.getDevice();
            LBFirmwareUpdateCommitTask task = new LBFirmwareUpdateCommitTask(device, baseFw, pluginFw);
            task.setExecutorTaskObserver(new LBExecutor.Task.Observer() {
                @Override
                public void taskCompleted() {
                    firmwareCommitComplete(sensor);
                }
            });
            LBExecutor executor = device.getExecutor();
            executor.submit(task);
        }
    }

    /**
     * Reported only if the sensor that started the commit is still the connected one and a
     * delegate is set.
     */
    void firmwareCommitComplete(LKSensor sensor) {
        Timber.d("firmwareCommitCompleted");
        if ((sensor == getConnectedSensor()) && (null != this.delegate)) {
            try {
                this.delegate.onFirmwareCommitComplete(sensor);
            } catch (Exception exception) {
                Timber.e(exception, "delegate onFirmwareCommitComplete");
            }
        }
    }

    @Override
    public void deviceRTC(Date localTime, boolean isSet) {

    }

    @Override
    public void deviceQuiet(boolean isQuiet) {

    }

    @Override
    public void deviceSensingTime(Date sensingTime) {

    }

}
