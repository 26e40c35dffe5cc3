/*
 * Adapts a Bluetooth LE GATT connection to the LBDevice interface. open() connects with
 * auto-connect and passes each GATT callback to LBUtil.post; the posted runnable is dropped unless
 * its gatt is still current. A connection starts service discovery, each matching LBDeviceService
 * is configured, then a hello task runs, and its success moves the device to OPEN. Outgoing data
 * is queued as Transfer items that send() hands to the bulk transfer service one operation at a
 * time, and the delegate callbacks call send() again. Characteristic writes and notification
 * enables go through the monitor's bluetoothQueue, where each operation must call nextOperation
 * once, either from its GATT callback or on failure.
 */
package com.zenvarix.devicelibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

/**
 * Acts as the bulk transfer service's delegate, so finished transfers feed decode() and restart
 * send().
 */
public class LBDeviceBLE extends LBDevice implements LBBulkTransferService.Delegate
{
    // Status codes
    static final int GATT_REMOTE_USER_TERMINATED_CONNECTION  = 0x13;     // Remote user terminated connection
    static final int GATT_ERROR                              = 133;      // Android specific error code, meaning something went wrong with connecting/communicating with the device
    static final int GATT_CONNECTION_TIMEOUT                 = 8;        // Connection timeout

    /**
     * Set by open() and nulled by closeAndCancelAutoConnect; isBluetoothGattCurrent compares
     * callbacks against it, so events from a closed or replaced connection are ignored.
     */
    BluetoothGatt bluetoothGatt;
    LBDeviceMonitor monitor;
    BluetoothDevice bluetoothDevice;

    // services
    Set<LBDeviceService> services;
    /**
     * One UUID can map to several services, and each of them gets every notification and write
     * result for it. Filled by registerCharacteristics and cleared in softClose.
     */
    Map<UUID, ArrayList<LBDeviceService>> servicesByCharacteristicUUID;         // map a characteristic UUID to its LBDeviceService
    /**
     * Incremented during discovery and compared with services.size(), which is three here; any
     * other count drops the connection. Reset to 0 in softClose.
     */
    int servicesConfigured;

    // transfer queue
    ArrayList<Transfer> transfers = new ArrayList<>();

    // member services
    LBBulkTransferService bulkTransferService;

    // close/open state
    double closeTimeout;
    Handler timerHandler;               // handle close timer events
    /**
     * Kept as a field so that stopCloseTimer removes exactly the instance that startCloseTimer
     * posted.
     */
    Runnable closeTimerRunnable;        // used for close timer

    LBDeviceBLE(LBDeviceMonitor deviceMonitor, BluetoothDevice device)
    {
        monitor = deviceMonitor;
        bluetoothDevice = device;

        // Create services

        LBLumoService lumoService = new LBLumoService(this);
        // The bulk transfer service gets this twice, once as its owning device and once as its
        // delegate.
        bulkTransferService = new LBBulkTransferService(this, this);
        LBRadarService radarService = new LBRadarService(this);

        services = new HashSet<>();
        services.add(lumoService);
        services.add(bulkTransferService);
        services.add(radarService);

        servicesByCharacteristicUUID = new HashMap<>();

        timerHandler = new Handler();

        closeTimerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                closeTimedOut();
            }
        };
        // In seconds; startCloseTimer multiplies by 1000, so 2 gives a 2000 ms delay.
        closeTimeout = 2;
    }

    @Override
    public String getName()
    {
        return bluetoothDevice.getName();
    }

    @Override
    public String getUUID()
    {
        // The Bluetooth hardware address serves as the device identifier.
        return bluetoothDevice.getAddress();
    }

    // MARK: BLE Connect / Disconnect
    void onGoodBye(int reasonCode)
    {
        Timber.d("GoodBye Received From Sensor with reasonCode: %d", reasonCode);
    }

    /**
     * Moves to OPENING and asks for discovery, whose result arrives through onServicesDiscovered.
     * If discoverServices returns false, the failure is only logged and the state stays OPENING.
     */
    void connected()
    {
        Timber.i("Connected.  Initiating Service Discovery...");

        getProperties().setDeviceState(LBDeviceProperties.DeviceState.OPENING);

        // Leftover transfers are dropped so that send() starts on the new connection with an empty
        // list.
        if (! transfers.isEmpty())
        {
            Timber.e("%d unexpected transfers pending when first connected - discarding them", transfers.size());
            transfers.clear();
        }


        if (!bluetoothGatt.discoverServices())
        {
            Timber.d("Failed to initiate service discovery");
        }
    }

    /**
     * Once close() has set CLOSING, a link drop tears the gatt down completely. Any other drop
     * only soft-closes and keeps bluetoothGatt, whose auto-connect can bring the link back.
     */
    void disconnected()
    {
        if ( getProperties().getDeviceState() == LBDeviceProperties.DeviceState.CLOSING)
        {
            closeAndCancelAutoConnect();
        }
        else
        {
            softClose();
        }
    }

    /**
     * Only connected and disconnected states are acted on; status is only logged.
     */
    void onConnectionStateChange(int status, int state)
    {
        Timber.i("onConnectionStateChange: status = " + status + ", state = " + state);

        if (state == BluetoothProfile.STATE_CONNECTED)
        {
            connected();
        }
        else if (state == BluetoothProfile.STATE_DISCONNECTED)
        {
            disconnected();
        }
    }

    /**
     * On failure nothing changes, so the device stays OPENING.
     */
    void helloComplete(LBHelloTask task)
    {
        boolean success = task.getSuccess();

        Timber.d("Into onTaskComplete: Completed Hello Step Sequence %b",  success);

        if (success)
        {
            setDeviceState(LBDeviceProperties.DeviceState.OPEN, LBDeviceProperties.DeviceStatusCode.DEVICE_CONNECT_SUCCESS);
        }

    }

    /**
     * Each discovered GATT service is offered to every LBDeviceService, and those whose UUID set
     * contains it are configured and counted. Every service must end up configured, otherwise the
     * connection is dropped.
     */
    void onServicesDiscovered(int status)
    {
        if (status != BluetoothGatt.GATT_SUCCESS)
        {
            Timber.e("Failed to discover any services due to unexpected BluetoothGatt status of %d", status);
            // disconnect() tears down and, while Bluetooth is on, calls open() again, so a failed
            // discovery leads to a fresh connection attempt.
            disconnect();
            return;
        }

        Timber.i("discovery complete");

        
        for (BluetoothGattService gattService : bluetoothGatt.getServices())
        {
            for (LBDeviceService service : services)
            {
                UUID serviceUUID = gattService.getUuid();
                if ( service.getServiceUUIDs().contains(serviceUUID))
                {
                    service.configure();
                    if ( service.isConfigured())
                    {
                        servicesConfigured++;
                    }
                }
            }
        }

        if ( servicesConfigured != services.size() )
        {
            Timber.e("not all services were configured");
            disconnect();
            return;
        }

        // Sequence Hello

        final LBHelloTask helloTask = new LBHelloTask(this);
        // The observer routes task completion back to helloComplete, which reads the task's
        // success flag.
        helloTask.setExecutorTaskObserver(new LBExecutor.Task.Observer(){
            @Override public void taskCompleted()
            {
                helloComplete(helloTask);
            }
        });
        executor.submit(helloTask);
    }


    /**
     * Receives the bytes copied inside the GATT callback, not the characteristic's current value.
     * Characteristics with no registered service are ignored.
     */
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value)
    {
        Timber.v("characteristic> changed " + characteristic.getUuid().toString() + ", " + LBUtil.byteArrayToHex(value));

        // got a notify
        ArrayList<LBDeviceService> services = servicesByCharacteristicUUID.get(characteristic.getUuid());
        if (services != null)
        {
            for (LBDeviceService s : services)
            {
                s.onCharacteristicChanged(characteristic, value);
            }
        }
    }

    /**
     * nextOperation is called first, so the queue advances whatever the status; services still see
     * the status afterwards.
     */
    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status)
    {
        monitor.bluetoothQueue.nextOperation();

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            Timber.v("Characteristic written successfully to device");
        }
        else
        {
            Timber.d("Characteristic write failed");
        }

        // got a write response
        ArrayList<LBDeviceService> services = servicesByCharacteristicUUID.get(characteristic.getUuid());
        if (services != null)
        {
            for (LBDeviceService s : services)
            {
                s.onCharacteristicWrite(characteristic, status);
            }
        }
    }

    /**
     * Descriptor writes come only from enableNotificationOperation here; the result just advances
     * the queue and is logged.
     */
    void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status)
    {
        monitor.bluetoothQueue.nextOperation();
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            Timber.v("Descriptor written successfully to device");
        }
        else
        {
            Timber.d("Descriptor write failed");
        }
    }

    /**
     * Returns false for a gatt that was closed or replaced by a later open(), or when Bluetooth is
     * off. This keeps stale posted events from touching the current connection.
     */
    boolean isBluetoothGattCurrent(BluetoothGatt gatt)
    {
        return bluetoothGatt == gatt && monitor.isBluetoothOn();
    }

    // MARK: LBDevice

    @Override
    public void open()
    {
        // Must run on the UI thread with Bluetooth on. Transfers are cleared here as well as in
        // connected().
        Timber.d("open %s", bluetoothDevice.getAddress());
        LBUtil.assertRunningOnUIThread();
        monitor.assertBluetoothIsOn();
        transfers.clear();

        // Each callback hands its work to LBUtil.post and checks isBluetoothGattCurrent only when
        // the runnable runs, so events from an earlier gatt are dropped even if they were posted
        // before a reopen.
        BluetoothGattCallback gattCallbacks = new BluetoothGattCallback()
        {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
            {
                LBUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isBluetoothGattCurrent(gatt))
                        {
                            LBDeviceBLE.this.onConnectionStateChange(status, newState);
                        }
                    }
                });
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status)
            {
                LBUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isBluetoothGattCurrent(gatt))
                        {
                            LBDeviceBLE.this.onServicesDiscovered(status);
                        }
                    }
                });
            }

            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
            {
                // copy the value, the characteristic may change before the posted runnable runs
                byte[] value = characteristic.getValue();
                final byte[] bytes = new byte[value.length];
                System.arraycopy(value, 0, bytes, 0, value.length );

                LBUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isBluetoothGattCurrent(gatt))
                        {
                            LBDeviceBLE.this.onCharacteristicChanged(characteristic, bytes);
                        }
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
            {
                LBUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isBluetoothGattCurrent(gatt))
                        {
                            LBDeviceBLE.this.onCharacteristicWrite(characteristic, status);
                        }
                    }
                });
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status)
            {
                LBUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isBluetoothGattCurrent(gatt))
                        {
                            LBDeviceBLE.this.onDescriptorWrite(descriptor, status);
                        }
                    }
                });
            }
        };

        // With auto-connect set, the connection is made whenever the device is reachable and
        // retried after drops until bluetoothGatt.close() is called.
        bluetoothGatt = bluetoothDevice.connectGatt(monitor.context, true, gattCallbacks);
    }

    /**
     * Full teardown followed by open() while Bluetooth is on, so this acts as a reconnect rather
     * than leaving the device closed.
     */
    @Override
    public void disconnect()
    {
        Timber.d("disconnect");
        closeAndCancelAutoConnect();

        if ( monitor.isBluetoothOn() )
        {
            open();
        }
    }

    /**
     * Common teardown for every path that ends a connection. It keeps bluetoothGatt, so
     * auto-connect stays alive, then resets all per-connection state and reports CLOSED with
     * DEVICE_DISCONNECT_SUCCESS.
     */
    void softClose()
    {
        Timber.d("softClose");

        // This device's pending BLE operations are dropped before the services are unconfigured,
        // so no queued write or enable runs against the old characteristics.
        monitor.bluetoothQueue.removeOperations(this);
        stopCloseTimer();
        executor.cancelAll();

        for (LBDeviceService service : services)
        {
            service.unconfigure();
        }
        // Cleared together with the counter, because the next discovery registers and counts
        // everything again.
        servicesByCharacteristicUUID.clear();
        servicesConfigured = 0;

        uploadPage = 0;
        uploadLength = 0;
        uploadData.clear();

        // disconnect is not called because that has already happened
        setDeviceState(LBDeviceProperties.DeviceState.CLOSED, LBDeviceProperties.DeviceStatusCode.DEVICE_DISCONNECT_SUCCESS);
    }

    /**
     * Closing the gatt also ends auto-connect. Nulling it makes late callbacks fail
     * isBluetoothGattCurrent, and the null check lets this run again safely, for example from
     * close() in CLOSED.
     */
    void closeAndCancelAutoConnect()
    {
        Timber.d("closeAndCancelAutoConnect");

        if ( bluetoothGatt != null)
        {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        softClose();
    }

    /**
     * Fires when the link has not dropped within closeTimeout seconds of a graceful close().
     */
    void closeTimedOut()
    {
        closeAndCancelAutoConnect();
    }

    void stopCloseTimer()
    {
        timerHandler.removeCallbacks(closeTimerRunnable);
    }

    void startCloseTimer()
    {
        // Removing first leaves at most one pending timeout, so restarting the timer resets the
        // delay.
        stopCloseTimer();
        Timber.d("Started Close Timer %f", closeTimeout);
        timerHandler.postDelayed(closeTimerRunnable, (long)(closeTimeout * 1000));
    }

    @Override
    public void close()
    {
        // Three cases. In CLOSED it tears down any gatt still held. A second call while CLOSING
        // forces teardown. Otherwise it closes gracefully: it sets CLOSING, sends txDisconnect and
        // starts the timer, and then either the link drop through disconnected() or the timeout
        // calls closeAndCancelAutoConnect.
        LBUtil.assertRunningOnUIThread();
        if ( properties.getDeviceState() == LBDeviceProperties.DeviceState.CLOSED)
        {
            closeAndCancelAutoConnect();
        }
        else if (properties.getDeviceState() == LBDeviceProperties.DeviceState.CLOSING)
        {
            Timber.i("forcing close because close called while closing");
            closeAndCancelAutoConnect();
        }
        else
        {
            setDeviceState(LBDeviceProperties.DeviceState.CLOSING, LBDeviceProperties.DeviceStatusCode.DEVICE_DISCONNECT_SUCCESS);
            txDisconnect();
            startCloseTimer();
        }
    }

    /**
     * The state is stored before observers are notified, so an observer reading properties sees
     * the new state.
     */
    void setDeviceState(int newState, int statusCode)
    {
        properties.setDeviceState(newState);

        for (LBDeviceObserver observer : observers)
        {
            observer.deviceState(newState, statusCode);
        }
    }



    /**
     * One queued outgoing item. data is used by both types, and address only by UPDATE.
     */
    static class Transfer
    {
        static final int TRANSFER_TYPE_EXECUTE  = 200;
        static final int TRANSFER_TYPE_UPDATE   = 100;

        byte[] data;
        int type;
        int address;
    }

    /**
     * Outside OPEN and OPENING this logs an error with a stack trace but still queues the update.
     */
    @Override
    public void txUpdateTransfer(int address, byte[] data)
    {
        LBUtil.assertRunningOnUIThread();
        monitor.assertBluetoothIsOn();

        int deviceState = getProperties().getDeviceState();
        if (deviceState != LBDeviceProperties.DeviceState.OPEN)
        {
            if (deviceState != LBDeviceProperties.DeviceState.OPENING)
            {
                Throwable stack = new Throwable();
                Timber.e(stack,"transmit packet attempted when connection is not open (state %d)", deviceState);
            }
        }

        LBDeviceBLE.Transfer transfer = new LBDeviceBLE.Transfer();
        transfer.data = data;
        transfer.address = address;
        transfer.type = LBDeviceBLE.Transfer.TRANSFER_TYPE_UPDATE;
        transfers.add(transfer);

        send();
    }

    /**
     * Returns without work when the list is empty or the bulk service is busy. Otherwise it starts
     * exactly one bulk operation: either the leading run of EXECUTE transfers combined into one
     * packet, or a single UPDATE. For example, with a max length of 20 and a queue of EXECUTE 8,
     * EXECUTE 10, EXECUTE 5, UPDATE, it sends 18 bytes, then the 5-byte execute on the next call,
     * then the update.
     */
    @Override
    void send()
    {
        Timber.v("send: transfers queue size: %d", transfers.size());
        if ( bulkTransferService == null || transfers.isEmpty() || bulkTransferService.isActive() )
        {
            return;
        }

        // attempt to combine execute operations
        LBPacket packet = new LBPacket();

        while (!transfers.isEmpty())
        {
            Transfer transfer = transfers.get(0);
            if (transfer.type != Transfer.TRANSFER_TYPE_EXECUTE)
            {
                break;
            }
            // Appends only while the running total fits, so each packet stays within the service's
            // maximum length.
            if (packet.position() + transfer.data.length <= bulkTransferService.getMaxLength() )
            {
                // append
                packet.putByteArray(transfer.data);
                transfers.remove(0);
            }
            else
            {
                // An oversized first execute leaves the packet empty. The else branch below then
                // removes it and, since its type is not UPDATE, only logs it, so it is never sent.
                if (packet.position() == 0)
                {
                    // first packet was too big
                    Timber.d("LBDeviceMonitor send: Data length exceeds supported maximum for Length");
                }
                break;
            }
        }

        // execute
        if (packet.position() > 0)
        {
            bulkTransferService.execute(packet.getData());
        }
        else
        {
            // Update the data
            Transfer transfer = transfers.remove(0);

            if (transfer.type != Transfer.TRANSFER_TYPE_UPDATE)
            {
                Timber.e("Unexpected Transfer Type!");
            }
            else
            {
                bulkTransferService.update(transfer.address, transfer.data);
            }
        }

        // Any remaining transfers wait for the next delegate callback to call send() again.
        if (! transfers.isEmpty())
        {
           Timber.d("send: transfers queue size: %d", transfers.size());
        }
    }

    /**
     * Only CLOSED is logged here, which is less strict than txUpdateTransfer. The packet is queued
     * as an EXECUTE transfer and may be combined with its neighbours.
     */
    @Override
    void txPacket(LBPacket packet)
    {
        LBUtil.assertRunningOnUIThread();
        int deviceState = getProperties().getDeviceState();
        if ( deviceState == LBDeviceProperties.DeviceState.CLOSED)
        {
            Throwable stack = new Throwable();
            Timber.e(stack, "transmit packet attempted when connection is not open (state %d)", deviceState);
        }

        Transfer transfer = new Transfer();
        transfer.data = packet.getData();
        transfer.type = Transfer.TRANSFER_TYPE_EXECUTE;
        transfers.add(transfer);

        send();
    }

    // service/characteristic management

    void registerCharacteristics(LBDeviceService service, List<BluetoothGattCharacteristic> characteristics)
    {
        // The service is appended without a duplicate check, so registering the same service and
        // characteristic twice delivers each event to it twice.
        for (BluetoothGattCharacteristic characteristic : characteristics)
        {
            ArrayList<LBDeviceService> list = servicesByCharacteristicUUID.get(characteristic.getUuid());
            if (list == null)
            {
                list = new ArrayList<>();
                servicesByCharacteristicUUID.put(characteristic.getUuid(), list);
            }
            list.add(service);
        }
    }

    /**
     * Enables notifications locally, then writes the enable value to the standard Client
     * Characteristic Configuration descriptor. On success the queue waits for onDescriptorWrite to
     * advance it.
     */
    void enableNotificationOperation(BluetoothGattCharacteristic characteristic)
    {
        // enable notification
        // Each failure below gets no descriptor write callback, so it advances the queue itself.
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, true))
        {
            Timber.d("Setting notify failed.");
            monitor.bluetoothQueue.nextOperation();
            return;
        }

        // set the notify descriptor on the remote device
        UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuid);
        if ( descriptor == null)
        {
            Timber.d("Setting notify descriptor not found.");
            monitor.bluetoothQueue.nextOperation();
            return;
        }

        if ( ! descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
        {
            Timber.d("Setting notify descriptor value failed.");
            monitor.bluetoothQueue.nextOperation();
            return;
        }
        if ( ! bluetoothGatt.writeDescriptor(descriptor))
        {
            Timber.d("Setting notify descriptor write failed.");
            monitor.bluetoothQueue.nextOperation();
        }

    }

    /**
     * An inner class, so run() calls the enclosing device's enableNotificationOperation on that
     * device's current gatt.
     */
    class EnableNotificationOperation extends LBBluetoothQueue.Operation
    {
        BluetoothGattCharacteristic characteristic;

        EnableNotificationOperation(LBDeviceBLE device, BluetoothGattCharacteristic characteristic)
        {
            super(device);
            this.characteristic = characteristic;
        }

        @Override
        public void run()
        {
            enableNotificationOperation(characteristic);
        }
    }

    /**
     * Characteristics are registered before their enables are queued, so the first notification
     * after the descriptor write is already routed.
     */
    void setNotifications(LBDeviceService service, List<BluetoothGattCharacteristic> characteristics)
    {
        // register
        registerCharacteristics(service, characteristics);

        // enable the notifications
        for (BluetoothGattCharacteristic characteristic : characteristics)
        {
            // Each enable runs as a queued operation, because the next operation only starts after
            // the descriptor write callback, or at once when the enable cannot be written.
            EnableNotificationOperation op = new EnableNotificationOperation(this, characteristic);
            monitor.bluetoothQueue.addOperation(op);
        }
    }

    /**
     * On success the queue stays blocked until onCharacteristicWrite calls nextOperation.
     */
    void writeCharacteristicOperation(BluetoothGattCharacteristic characteristic, byte[] value)
    {
        Timber.v("characteristic> write %s", LBUtil.byteArrayToHex(value));
        // A write that cannot start gets no write callback, so it advances the queue itself.
        if (!characteristic.setValue(value))
        {
            Timber.d("Failed to write value");
            monitor.bluetoothQueue.nextOperation();
        }
        else
        {
            if (!bluetoothGatt.writeCharacteristic(characteristic))
            {
                Timber.d("Failed to write value for characteristic.");
                monitor.bluetoothQueue.nextOperation();
            }
        }
    }

    class WriteCharacteristicOperation extends LBBluetoothQueue.Operation
    {
        BluetoothGattCharacteristic characteristic;
        byte[] value;

        WriteCharacteristicOperation(LBDeviceBLE device, BluetoothGattCharacteristic characteristic, byte[] value)
        {
            super(device);
            this.characteristic = characteristic;
            // Cloned so that later changes to the caller's array do not alter the bytes that are
            // queued.
            this.value = value.clone();
        }

        @Override
        public void run()
        {
            writeCharacteristicOperation(characteristic, value);
        }
    }

    /**
     * Queued rather than written at once, so writes reach the device in call order, one at a time,
     * and the call returns immediately.
     */
    void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value)
    {
        Timber.v("writeCharacteristic %s", LBUtil.byteArrayToHex(value));
        WriteCharacteristicOperation op = new WriteCharacteristicOperation(this, characteristic, value);
        monitor.bluetoothQueue.addOperation(op);
    }

    // MARK: LBBulkTransferService.Delegate

    @Override
    public void bulkTransferSuccess(byte[] data)
    {
        // Received bytes are buffered and decode() is repeated until it returns false; null means
        // nothing arrived. send() then starts the next transfer in either case.
        if ( data != null)
        {
            appendInputData(data);
            while (decode())
            {
                // keep decoding while complete packets remain
            }
        }

        send();
    }

    @Override
    public void bulkTransferError()
    {
        // The failed transfer is not queued again; sending simply moves on to the next one.
        send();
    }

    @Override
    public void bulkTransferUpdateComplete()
    {
        // Notifies observers only; it does not call send().
        for (LBDeviceObserver observer : observers)
        {
            observer.deviceUpdateTransfer();
        }
    }
}
