/*
 * Base class for one BLE service: it stores the owning device and the service UUID set, and gives
 * empty configure, unconfigure and characteristic-callback methods that subclasses can override.
 * chunkLength starts at LBConstants.MTU.
 */
package com.zenvarix.devicelibrary;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Set;
import java.util.UUID;

public class LBDeviceService {

    LBDeviceBLE device;
    Set<UUID> serviceUUIDs;
    /**
     * Nothing in this class sets it, so isConfigured returns false unless a subclass assigns it.
     */
    boolean configured;
    int chunkLength;

    public LBDeviceService(LBDeviceBLE device, Set<UUID> serviceUUIDs) {
        chunkLength = LBConstants.MTU;
        this.device = device;
        this.serviceUUIDs = serviceUUIDs;
    }

    public void configure() {
    }

    public void unconfigure() {
    }

    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] response) {
    }

    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
    }

    public boolean isConfigured() {
        return configured;
    }

    public LBDeviceBLE getDevice() {
        return device;
    }

    public Set<UUID> getServiceUUIDs() {
        return serviceUUIDs;
    }

    public int getChunkLength() { return chunkLength; }
}
