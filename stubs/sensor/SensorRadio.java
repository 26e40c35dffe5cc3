// Sensor stand-in: the sensor's Bluetooth LE radio, on Robolectric's Bluetooth shadows. It
// advertises the primary service and name to the phone's scans, serves the GATT services (bulk
// transfer 0x0002, radar 0x0003) to each BluetoothGatt the phone opens, holds the one link, and
// frames the bulk transfers: control records, 20-byte chunks, acks and CRCs.
package sensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Simulates the sensor's Bluetooth LE radio on Robolectric's Bluetooth shadows. It builds
 * advertising records from the name and primary service UUID and hands them to the phone's scans.
 * It also wraps the callback of each BluetoothGatt the phone opens in a Link that publishes the
 * services, records which notifications were enabled and passes each characteristic write to
 * written. Only the current link receives notifications, and connect clears all transfer state.
 * Outgoing packets wait in outbox and leave as one transfer at a time: a control record with id,
 * length and CRC, then 20-byte notifications. The next transfer leaves only after the phone writes
 * CLIENT_CONTROL. Incoming transfers collect data until the control record's length is reached,
 * then check the CRC and answer with an ack record.
 */
final class SensorRadio {
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID SERVER_CONTROL = PostureSensor.uuid(0x0201), SERVER_DATA = PostureSensor.uuid(0x0202),
            CLIENT_CONTROL = PostureSensor.uuid(0x0203), CLIENT_DATA = PostureSensor.uuid(0x0204), PING = PostureSensor.uuid(0x0301);
    static final int CHUNK = 20;

    private final PostureSensor sensor;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Map<BluetoothGatt, Link> links = new HashMap<>();
    private Link link;                                   // the phone currently connected, if any
    boolean inRange = true;

    private ByteBuffer serverControl;                    // app -> sensor transfer in progress
    private final ByteArrayOutputStream serverData = new ByteArrayOutputStream();
    private final ByteArrayOutputStream outbox = new ByteArrayOutputStream();
    private boolean clientBusy;                          // sensor -> app transfer awaiting its ack
    private int clientId;

    SensorRadio(PostureSensor sensor, Context context, String address, String name) {
        this.sensor = sensor;
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) shadowOf(scanner).addScanResult(advertisement(name)); // seen by scans started later
    }

    /** One advertising burst, heard by the scans running now (LE scanner and legacy LE scan). */
    void advertise(String name) {
        if (!inRange) return;
        ScanResult result = advertisement(name);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, result.getRssi(), result.getScanRecord().getBytes());
        }
    }

    private ScanResult advertisement(String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        UUID primary = PostureSensor.PRIMARY;
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(primary.getLeastSignificantBits()).putLong(primary.getMostSignificantBits()).array();
        byte[] record = new Bytes().u8(2).u8(0x01).u8(0x06)              // flags
                .u8(17).u8(0x07).bytes(uuid)                             // complete list of 128-bit UUIDs
                .u8(text.length + 1).u8(0x09).bytes(text).array();       // complete local name
        // The signal strength is fixed at -55 here, whereas on Android a ScanResult carries the
        // RSSI measured for each received advertisement.
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -55, System.nanoTime());
    }

    // ---- links --------------------------------------------------------------------------------

    /** A new BluetoothGatt from the phone: give it our services and, when in range a moment later, connect. */
    private void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link l = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(l);
        links.put(gatt, l);
        for (BluetoothGattService s : l.services()) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if (c.getDescriptor(CCCD) != null) shadow.allowCharacteristicNotification(c);
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (inRange && !shadow.isClosed() && !isConnected()) connect(l);
        });
    }

    private void connect(Link l) {
        link = l;
        l.notifying.clear();
        serverControl = null;
        serverData.reset();
        outbox.reset();
        clientBusy = false;
        sensor.linkUp();
        l.app.onConnectionStateChange(l.gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** The link goes down, as when the sensor leaves, reboots or says goodbye. */
    void drop(int status) {
        if (link == null) return;
        Link l = link;
        link = null;
        l.app.onConnectionStateChange(l.gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** An auto-connect BluetoothGatt the phone still holds open finds the sensor again. */
    void reconnectLater() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!inRange || isConnected()) return;
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            for (int i = gatts.size() - 1; i >= 0; i--) {
                if (!shadowOf(gatts.get(i)).isClosed()) { connect(links.get(gatts.get(i))); return; }
            }
        });
    }

    boolean isConnected() {
        return link != null && !shadowOf(link.gatt).isClosed();
    }

    void notify(UUID uuid, byte[] value) {
        if (link == null || !link.notifying.contains(uuid)) return;  // the phone must have enabled it
        BluetoothGattCharacteristic c = link.chars.get(uuid);
        c.setValue(value);
        link.app.onCharacteristicChanged(link.gatt, c, value);
    }

    // ---- bulk transfer --------------------------------------------------------------------------

    /** Queues packets for the phone; they leave as client transfers, one in flight at a time. */
    void send(byte[] packets) {
        outbox.write(packets, 0, packets.length);
        flush();
    }

    private void flush() {
        if (clientBusy || outbox.size() == 0 || !isConnected()) return;
        byte[] data = outbox.toByteArray();
        outbox.reset();
        clientBusy = true;
        clientId = (clientId + 1) & 0xff;
        notify(CLIENT_CONTROL, Bytes.control(1, 0, 0, clientId, data.length, Bytes.crc16(data, 0, data.length), 0));
        for (int i = 0; i < data.length; i += CHUNK) {
            notify(CLIENT_DATA, Arrays.copyOfRange(data, i, Math.min(data.length, i + CHUNK)));
        }
    }

    private void written(UUID uuid, byte[] value) {
        if (uuid.equals(CLIENT_CONTROL)) {                    // the phone acks our transfer
            clientBusy = false;
            flush();
        } else if (uuid.equals(SERVER_CONTROL) && value.length >= 12 && value[0] == 2) {
            serverControl = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            serverData.reset();
        } else if (uuid.equals(SERVER_DATA) && serverControl != null) {
            serverData.write(value, 0, value.length);
            int length = serverControl.getShort(4) & 0xffff;
            if (serverData.size() < length) return;
            ByteBuffer control = serverControl;
            serverControl = null;
            byte[] data = Arrays.copyOf(serverData.toByteArray(), length);
            int action = control.get(1), crc = control.getShort(6) & 0xffff, address = control.getInt(8);
            boolean ok = Bytes.crc16(data, 0, length) == crc;
            if (ok && action == 1) sensor.writeFlash(address, data);
            if (ok && action == 0) sensor.received(data);
            notify(SERVER_CONTROL, Bytes.control(2, action, ok ? 1 : 2, control.get(3), length, crc, address));
            flush();
        }
    }

    /** Sits between the phone's BluetoothGatt and its callback: sees every write the phone makes. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<>();
        final Set<UUID> notifying = new HashSet<>();

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        List<BluetoothGattService> services() {
            int write = BluetoothGattCharacteristic.PROPERTY_WRITE, notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            return Arrays.asList(service(0x0101),
                    service(0x0002, 0x0201, write | notify, 0x0202, write, 0x0203, write | notify, 0x0204, notify),
                    service(0x0003, 0x0301, notify));
        }

        private BluetoothGattService service(int id, int... characteristics) {
            BluetoothGattService s = new BluetoothGattService(PostureSensor.uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 0; i < characteristics.length; i += 2) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(PostureSensor.uuid(characteristics[i]),
                        characteristics[i + 1], BluetoothGattCharacteristic.PERMISSION_WRITE);
                if ((characteristics[i + 1] & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                }
                s.addCharacteristic(c);
                chars.put(c.getUuid(), c);
            }
            return s;
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            app.onConnectionStateChange(g, status, state);
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CCCD) && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(d.getCharacteristic().getUuid());
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            if (this == link) written(c.getUuid(), value);
        }
    }
}
