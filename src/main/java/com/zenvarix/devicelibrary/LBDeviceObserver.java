/*
 * Declares the callbacks through which an implementer receives device data. The callbacks cover
 * identity and version values, storage, battery, touch and mode settings, connection state with a
 * disconnect reason, the steps of a firmware update, and diagnostic uploads. Several of them carry
 * nested LBDeviceProperties types, and the java.util imports are there only for parameter types.
 * An implementer must supply every one of the 22 methods, because the interface declares no
 * defaults.
 */
package com.zenvarix.devicelibrary;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public interface LBDeviceObserver {
    void deviceJSON(LBDeviceProperties.DeviceJson deviceJson);
    void deviceVersion(LBDeviceProperties.DeviceVersion deviceVersion);
    void deviceHardwareId(String hardwareId);
    void deviceSoftId(String softId);
    void deviceStorageStates(ArrayList<LBDeviceProperties.DeviceStorageState> deviceStorageStates);
    void deviceSensingTime(Date deviceSensingTime);
    void deviceRTC(Date deviceRTC, boolean reset);
    void devicePluginInactive(HashMap<String, Integer> time);
    void deviceTouchInactive(HashMap<String, Integer> time);
    void deviceBatteryState(LBDeviceProperties.DeviceBatteryState deviceBatteryState);
    void deviceTouchSettings(LBDeviceProperties.DeviceTouchSettings deviceTouchSettings);
    void deviceState(int connectionState, int disconnectReason);
    void deviceButton(LBDeviceProperties.DeviceButton deviceButton);
    void deviceCommunication(HashMap<String, Integer> communication);
    void deviceEcho(int value);
    void deviceUpdateReady(LBDevice device, LBFirmware firmware, LBFirmware buildNumber);
    void deviceUpdateTransfer();
    void deviceUpdateGetCRCs(int startAddress, int length, int [] crcs);
    void deviceUpdateMetadata(ArrayList<LBDeviceProperties.DeviceUpdateMetadata> metadata);
    void deviceDiagnosticUpload(List<LBDevice.Diagnostic> records);
    void deviceModeSettings(LBDeviceProperties.DeviceModeSettings deviceModeSettings);
    void deviceQuiet(boolean isQuiet);
}
