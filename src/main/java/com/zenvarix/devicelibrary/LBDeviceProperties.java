/*
 * Holds the state the library keeps about one device, as plain data objects with getters and
 * setters and no checks on the values stored. The top-level object groups a version, mode,
 * battery, storage, update and touch holder with radio, identity and timing fields, and each
 * holder stays null until its setter is called. The only logic is in DeviceBatteryState, where
 * updateBatteryChargeModel turns the most recently stored voltage and charge current into a
 * smoothed charge fraction. Callers therefore set voltage, current and the charging flag first,
 * then call the update, then read getBatteryCharge.
 */
package com.zenvarix.devicelibrary;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Final and not otherwise restricted, so anyone holding a reference can replace any nested holder
 * through its setter.
 */
public final class LBDeviceProperties {
    //user app should use the following values to differentiate closed/open/opening/closing states
    public static class DeviceState {
        /**
         * Plain int codes that are not an enum, so setDeviceState accepts any int, including
         * values outside 0 to 3.
         */
        public static final int CLOSED = 0;
        public static final int OPENING = 1;
        public static final int OPEN = 2;
        public static final int CLOSING = 3;
    }

    public static class DeviceStatusCode {
        //user app should use the following constants to differentiate errors
        public static final int DEVICE_DISCONNECT_WITH_ERRCODE_0 = 0;
        public static final int DEVICE_DISCONNECT_WITH_ERRCODE_8 = 8;

        public static final int DEVICE_DISCONNECT_WITH_ERRCODE_22 = 22;

        public static final int DEVICE_DISCONNECT_WITH_ERRCODE_133 = 133;

        /**
         * Written in hex, but 0x81 is 129 and 0x101 is 257, so each constant's value matches the
         * number in its name.
         */
        public static final int DEVICE_DISCONNECT_WITH_ERRCODE_129 = 0x00000081;

        public static final int DEVICE_DISCONNECT_WITH_ERRCODE_257 = 0x101;

        /**
         * Success codes 3 and 4 do not collide with any of the disconnect error codes above.
         */
        public static final int DEVICE_CONNECT_SUCCESS = 0x003;
        public static final int DEVICE_DISCONNECT_SUCCESS = 0x004;
    }

    public static class DeviceButton {
        /**
         * Public fields with no accessors; callers read and write them directly.
         */
        public boolean state;
        public long time;
    }

    public static class DeviceStorageState
    {
        /**
         * Only type has a getter and setter; the other fields below keep the defaults written
         * here.
         */
        private int type = 0;
        private int startPage = 0;
        private int pageCount = 0;
        private int recordSize = 0;
        private int usedPageCount = 0;
        private int firstUsedPage = 0;
        private long timeInterval = 0;
        private int priority = 0;
        private boolean isDataSeries = false;
        private boolean upload = false;
        private boolean flushOnIdle = false;

        public int getType() {
            return type;
        }
        public void setType(int val) {
            type = val;
        }
    }

    public static class DeviceBatteryState
    {
        /**
         * The 0.50 V span between these two bounds maps linearly to 0 to 1 charge, so each 0.05 V
         * adds 0.1.
         */
        private static final double MIN_BATTERY_VOLTAGE = 3.60;
        private static final double MAX_BATTERY_VOLTAGE = 4.10;
        /**
         * A charge current of 0 maps to a current-based charge of 1 and 0.10 maps to 0; anything
         * above 0.10 gives a negative value that the clamp raises to 0.
         */
        private static final double MAX_CHARGE_CURRENT = 0.10;
        private static final double TOP_OFF_FRACTION = 0.40;    // relative weight of charge current in determining batteryCharge in a charging device
        private static final int HISTORY_LEN = 5;               // number of samples kept to smooth battery charge readings
        private static final double MAX_UPWARD_CHANGE = 0.01;   // largest step of the smoothed charge per update
        private static final double MAX_DOWNWARD_CHANGE = -0.00; // any change below this counts as a downward step

        private double temperature;
        private double batteryVoltage;
        private boolean hasUSBPower;
        private boolean isCharging;
        private double chargeCurrent;
        private double systemCurrent;

        // modeled battery charge based on voltage and current
        private ArrayList<Double> chargeHistory = new ArrayList<>();
        /**
         * Holds the smoothed result and also feeds the next update, both as the base for the
         * charging blend and as the reference for the step limit and the rise-only or fall-only
         * rule.
         */
        private double batteryCharge = 0.0;

        public double getBatteryVoltage() {
            return batteryVoltage;
        }

        public boolean hasUSBPower() {
            return hasUSBPower;
        }

        public boolean isCharging() {
            return isCharging;
        }

        public double getChargeCurrent() {
            return chargeCurrent;
        }

        public void setTemperature(double temperature) {
            this.temperature = temperature;
        }

        public void setBatteryVoltage(double bVoltage) { batteryVoltage = bVoltage; }
        public void setHasUsbPower(boolean usbPwr) {
            hasUSBPower = usbPwr;
        }
        public void setIsCharging(boolean chargingVal) { isCharging = chargingVal; }
        public void setChargeCurrent(double chargeCurrentVal) { chargeCurrent = chargeCurrentVal; }
        public void setSystemCurrent(double sysCurrentVal) { systemCurrent = sysCurrentVal; }
        public void setBatteryCharge(double batteryChargeVal) {
            batteryCharge = batteryChargeVal;
        }

        public double getBatteryCharge() { return batteryCharge; }

        /**
         * After this, the next updateBatteryChargeModel call has a one-entry history and takes its
         * sample unsmoothed.
         */
        public void clearBatteryChargeModel()
        {
            chargeHistory.clear();
            batteryCharge = 0.0;
        }

        // Maps battery voltage (and charge current while charging) to a charge fraction in [0, 1],
        // smoothed over the last HISTORY_LEN samples with the extremes dropped and the step size limited.
        public void updateBatteryChargeModel()
        {
            double voltageRange = MAX_BATTERY_VOLTAGE-MIN_BATTERY_VOLTAGE;
            // linear mapping of voltage to charge
            double charge = (getBatteryVoltage()-MIN_BATTERY_VOLTAGE)/voltageRange;
            // Example: 3.85 V gives (3.85 - 3.60) / 0.50 = 0.5, while 4.20 V gives 1.2, which the
            // clamp lowers to 1.
            charge = (charge >= 1)? 1: (charge < 0)? 0: charge; // constrain output

            if (isCharging())
            {
                // while charging, blend the falling charge current with the previous charge estimate
                double chargeFromCurrent = (MAX_CHARGE_CURRENT - getChargeCurrent())/MAX_CHARGE_CURRENT;
                // With chargeFromCurrent = 0.5 and a previous charge of 0.8, this gives 0.5*0.4 + 0.8*0.6 = 0.68.
                // It depends on batteryCharge, so the result changes if clearBatteryChargeModel()
                // runs first and resets it to 0.
                charge = chargeFromCurrent*TOP_OFF_FRACTION + batteryCharge*(1-TOP_OFF_FRACTION); // current estimate weighted 40/60 against previous charge
                charge = (charge >= 1)? 1: (charge < 0)? 0: charge; //// constrain output
            }
            // The history is ordered oldest first, so removing index 0 drops the oldest sample
            // once a sixth one arrives.
            chargeHistory.add(charge);
            if (chargeHistory.size() > HISTORY_LEN) chargeHistory.remove(0); // keep our history at suggested length

            // The first sample after construction or a clear is taken as the charge directly, with
            // no averaging, step limit or direction rule.
            if (chargeHistory.size() == 1)
                batteryCharge = charge;
            else
            {
                // scan for outliers
                double lowest = 1;
                // Starting lowest at 1 and highest at -1 works because every stored sample has
                // been clamped to 0 to 1, so the first value replaces both.
                double highest = -1;
                double sum = 0;
                for (int i=0; i<chargeHistory.size(); ++i)
                {
                    double v = chargeHistory.get(i);
                    sum += v;
                    if (v < lowest) lowest = v;
                    if (v > highest) highest = v;
                }
                // With two samples this is a plain mean; from three on, one lowest and one highest
                // are dropped. Example: samples 0.5, 0.6, 0.7, 0.9, 0.4 sum to 3.1, and removing
                // 0.4 and 0.9 gives 1.8 / 3 = 0.6.
                charge = (chargeHistory.size() < 3)? sum/chargeHistory.size() : ((sum - lowest - highest)/(chargeHistory.size()-2));
                // A trimmed mean of exactly 1 skips the step limit, so a full battery can be
                // reported at once instead of climbing 0.01 per update.
                if (charge < 1)
                {
                    double diff = charge - batteryCharge;
                    // Upward moves are capped per call. Example: with batteryCharge at 0.50 and a
                    // trimmed mean of 0.58, diff is 0.08 and the result is 0.51.
                    charge = (diff > MAX_UPWARD_CHANGE)? batteryCharge + MAX_UPWARD_CHANGE : (diff < MAX_DOWNWARD_CHANGE)? batteryCharge - MAX_UPWARD_CHANGE : charge;
                }
                // This reads the field directly rather than through isCharging(), with the same
                // effect. While charging, the stored charge can only rise; otherwise it can only
                // fall, so noisy readings never move it the wrong way.
                if (isCharging)
                {
                    if (charge > batteryCharge) batteryCharge = charge;
                }
                else
                {
                    if (charge < batteryCharge) batteryCharge = charge;
                }
            }
        }
    }

    public static class DeviceModeSettings {
        /**
         * Units for the durations, and ranges for the cycle count and level, are not defined or
         * checked here.
         */
        private double holdDuration;
        private int vibrateCycles;
        private int vibrateLevel;
        private double vibrateOnDuration;
        private double vibrateOffDuration;

        public double getHoldDuration() {
            return holdDuration;
        }

        public int getVibrateCycles() {
            return vibrateCycles;
        }

        public int getVibrateLevel() {
            return vibrateLevel;
        }

        public double getVibrateOnDuration() {
            return vibrateOnDuration;
        }

        public double getVibrateOffDuration() {
            return vibrateOffDuration;
        }

        public void setHoldDuration(double val) {
            holdDuration = val;
        }
        public void setVibrateCycles(int val) {
            vibrateCycles = val;
        }
        public void setVibrateLevel(int val) {
            vibrateLevel = val;
        }
        public void setVibrateOnDuration(double val) {
            vibrateOnDuration = val;
        }
        public void setVibrateOffDuration(double val) {
            vibrateOffDuration = val;
        }
    }

    public static class DeviceTouchSettings {
        /**
         * Plain int holder for touch tuning values; no range checks are done on set.
         */
        private int lowPower;
        private int atiTarget;
        private int buttonAtiBase;
        private int buttonThreshold;
        private int wearAtiBase;
        private int wearThreshold;

        public int getLowPower() { return lowPower; }
        public int getAtiTarget() { return atiTarget; }
        public int getButtonAtiBase() { return buttonAtiBase; }
        public int getButtonThreshold() { return buttonThreshold; }
        public int getWearAtiBase() { return wearAtiBase; }
        public int getWearThreshold() { return wearThreshold; }

        public void setLowPower(int val) { lowPower = val; }
        public void setAtiTarget(int val) { atiTarget = val; }
        public void setButtonAtiBase(int val) { buttonAtiBase = val; }
        public void setButtonThreshold(int val) { buttonThreshold = val; }
        public void setWearAtiBase(int val) { wearAtiBase = val; }
        public void setWearThreshold(int val) { wearThreshold = val; }

    }

    public static class DeviceJson {
        private String debugMsg;
        /**
         * Held under a different name from its accessors, getLumoMsg and setLumoMsg.
         */
        private JSONObject messageFromLumo;

        public String getDebugMsg() {
            return debugMsg;
        }
        public JSONObject getLumoMsg() { return messageFromLumo; }

        public void setDebugMsg(String msg) {
            debugMsg = msg;
        }
        public void setLumoMsg(JSONObject msg) {
            messageFromLumo = msg;
        }

        /**
         * Returns the same string as getDebugMsg, so it is null until setDebugMsg is called.
         */
        public String description() { return debugMsg; }
    }

    public static class DeviceUpdateMetadata {
        private int type;
        private int version;
        private int revision;
        private int length;
        /**
         * Exposed through getTimeInterval and setTimeInterval rather than under its own name.
         */
        private long time;
        /**
         * The byte arrays are stored and returned by reference, so a caller changing an array
         * after setting it also changes what later getters return.
         */
        private byte[] digest;
        private int flags;
        private byte[] encryptedDigest;
        private byte[] encryptedInitialization;

        public int getType() {
            return type;
        }
        public int getVersion() {
            return version;
        }
        public int getRevision() {
            return revision;
        }
        public int getLength() {
            return length;
        }
        public long getTimeInterval() {
            return time;
        }
        public byte[] getDigest() {
            return digest;
        }

        public void setType(int type) {
            this.type = type;
        }
        public void setRevision(int rev) { revision = rev; }
        public void setVersion(int ver) { version = ver; }
        public void setLength(int len) { length = len; }
        public void setTimeInterval(long time) { this.time = time; }
        public void setDigest(byte[] input) {
            digest = input;
        }

        public int getFlags() {
            return flags;
        }
        public byte[] getEncryptedDigest() {
            return encryptedDigest;
        }

        public void setFlags(int flags) {this.flags = flags; }
        public void setEncryptedDigest(byte[] encryptDigest) {
            encryptedDigest = encryptDigest;
        }

        public byte[] getEncryptedInitialization() {
            return encryptedInitialization;
        }
        public void setEncryptedInitialization(byte[] encryptInitialization) {
            encryptedInitialization = encryptInitialization;
        }
    }

    public static class DeviceVersion {
        /**
         * Each part is a separate int, and no ordering or comparison between versions is provided.
         */
        private int major;
        private int minor;
        private int revision;
        private int capabilities;

        public int getMajor() {
            return major;
        }
        public int getMinor() {
            return minor;
        }
        public int getRevision() {
            return revision;
        }
        public int getCapabilities() {
            return capabilities;
        }

        public void setMajor(int majorValue) {
            major = majorValue;
        }
        public void setMinor(int minorValue) {
            minor = minorValue;
        }
        public void setRevision(int revValue) {
            revision = revValue;
        }
        public void setCapabilities(int capabilityValue) {
            capabilities = capabilityValue;
        }
    }

    /**
     * Returned by both getVersion and getBaseVersion, so the two getters always agree.
     */
    private DeviceVersion baseVersion;
    private DeviceModeSettings modeSettings;
    private DeviceBatteryState batteryState;
    private DeviceStorageState storageState;
    private DeviceUpdateMetadata updateMetadata;
    private DeviceTouchSettings touchSettings;
    private DeviceJson deviceJson;
    /**
     * Separate from date below; each is set and read only through its own accessor pair.
     */
    private Date buttonPressDate;
    private Date date;
    private int rssi;
    private String uuid;
    private String hardwareId;
    private String softId;
    /**
     * Meant to hold a DeviceState code, but setDeviceState stores any int, and a new object reads
     * 0, which equals DeviceState.CLOSED.
     */
    private int deviceState;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean isVibrationEnabled = false;
    private boolean isUpdateReady = false;

    public void setUpdateReadyFlag(boolean val) {
        this.isUpdateReady = val;
    }
    public boolean isUpdateReady(){
        return this.isUpdateReady;
    }
    public Date getButtonPressDate() {
        return this.buttonPressDate;
    }
    public void setButtonPressDate(Date date) {
        this.buttonPressDate = date;
    }
    public int getRssi() {
        return rssi;
    }
    public DeviceVersion getVersion() { return baseVersion; }
    public DeviceBatteryState getBatteryState() { return batteryState; }
    public DeviceStorageState getStorageState() { return storageState;}
    public String getHardwareId() { return hardwareId; }
    public DeviceUpdateMetadata getUpdateMetadata() {return updateMetadata;}
    public DeviceTouchSettings getTouchSettings() {return touchSettings;}

    public DeviceJson getDeviceJson() {return deviceJson;}

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
    public void setVersion(DeviceVersion version) {
        baseVersion = version;
    }
    public void setBatteryState(DeviceBatteryState batteryState) {
        this.batteryState = batteryState;
    }
    public void setStorageState(DeviceStorageState storageState) {this.storageState = storageState;}
    public void setUpdateMetadata(DeviceUpdateMetadata updateMetadata) {this.updateMetadata = updateMetadata;}
    public void setTouchSettings(DeviceTouchSettings touchSettings) {this.touchSettings = touchSettings;}
    public void setDeviceJson(DeviceJson deviceJson) {this.deviceJson = deviceJson; }

    public boolean isVibrationEnabled() {
        return isVibrationEnabled;
    }
    public void setVibrationEnabled(boolean value) {
        isVibrationEnabled = value;
    }

    public String getUuid() { return this.uuid; }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSoftId() {return this.softId;}
    public void setSoftId(String softId) {
        this.softId = softId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public int getDeviceState(){ return this.deviceState;}
    public void setDeviceState(int state){
        this.deviceState = state;
    }

    public DeviceModeSettings getModeSettings() { return this.modeSettings; }
    public void setModeSettings(DeviceModeSettings modeSettings) {
        this.modeSettings = modeSettings;
    }

    public DeviceVersion getBaseVersion() {
        return baseVersion;
    }

    public Date getDate() {
        return this.date;
    }
    public void setDate(Date date){
        this.date = date;
    }
}
