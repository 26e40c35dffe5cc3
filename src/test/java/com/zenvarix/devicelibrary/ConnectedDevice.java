/*
 * A test helper that builds an LBDeviceBLE through LBDeviceMonitor against Robolectric's Bluetooth
 * shadows, brings it to a connected state with three discovered services, and records every
 * observer call. The constructor's order matters: the adapter is switched on, the device is opened
 * to get its GATT, the services and the observer are registered, and only then is the connection
 * announced and the main looper idled so discovery runs. Tests then feed sensor bytes with receive
 * and read what observers were given with received.
 */
package com.zenvarix.devicelibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * An LBDeviceBLE opened through LBDeviceMonitor against Robolectric's GATT shadows, connected and
 * service-discovered through its own GATT callbacks. receive() delivers bytes the way the sensor
 * does: a bulk transfer (client control, then 20-byte client data notifications).
 */
final class ConnectedDevice {
    static final String ADDRESS = "00:11:22:33:44:55";

    final LBDeviceBLE device;
    final List<Object[]> calls = new ArrayList<>(); // observer calls: {method name, args...}
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic clientControl;
    private final BluetoothGattCharacteristic clientData;
    /**
     * Pre-incremented in receive, so the first transfer carries identifier 1 and each later one
     * the next number.
     */
    private int transferId;

    ConnectedDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter())
                .setState(BluetoothAdapter.STATE_ON);
        device = (LBDeviceBLE) new LBDeviceMonitor(app).getDevice(ADDRESS);
        device.open();
        gatt = device.bluetoothGatt;

        // Kept in a local so its client control and client data characteristics can be fetched for
        // receive.
        BluetoothGattService bulk = service(2, 513, 514, 515, 516);
        shadowOf(gatt).addDiscoverableService(service(1));       // lumo
        shadowOf(gatt).addDiscoverableService(service(3, 785));  // radar ping
        shadowOf(gatt).addDiscoverableService(bulk);
        clientControl = bulk.getCharacteristic(LBDeviceProfile.customUUID(515));
        clientData = bulk.getCharacteristic(LBDeviceProfile.customUUID(516));

        // A dynamic proxy implements every LBDeviceObserver method at once and records each call
        // as its method name followed by its arguments, so tests can check any callback without a
        // hand-written observer.
        device.addObserver((LBDeviceObserver) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {LBDeviceObserver.class},
                (proxy, method, args) -> {
                    // Object methods are answered here and not recorded: equals is identity,
                    // hashCode is 0 and toString returns a fixed label.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? 0 : "observer";
                    }
                    List<Object> call = new ArrayList<>();
                    call.add(method.getName());
                    call.addAll(Arrays.asList(args));
                    calls.add(call.toArray());
                    return null;
                }));

        shadowOf(gatt).notifyConnection(ADDRESS); // -> connected() -> discoverServices()
        shadowOf(Looper.getMainLooper()).idle();
        // Three is the number of services added above; any other count stops the constructor with
        // that count in the message.
        if (device.servicesConfigured != 3) {
            throw new IllegalStateException("services not configured: " + device.servicesConfigured);
        }
        // Calls made during connection and discovery are dropped, so received() sees only what
        // later receives cause.
        calls.clear();
    }

    /**
     * Every characteristic gets the write and notify properties with write permission; a service
     * given no numbers, like the first one, has no characteristics.
     */
    private static BluetoothGattService service(int uuid, int... characteristics) {
        BluetoothGattService service = new BluetoothGattService(
                LBDeviceProfile.customUUID(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int c : characteristics) {
            service.addCharacteristic(new BluetoothGattCharacteristic(LBDeviceProfile.customUUID(c),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return service;
    }

    /** Sends bytes from the sensor as one bulk transfer, as the notifications would carry them. */
    void receive(byte[] bytes) {
        // The control packet holds, in order: the command, action, result, transfer identifier,
        // payload length, CRC over the whole payload and a 32-bit zero, all little-endian.
        LBPacket control = new LBPacket();
        control.setByteOrdering(ByteOrder.LITTLE_ENDIAN);
        control.putUInt8(LBBulkTransferService.BULK_TRANSFER_CMD_EXECUTE_ON_CLIENT);
        control.putUInt8(LBBulkTransferService.BULK_TRANSFER_ACTION_EVALUATE);
        control.putUInt8(LBBulkTransferService.BULK_TRANSFER_RESULT_NONE);
        control.putUInt8(++transferId);
        control.putUInt16(bytes.length);
        control.putUInt16(LBCRC.computeCRC(bytes, bytes.length));
        control.putUInt32(0);
        notify(clientControl, control.getData());
        // The payload is split into 20-byte notifications, the last one shorter; 45 bytes go out
        // as 20, 20 and 5.
        for (int i = 0; i < bytes.length; i += 20) {
            notify(clientData, Arrays.copyOfRange(bytes, i, Math.min(i + 20, bytes.length)));
        }
        // The notifications are delivered straight away, but work the device posts to the main
        // looper runs only when the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        // Calls the device's registered GATT callback directly, as the stack would on a
        // notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /** The first argument of every observer call to the named method, in order. */
    List<Object> received(String method) {
        List<Object> result = new ArrayList<>();
        for (Object[] call : calls) {
            // Calls to other methods are skipped, and each matching call contributes only its
            // first argument.
            if (call[0].equals(method)) {
                result.add(call[1]);
            }
        }
        return result;
    }

    /**
     * Joins the packets' bytes in the given order into one array, so several packets can travel in
     * one transfer.
     */
    static byte[] concat(LBPacket... packets) {
        LBPacket all = new LBPacket();
        for (LBPacket packet : packets) {
            all.putByteArray(packet.getData());
        }
        return all.getData();
    }
}
