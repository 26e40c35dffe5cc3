/*
 * Finds two custom characteristics on a connected GATT device, for the service UUID set taken from
 * the device's monitor. configure walks every characteristic of every discovered service and keeps
 * the last match for each UUID. It sets no notifications and marks the service configured even if
 * neither characteristic was found. unconfigure clears both references and the flag.
 */
package com.zenvarix.devicelibrary;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

class LBLumoService extends LBDeviceService {

    BluetoothGattCharacteristic activityCharacteristic;
    BluetoothGattCharacteristic optionsCharacteristic;

    LBLumoService(LBDeviceBLE device) {
        // The base class receives the monitor's primary service UUID set, not a fixed list like
        // the other services.
        super(device, device.monitor.primaryServiceUUIDs);
    }

    @Override
    public void configure() {
        UUID activityUUID = LBDeviceProfile.customUUID(4097);
        UUID optionsUUID = LBDeviceProfile.customUUID(4098);

        List<BluetoothGattService> serviceList = device.bluetoothGatt.getServices();

        for(BluetoothGattService service: serviceList) {
            List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();

            for (BluetoothGattCharacteristic characteristic : characteristicList) {
                if (characteristic.getUuid().equals(activityUUID)) {
                    activityCharacteristic = characteristic;
                    continue;
                } else if (characteristic.getUuid().equals(optionsUUID)) {
                    optionsCharacteristic = characteristic;
                }
            }
        }

        // This is set whether or not either characteristic matched, so code using
        // activityCharacteristic or optionsCharacteristic must handle null.
        configured = true;
    }

    @Override
    public void unconfigure() {
        super.unconfigure();
        activityCharacteristic = null;
        optionsCharacteristic = null;
        configured = false;
    }
}
