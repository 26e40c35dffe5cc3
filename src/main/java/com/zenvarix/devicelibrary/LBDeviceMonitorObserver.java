package com.zenvarix.devicelibrary;

/**
 * Callbacks run on the thread that processes posted monitor events. Observers may be added or
 * removed during a callback, because the list is copy-on-write.
 */
public interface LBDeviceMonitorObserver {
    // An LBDevice was discovered
    void discoveredDevice(LBDevice device);

    // Device's button was pressed
    void devicePressed(LBDevice device);

    // Bluetooth adapter was turned on
    void bluetoothTurnedOn();

    // bluetooth adapter was turned off
    void bluetoothTurnedOff();
}
