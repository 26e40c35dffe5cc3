/*
 * Discovers BLE devices whose advertisements list one of a configurable set of service UUIDs,
 * keeps one device object per Bluetooth address, and reports discoveries, button presses and
 * adapter on/off changes to registered observers. Scanning runs through either BluetoothLeScanner
 * or the legacy LeScanCallback API, and each scan callback and adapter broadcast is handed to
 * LBUtil.post before it is processed. startScanning and stopScanning only set scanRequested; a
 * timer then brings the radio's actual state in line with that request, so a started scan keeps
 * running for at least the timeout. Legacy results are matched by parsing the raw advertising
 * bytes with the nested parser. close() is called once at the end to unregister the adapter
 * receiver.
 */
package com.zenvarix.devicelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/*
The LBDeviceMonitor class finds and keeps track of devices.  You need an instance of this class to interact with
the devices.  You should only create one instance of this class.
You can implement the LBDeviceMonitorObserver interface to receive notifications about changes in
device monitor state like Bluetooth on/off state and discovered devices.
*/
public class LBDeviceMonitor {
    // Create a new LBDeviceMonitor. The context cannot be null and must be the ApplicationContext
    public LBDeviceMonitor(Context context) throws BluetoothException {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        // Comparing with getApplicationContext() rejects activity or service contexts; the
        // receiver registered below stays registered on this context until close().
        if (context != context.getApplicationContext()) {
            throw new IllegalArgumentException("context is not the Application Context");
        }
        this.context = context;
        BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            throw new BluetoothException("Failed to initialize Bluetooth Manager");
        }
        bluetoothAdapter = manager.getAdapter();

        if (bluetoothAdapter == null) {
            throw new BluetoothException("Failed to obtain Bluetooth Adapter");
        }

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(broadcastReceiver, filter);

        bluetoothQueue = new LBBluetoothQueue();

        primaryServiceUUIDs = new HashSet<>();
        // The default filter holds eight custom UUIDs with argument (i << 8) | 1, that is 0x0001,
        // 0x0101, up to 0x0701; setPrimaryServiceUUIDs can replace the set.
        for (int i = 0; i < 8; ++i) {
            primaryServiceUUIDs.add(LBDeviceProfile.customUUID(i << 8|1));
        }

        // The no-argument Handler binds to the constructing thread's Looper, so the constructor
        // must run on a thread that has one, and timedOut later runs on that thread.
        timerHandler = new Handler();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                timedOut();
            }
        };
        // In seconds; startTimer multiplies by 1000, so 10.0 gives a 10000 ms delay.
        timeout = 10.0;
        useBluetoothLeScanner = true;
    }

    // By default, we use the BluetoothLeScanner.  Otherwise the legacy LeScanCallback scan is used.
    public void setUseBluetoothLeScanner(boolean value) {
        Timber.d("setUseBluetoothLeScanner %b", value);
        // The old scan is stopped with the API that started it before the flag flips; a scan that
        // is still requested is then restarted on the new API with a fresh timer.
        if (value != useBluetoothLeScanner) {
            actuallyStopScan();
            useBluetoothLeScanner = value;
            if (scanRequested) {
                actuallyStartScan();
                startTimer();
            }
        }
    }
    public boolean getUseBluetoothLeScanner() {
        return useBluetoothLeScanner;
    }

    /**
     * The application context
     */
    Context context;

    /**
     * Non-null after successful initialization in the constructor
     */
    BluetoothAdapter bluetoothAdapter;

    /**
     * use the callback for the receiving state change events
     */
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            // The broadcast is not handled inside onReceive but passed to LBUtil.post, like the
            // scan callbacks below.
            LBUtil.post(new Runnable() { public void run() {
                broadcastReceiverOnReceive(context, intent);
            } });
        }
    };

    /**
     * Observers receive notifications when there are events
     */
    final List<LBDeviceMonitorObserver> observers = new CopyOnWriteArrayList<LBDeviceMonitorObserver>();

    /**
     * All devices Map to ensure we never have multiple device
     * instances for the same address
     */
     final Map<String, LBDeviceBLE> deviceByAddress = new HashMap<String, LBDeviceBLE>();

    /**
     * operations on the Bluetooth radio are queued here
     */
    @SuppressWarnings("NullableProblems")
    LBBluetoothQueue bluetoothQueue;

    /**
     * An advertisement qualifies for discovery when it lists any member of this set; both matchers
     * return on the first member found.
     */
    Set<UUID> primaryServiceUUIDs;

    /**
     * What the caller asked for through startScanning and stopScanning; the radio may lag behind
     * this until the timer fires.
     */
    boolean scanRequested;
    /**
     * Whether the radio scan is actually running; set only after a start call was issued, and
     * cleared on stop and on scan failure.
     */
    boolean scanInProgress;
    boolean useBluetoothLeScanner;

    // The callback type field is not used.
    final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            LBUtil.post(new Runnable() { public void run() {
                scanResult(callbackType, result);
            } });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                // Each batched result goes through onScanResult, so it is posted and filtered like
                // a single result, with callback type 0.
                onScanResult(0, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Called directly rather than through LBUtil.post.
            LBDeviceMonitor.this.scanFailed(errorCode);
            Timber.i("scan failed %d", errorCode);
        }
    };

    final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            LBUtil.post(new Runnable() { public void run() {
                leScan(device, rssi, scanRecord);
            } });
        }
    };

    Handler timerHandler;
    Runnable timerRunnable;
    /**
     * True from startTimer until timedOut runs or stopTimer cancels it; while it is set,
     * stopScanning leaves the radio running.
     */
    boolean timerIsPending;
    double timeout;

    /**
     * Throws if the Bluetooth adapter is not on
     */
    void assertBluetoothIsOn() {
        // startScanning calls this, so asking for a scan while the adapter is off throws instead
        // of waiting for the adapter.
        if (!isBluetoothOn()) {
            String message = "Bluetooth operation attempted when Bluetooth adapter state is not ON";
            Timber.e(message);
            throw new RuntimeException(message);
        }
    }

    public boolean isBluetoothOn() {
        return bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * Called when Bluetooth turning on
     */
    void bluetoothTurningOn() {
        Timber.d("Bluetooth turning on");
    }

    /**
     * Called when Bluetooth turned on
     */
    void bluetoothTurnedOn() {
        Timber.d("Bluetooth turned on");
        for (LBDeviceMonitorObserver observer : observers) {
            observer.bluetoothTurnedOn();
        }
    }

    /**
     * Called when Bluetooth turning off
     */
    void bluetoothTurningOff() {
        Timber.d("Bluetooth Turning off...");
    }

    /**
     * Called when Bluetooth turned off
     */
    void bluetoothTurnedOff() {
        Timber.d("Bluetooth turned off");
        // shutdown runs before observers are told, so the scan request is cleared and each known
        // device is closed first.
        shutdown();
        for (LBDeviceMonitorObserver observer : observers) {
            observer.bluetoothTurnedOff();
        }
    }

    void shutdown() {
        stopScanning();
        // Devices stay in the map after being closed, so the same instances are reused when
        // Bluetooth comes back; only close() empties it.
        for (LBDeviceBLE device : deviceByAddress.values()) {
            device.closeAndCancelAutoConnect();
        }
    }

    /**
     * Called when the bluetooth adapter broadcasts a state
     * change event.
     */
    void broadcastReceiverOnReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        Timber.i("bluetooth adapter action=%s state=%d", action, state);
        if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Any other state, including the ERROR default for a missing extra, is ignored.
            switch (state) {
                case BluetoothAdapter.STATE_OFF: bluetoothTurnedOff(); break;
                case BluetoothAdapter.STATE_TURNING_ON: bluetoothTurningOn(); break;
                case BluetoothAdapter.STATE_ON: bluetoothTurnedOn(); break;
                case BluetoothAdapter.STATE_TURNING_OFF: bluetoothTurningOff(); break;
            }
        }
    }

    // You should call this method when your application will no longer use the LBDeviceMonitor.
    // You should only call this once.
    public void close() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
        // registered, so a second close() fails here.
        context.unregisterReceiver(broadcastReceiver);
        shutdown();
        // After clearing, getDevice creates new LBDeviceBLE instances even for addresses seen
        // before.
        deviceByAddress.clear();
    }

    /**
     * Add an observer.
     */
    public void addObserver(LBDeviceMonitorObserver observer) {
        observers.add(observer);
    }

    /**
     * Remove an observer.
     */
    public void removeObserver(LBDeviceMonitorObserver observer) {
        observers.remove(observer);
    }

    void stopTimer() {
        // Clearing the flag first makes an already dispatched timedOut do nothing, since it checks
        // timerIsPending.
        timerIsPending = false;
        timerHandler.removeCallbacks(timerRunnable);
    }

    void startTimer() {
        // Cancels any earlier timer so that at most one timedOut is queued; each start or failure
        // restarts the full delay.
        stopTimer();
        Timber.d("Started Timer %f", timeout);
        timerHandler.postDelayed(timerRunnable, (long)(timeout*1000.0));
        timerIsPending = true;
    }

    void timedOut() {
        if (timerIsPending) {
            timerIsPending = false;
            // Example: startScanning, then stopScanning 3 s later, leaves the radio scanning until
            // this point, where it stops; had startScanning come again in between, the timer would
            // have restarted and the scan would simply continue.
            if (!scanRequested && scanInProgress) {
                actuallyStopScan();
            }
            // After a scan failure scanInProgress is false, so a scan that is still requested is
            // restarted here.
            if (scanRequested && !scanInProgress) {
                actuallyStartScan();
            }
        }
    }

    void actuallyStartScan() {
        Timber.i("actually starting scan");
        if (useBluetoothLeScanner) {
            // getBluetoothLeScanner returns null while the adapter is off; scanInProgress then
            // stays false.
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(scanCallback);
                scanInProgress = true;
            } else {
                Timber.i("cannot start scan: was bluetooth disabled?");
            }
        } else {
            bluetoothAdapter.startLeScan(leScanCallback);
            scanInProgress = true;
        }
    }

    /**
     * Enable discovery of peripherals
     */
    public void startScanning() {
        Timber.i("start scan requested");
        assertBluetoothIsOn();
        // Repeated calls while a scan is already requested do nothing, and they do not extend the
        // timer either.
        if (!scanRequested) {
            scanRequested = true;
            // A scan still running from a deferred stop is kept rather than restarted.
            if (!scanInProgress) {
                actuallyStartScan();
            }
            startTimer();
        }
    }

    void actuallyStopScan() {
        Timber.i("actually stopping scan");
        if (useBluetoothLeScanner) {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            } else {
                Timber.i("cannot stop scan: was bluetooth disabled?");
            }
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        // Cleared even when no scanner was available, so a later start is not skipped.
        scanInProgress = false;
    }

    /**
     * Disable discovery of peripherals
     */
    public void stopScanning() {
        Timber.i("stop scan requested");
        if (scanRequested) {
            scanRequested = false;
            // While the timer is pending, the radio keeps scanning until timedOut stops it;
            // results arriving in the meantime are dropped because scanResult and leScan check
            // scanRequested.
            if (!timerIsPending) {
                actuallyStopScan();
            }
        }
    }

    /**
     * Find or create the device with the address
     */
    LBDeviceBLE getDeviceBLE(BluetoothDevice bluetoothDevice) {
        // Keyed by the address string, so repeated scans of the same device return one shared
        // instance.
        LBDeviceBLE device = deviceByAddress.get(bluetoothDevice.getAddress());
        if (device == null) {
            Timber.d("creating device for address %s", bluetoothDevice.getAddress());
            device = new LBDeviceBLE(this, bluetoothDevice);
            deviceByAddress.put(bluetoothDevice.getAddress(), device);
        }
        return device;
    }

    /**
     * Get a LBDevice for a known address
     * @param address the bluetooth address colon-delimited string
     * @return a LBDevice
     */
    public LBDevice getDevice(String address) {
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address string,
            // which is rethrown here as BluetoothRuntimeException.
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
            return getDeviceBLE(bluetoothDevice);
        } catch (IllegalArgumentException e) {
            throw new BluetoothRuntimeException("invalid address " + address, e);
        }
    }

    /**
     * Report that a device was discovered
     */
    void notifyDiscovered(BluetoothDevice bluetoothDevice, int rssi) {
        LBDeviceBLE device = getDeviceBLE(bluetoothDevice);
        // The RSSI of the latest advertisement is stored before observers see the device.
        device.properties.setRssi(rssi);
        for (LBDeviceMonitorObserver observer : observers) {
            observer.discoveredDevice(device);
        }
    }

    void notifyPressChange(BluetoothDevice bluetoothDevice) {
        Timber.d("Button Pressed on Device: %s", bluetoothDevice.getAddress());
        LBDeviceBLE device = getDeviceBLE(bluetoothDevice);
        // The time this advertisement was handled is recorded as the press time.
        device.properties.setButtonPressDate(new Date());

        for (LBDeviceMonitorObserver observer : observers) {
            observer.devicePressed(device);
        }

    }

    boolean isMatchingDevice(ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord != null) {
            List<ParcelUuid> uuids = scanRecord.getServiceUuids();
            if (uuids != null) {
                for (ParcelUuid parcelUuid : uuids) {
                    UUID uuid = parcelUuid.getUuid();
                    if (primaryServiceUUIDs.contains(uuid)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * called when a scan result is received
     */
    void scanResult(int callbackType, ScanResult result) {
        // Results are ignored once stopScanning has cleared scanRequested, even though the radio
        // may still be scanning.
        if (scanRequested && isMatchingDevice(result)) {
            final BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // Devices for which getName() returns null are skipped, so neither a discovery nor a
            // press is reported for them.
            if (name != null) {
                notifyDiscovered(device, result.getRssi());
                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord != null) {
                    String deviceName = scanRecord.getDeviceName();
                    // An asterisk anywhere in the advertised local name counts as a press,
                    // reported after the discovery; each such advertisement triggers both
                    // callbacks again.
                    if (deviceName != null && deviceName.contains("*")) {
                        notifyPressChange(device);
                    }
                }
            }
        }
    }

    /**
     * called when the scan fails
     */
    void scanFailed(int errorCode) {
        Timber.i("scan failed %d", errorCode);
        // the failed scan is not running, so timedOut() starts it again while it is requested
        scanInProgress = false;
        startTimer();
    }

    // Parses the raw scan record to determine whether one of the primary service UUIDs is advertised.
    boolean isMatchingDevice(byte[] scanRecord) {
        // Used by the legacy API, which delivers raw advertising bytes instead of a ScanRecord.
        List<UUID> uuids = LeScanRecordParser.parseUuids(scanRecord);
        for (UUID uuid : uuids) {
            if (primaryServiceUUIDs.contains(uuid)) {
                return true;
            }
        }
        return false;
    }

    void leScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (scanRequested && isMatchingDevice(scanRecord)) {
            String name = device.getName();
            if (name != null) {
                notifyDiscovered(device, rssi);
                String deviceName = LeScanRecordParser.parseName(scanRecord);
                if (deviceName != null && deviceName.contains("*")) {
                    notifyPressChange(device);
                }
            }
        }
    }

    /**
     * Walks advertising data as length-type-value records: a length byte that counts the type byte
     * plus the data, then the type, then the data.
     */
    static class LeScanRecordParser {
        static List<UUID> parseUuids(byte[] scanRecord) {
            List<UUID> result = new ArrayList<UUID>();
            ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
            // Parsing stops when fewer than three bytes remain, at a zero length, or when a length
            // runs past the end of the buffer.
            while (buffer.remaining() > 2) {
                int length = buffer.get() & 0xff;
                if (length == 0) {
                    break;
                }
                if (length > buffer.remaining()) {
                    break;
                }
                // end is one past this record's data, counted from just after the length byte,
                // because length includes the type byte.
                int end = buffer.position() + length;
                byte type = buffer.get();
                switch (type) {
                    case 0x02: // Partial list of 16-bit UUIDs
                    case 0x03: // Complete list of 16-bit UUIDs
                        while (buffer.position() + 2 <= end) {
                            // Each little-endian 16-bit value is expanded into the Bluetooth base
                            // UUID; for example, bytes 0f 18 read as 0x180f and give
                            // 0000180f-0000-1000-8000-00805f9b34fb, and %x on a negative short
                            // still yields four hex digits.
                            result.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        }
                        break;

                    case 0x06: // Partial list of 128-bit UUIDs
                    case 0x07: // Complete list of 128-bit UUIDs
                        while (buffer.position() + 16 <= end) {
                            // 128-bit UUIDs are stored least significant byte first, so the first
                            // little-endian long is the low half and the second is the high half.
                            long lsb = buffer.getLong();
                            long msb = buffer.getLong();
                            result.add(new UUID(msb, lsb));
                        }
                        break;

                    default:
                        break;
                }
                // Jumping to end skips leftover bytes, such as an odd trailing byte in a 16-bit
                // list, and the data of any unhandled type.
                buffer.position(end);
            }
            return result;
        }

        static String parseName(byte[] scanRecord) {
            ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
            while (buffer.remaining() > 2) {
                int length = buffer.get() & 0xff;
                if (length == 0) {
                    break;
                }
                if (length > buffer.remaining()) {
                    break;
                }
                byte type = buffer.get();
                switch (type) {
                    case 0x08: // shortened local name
                    case 0x09: // complete local name
                        // The name is length minus the type byte; the first name record found is
                        // returned, whether it is shortened or complete.
                        byte[] localName = new byte[length-1];
                        buffer.get(localName);
                        return new String(localName);
                    default:
                        // Skips over the data of any other record type.
                        buffer.position(buffer.position() + length - 1);
                        break;
                }
            }
            // Returns null when no name record is present, so leScan then reports no press.
            return null;
        }
    }


    public void setPrimaryServiceUUIDs(Set<UUID> uuids) {
        // Replaces the filter that both matchers use for results arriving after this call.
        primaryServiceUUIDs = uuids;
    }

    public Set<UUID> getPrimaryServiceUUIDs() {
        // Returns a copy, so changes to it do not alter the filter.
        return new HashSet(primaryServiceUUIDs);
    }
    public class BluetoothException extends Exception {
        public BluetoothException(String msg) { super(msg); }
    }
    public class BluetoothRuntimeException extends RuntimeException {
        public BluetoothRuntimeException(String msg, Throwable throwable) { super(msg, throwable); }
    }
}
