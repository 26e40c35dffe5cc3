package com.zenvarix.lumokit.core;

import com.zenvarix.devicelibrary.LBDeviceProperties;
import com.zenvarix.devicelibrary.LBFirmware;

/**
 * Implemented by the app to receive sensor events. onOwnerMismatch gets only the owner string and
 * not the sensor.
 */
public interface LKSensorManagerDelegate {

    /**
     * Called when a sensor connects.
     * @param sensor The sensor to be managed
     */
    void onConnect(LKSensor sensor);

    /**
     * Called when a sensor has been owned.
     * @param sensor The sensor to be managed
     */
    void onSensorOwn(LKSensor sensor);

    /**
     * Called when a sensor disconnects.
     * @param sensor The sensor that notified a disconnect.
     * @param reasonCode The reason of the disconnect.
     */
    void onDisconnect(LKSensor sensor, DisconnectReasonCode reasonCode);

    /**
     * Called when the sensor is owned by a different user.
     * @param owner The user that owns the sensor.
     */
    void onOwnerMismatch(String owner);

    /**
     * Called when a sensor is tapped.
     * @param sensor The sensor that was tapped.
     */
    void onDevicePress(LKSensor sensor);

    /**
     * Called when the plugin firmware transfer to a sensor is complete.
     * @param sensor The sensor that is being updated.
     */
    void onFirmwareTransferComplete(LKSensor sensor);

    /**
     * Called as plugin firmware transmits to a sensor.
     * @param progress The progress of the update.
     */
    void onFirmwareUpdateProgress(double progress);

    /**
     * Called when the plugin firmware transfer to a sensor succeeded.
     * @param sensor The sensor that is being updated.
     * @param original The firmware before the update.
     * @param upgrade The firmware after the update.
     */
    void onFirmwareTransferSuccess(LKSensor sensor, LBFirmware original, LBFirmware upgrade);

    /**
     * Called when the plugin firmware commit on a sensor is complete.
     * @param sensor The sensor that is being updated.
     */
    void onFirmwareCommitComplete(LKSensor sensor);

    /**
     * Called when a sensor finishes a successful calibration
     * @param sensor The sensor that was calibrated
     */
    void onCalibration(LKSensor sensor);

    /**
     * Called when the sensor core sees a message that isn't handled.
     */
    void handleUnprocessedJson(LBDeviceProperties.DeviceJson payload);



    /**
     * Reasons for a sensor disconnect.
     */
    enum DisconnectReasonCode {

        DISCONNECT_CLEAN,

        DISCONNECT_WITH_ERRCODE_0,

        DISCONNECT_WITH_ERRCODE_8,

        DISCONNECT_WITH_ERRCODE_22,

        DISCONNECT_WITH_ERRCODE_257,

        DISCONNECT_UNKNOWN;


        /**
         * Maps a device status code to the DisconnectReasonCode.
         * @param code The device status code
         * @return The DisconnectReasonCode
         */
        static DisconnectReasonCode fromDeviceStatusCode(int code) {

            // Any code that is not listed maps to DISCONNECT_UNKNOWN, so null is never returned.
            DisconnectReasonCode ret = DISCONNECT_UNKNOWN;

            switch(code) {
                // These case labels must stay distinct compile-time int constants, or the switch
                // won't compile. DEVICE_DISCONNECT_WITH_ERRCODE_0 maps to its own value and is
                // kept apart from DEVICE_DISCONNECT_SUCCESS, which is the clean disconnect.
                case LBDeviceProperties.DeviceStatusCode.DEVICE_DISCONNECT_WITH_ERRCODE_0:
                    ret = DISCONNECT_WITH_ERRCODE_0;
                    break;
                case LBDeviceProperties.DeviceStatusCode.DEVICE_DISCONNECT_SUCCESS:
                    ret = DISCONNECT_CLEAN;
                    break;
                case LBDeviceProperties.DeviceStatusCode.DEVICE_DISCONNECT_WITH_ERRCODE_8:
                    ret = DISCONNECT_WITH_ERRCODE_8;
                    break;
                case LBDeviceProperties.DeviceStatusCode.DEVICE_DISCONNECT_WITH_ERRCODE_22:
                    ret = DISCONNECT_WITH_ERRCODE_22;
                    break;
                case LBDeviceProperties.DeviceStatusCode.DEVICE_DISCONNECT_WITH_ERRCODE_257:
                    ret = DISCONNECT_WITH_ERRCODE_257;
                    break;
                default:
                    break;
            }

            return ret;
        }
    }
}
