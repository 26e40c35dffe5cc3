/*
 * Listens on a ping characteristic for goodbye notices. The service is tied to two custom service
 * UUIDs. configure looks for a characteristic matching either of two ping UUIDs, keeping the last
 * match, and only if one is found does it subscribe to notifications and mark itself configured.
 * Each notification is read as a service-type byte and a flags byte; if the goodbye flag is set, a
 * reason byte follows and is passed to device.onGoodBye.
 */
package com.zenvarix.devicelibrary;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

@SuppressWarnings("unused")
class LBRadarService extends LBDeviceService {

    BluetoothGattCharacteristic pingCharacteristic;

    LBRadarService(LBDeviceBLE device) {
        // The service is associated with two custom service UUIDs, 3 and 19, in LBDeviceProfile's
        // custom scheme.
        super(device, new HashSet<>(Arrays.asList(
                LBDeviceProfile.customUUID(3),
                LBDeviceProfile.customUUID(19))
        ));
    }

    @Override
    public void configure() {
        UUID radarPingServiceUUID_20 = LBDeviceProfile.customUUID(769);
        UUID radarPingServiceUUID_19 = LBDeviceProfile.customUUID(785);

        List<BluetoothGattService> serviceList = device.bluetoothGatt.getServices();

        for(BluetoothGattService service: serviceList) {
            List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();

            for (BluetoothGattCharacteristic characteristic : characteristicList) {
                if (characteristic.getUuid().equals(radarPingServiceUUID_19)) {
                    pingCharacteristic = characteristic;
                    continue;
                }
                if (characteristic.getUuid().equals(radarPingServiceUUID_20)) {
                    pingCharacteristic = characteristic;
                    continue;
                }

            }
        }

        // With no match, configured stays false and no notifications are requested.
        if (pingCharacteristic == null) {
            Timber.d("required characteristics not found");
            return;
        }

        device.setNotifications(this, Collections.singletonList(pingCharacteristic));
        configured = true;
    }

    @Override
    public void unconfigure() {
        super.unconfigure();
        pingCharacteristic = null;
        configured = false;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
        Timber.d("onCharacteristicChanged %s", characteristic.getUuid());

        // Three bytes are the type, the flags and a possible reason; shorter updates are rejected
        // even when the goodbye flag would be clear.
        if (value.length < 3) {
            Timber.e("Invalid radar ping characteristic update");
            return;
        }

        LBPacket packet = new LBPacket(value);

        int serviceType = packet.getUInt8();
        int flags = packet.getUInt8();
        // A bit test; if flags contains the FlagGoodBye bit, the result is nonzero and a reason
        // byte is read.
        boolean hasPayload = ((flags & LBConstants.FlagGoodBye) != 0);
        if (hasPayload) {
            int reason = packet.getUInt8();
            device.onGoodBye(reason);
        }
    }
}
