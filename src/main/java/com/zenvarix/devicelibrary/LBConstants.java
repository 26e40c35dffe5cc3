package com.zenvarix.devicelibrary;

/**
 * Constants used for packet parsing and such.
 */
public class LBConstants {

    /** Packet type LumoBase, to which a packet subtype below is added (get property is 0x0001) */
    public static final int PacketLumoBase = 0x0000;
    /** Packet type JSON */
    public static final int PacketJson = 0x8000;
    /** Preamble first character */
    public static final char Preamble0 = 90;        // character 'Z'
    /** Preamble second character */
    public static final char Preamble1 = 79;        // character 'O'
    /** Number of bytes used to define the preambles */
    public static final int PacketPreambleSize = 2;
    /** Number of bytes used in the header to describe packet type */
    public static final int PacketTypeSize = 2;
    /** Number of bytes used to describe payload length */
    public static final int PacketLengthSize = 2;
    /** Number of bytes used to describe messages CRC */
    public static final int PacketCRCSize = 2;
    /** Total number of bytes used for a messages header */
    public static final int PacketHeaderSize = PacketPreambleSize + PacketTypeSize + PacketLengthSize;
    /** Packet subtype get property */
    public static final int PacketGetProperty = 1;
    /** Packet subtype set property */
    public static final int PacketSetProperty = 2;
    /** Packet subtype mint*/
    public static final int PacketMint = 3;
    /** Packet subtype upload */
    public static final int PacketUpload = 4;
    /** Packet subtype motor on */
    public static final int PacketMotorOn = 5;
    /** Packet subtype indicator on */
    public static final int PacketIndicatorOnV0 = 6;
    /** Packet subtype update erase */
    public static final int PacketUpdateErase = 7;
    /** Packet subtype update commit */
    public static final int PacketUpdateCommit = 8;
    /** Packet subtype bluetooth test */
    public static final int PacketBluetoothTest = 9;
    /** Packet subtype enter mode*/
    public static final int PacketEnterMode = 10;
    /** Packet subtype notify property */
    public static final int PacketNotifyProperty = 11;
    /** Packet subtype restart */
    public static final int PacketRestart = 12;
    /** Packet subtype disconnect */
    public static final int PacketDisconnect = 13;
    /** Packet subtype indicator on */
    public static final int PacketIndicatorOn = 14;
    /** Packet subtype benchmark*/
    public static final int PacketBenchmark = 15;
    /** Packet subtype motor pulse */
    public static final int PacketMotorPulse = 16;

    /** Packet subtype metadata SoftID length */
    public static final int PacketMetadataSoftIDLength = 32;

    /** Property subtype version */
    public static final int PropertyVersion = 1;
    /** Property subtype rtc */
    public static final int PropertyRTC = 2;
    /** Property subtype quiet */
    public static final int PropertyQuiet = 3;
    /** Property subtype sensing time */
    public static final int PropertySensingTime = 4;
    /** Property subtype hardware ID */
    public static final int PropertyHardwareID = 5;
    /** Property subtype communication */
    public static final int PropertyCommunication = 6;
    /** Property subtype battery state */
    public static final int PropertyBatteryState = 7;
    /** Property subtype storage states */
    public static final int PropertyStorageStates = 8;
    /** Property subtype update metadata */
    public static final int PropertyUpdateMetadata = 9;
    /** Property subtype update CRC's */
    public static final int PropertyUpdateCRCs = 10;
    /** Property subtype touch settings */
    public static final int PropertyTouchSettings = 11;
    /** Property subtype data bluetooth test report */
    public static final int PropertyBluetoothTestReport = 12;
    /** Property subtype accelerometer settings */
    public static final int PropertyAccelerometerSettings = 13;
    /** Property subtype plugin inactive */
    public static final int PropertyPluginInactive = 14;
    /** Property subtype touch inactive */
    public static final int PropertyTouchInactive = 15;
    /** Property subtype soft ID */
    public static final int PropertySoftID = 16;
    /** Property subtype stack usage */
    public static final int PropertyStackUsage = 17;
    /** Property subtype accelerometer self test */
    public static final int PropertyAccelerometerSelfTest = 18;
    /** Property subtype rtc self test */
    public static final int PropertyRTCSelfTest = 19;
    /** Property subtype mode settings */
    public static final int PropertyModeSettings = 20;
    /** Property subtype debug lock */
    public static final int PropertyDebugLock = 21;
    /** Property subtype metadata version 2 */
    public static final int PropertyUpdateMetadataV2 = 22;
    /** Property subtype battery state version 2 */
    public static final int PropertyBatteryStateV2 = 23;
    /** Property subtype button */
    public static final int PropertyButton = 29;
    /** Property subtype echo */
    public static final int PropertyEcho = 30;

    /** LED style steady */
    public static final int LedStyleSteady = 1;
    /** LED style breathe */
    public static final int LedStyleBreathe = 2;

    /** Inactive by user */
    public static final int InactiveByUser = 1;
    /** Inactive by mode */
    public static final int InactiveByMode = 2;
    /** Inactive by low battery */
    public static final int InactiveByLowBattery = 4;

    /** Active on */
    public static final int ActiveOn = 1;
    /** Active off */
    public static final int ActiveOff =  0;

    /** Upload on */
    public static final int UploadOn = 1;
    /** Upload off */
    public static final int UploadOff = 0;

    /** Plugin on */
    public static final int PluginOn = 1;
    /** Plugin off */
    public static final int PluginOff = 0;

    /** Communication bit 1 */
    public static final int CommunicationUpload = 0x1;
    /** Communication bit 2 */
    public static final int CommunicationPlugin = 0x2;
    /** Communication bit 3 */
    public static final int CommunicationActive = 0x4;

    /** Goodbye flag */
    public static final int FlagGoodBye = 0x80;

    /** Restart mode graceful */
    public static final int RestartModeGraceful = 0x0;

    /** Size of a page of eeprom */
    public static final int EEPROMPageSize = 256;
    /** Size of a sector of eeprom */
    public static final int EEPROMSectorSize = 4096;
    /** Number of pages per sector of eeprom */
    public static final int EEPROMPagesPerSector = EEPROMSectorSize/EEPROMPageSize;

    /** Starting address of base program eeprom */
    public static final int ProgramBaseStart = 2*EEPROMSectorSize;
    /** Length of base program eeprom */
    public static final int ProgramBaseLength = 14*EEPROMSectorSize;
    /** Starting address of plugin program eeprom */
    public static final int ProgramPluginStart = 16*EEPROMSectorSize;
    /** Length of plugin program eeprom */
    public static final int ProgramPluginLength = 16*EEPROMSectorSize;
    /** Starting address of base firmware update storage eeprom */
    public static final int StorageUpdateFirmwareBaseStart = 0;
    /** Number of pages of base firmware update storage eeprom */
    public static final int StorageUpdateFirmwareBaseCount = 512;
    /** Starting address of plugin firmware update storage eeprom */
    public static final int StorageUpdateFirmwarePluginStart = 512;
    /** Number of pages of plugin firmware update storage eeprom */
    public static final int StorageUpdateFirmwarePluginCount = 512;

    /** Capability update */
    public static final int CapabilityUpdate = 1<<0;
    /** Capability encrypted */
    public static final int CapabilityEncrypted = 1<<1;
    /** Capability temperature */
    public static final int CapabilityTemperature = 1<<2;
    /** Capability decrypted */
    public static final int CapabilityDecrypted = 1<<16;

    /** Session option MTU 19 */
    public static final int SessionOptionsMTU19 = 1<<2;
    /** Session option debug enable */
    public static final int SessionDebugEnable = 1<<3;

    /** Upload page sensing */
    public static final int PageSensing = 1;
    /** Upload page diagnostics */
    public static final int PageDiagnostics = 4;

    /** Firmware encrypt flag false */
    public static final int updateFlagsUnEncrypted = 0<<0;
    /** Firmware encrypt flag true */
    public static final int updateFlagsEncrypted = 1<<0;

    /** metadata version unencrypted */
    public static final int updateMetadataVersionUnEncrypted = 2;
    /** metadata version encrypted */
    public static final int updateMetadataVersionEncrypted = 3;


    /** MTU size of 20 for sending packets.*/
    public static final int MTU = 20;

    /** Device disconnect initiated */
    public static final int DeviceDisconnectInitiated = 100;

    /**
     * LumoBase and LumoBack share the value 0x01, so this value alone cannot tell the two apart.
     */
    public static final int LumoBasePrimaryServiceUUID = 0x01;
    public static final int LumoBackPrimaryServiceUUID = 0x01;
    /**
     * LumoRun and LumoLift share the low byte 0x01 and differ only in the high byte.
     */
    public static final int LumoRunPrimaryServiceUUID = 0x0201;
    public static final int LumoLiftPrimaryServiceUUID = 0x0101;
}
