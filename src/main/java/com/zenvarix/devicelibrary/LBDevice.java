package com.zenvarix.devicelibrary;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The base class for all device communication.
 */
public class LBDevice {
	final LBDeviceProperties properties = new LBDeviceProperties();
    /**
     * Iteration works on a snapshot, so an observer may add or remove observers inside a callback
     * without disturbing the notification in progress.
     */
    final CopyOnWriteArrayList<LBDeviceObserver> observers = new CopyOnWriteArrayList<LBDeviceObserver>();
	final LBExecutor executor = new LBExecutor();
    /**
     * Raw received bytes accumulate here until decode consumes whole frames.
     */
    final LBPacket inputData = new LBPacket();
    /**
     * Holds one upload page while its chunks arrive. uploadPage and uploadLength describe that
     * page.
     */
    final LBPacket uploadData = new LBPacket();
    int uploadPage;
    int uploadLength;

    static final int MAXIMUM_JSON_COMMAND_LENGTH = 100;

    public LBDeviceProperties getProperties() {
        return properties;
    }

    /**
	 * Gets the device name
	 * @return Device name
	 */
    public String getName() {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * Gets the device UUID
     * @return Device UUID
     */
    public String getUUID() {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * Gets the device executor
     * @return Device executor
     */
    public LBExecutor getExecutor() {
        return executor;
    }

    /**
     * Adds an observer for the device
     * @param observer The observer to add
     */
    public void addObserver(LBDeviceObserver observer) {
        observers.add(observer);
    }

    /**
     * Removes an observer for the device
     * @param observer The observer to remove
     */
    public void removeObserver(LBDeviceObserver observer) {
        observers.remove(observer);
    }


    /**
     * Opens the connection with the device
     */
    public void open() {
        throw new RuntimeException("Not Implemented");
    }


    /**
     * Closes the connection with the device
     */
    public void close() {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * Disconnects from the device
     */
    public void disconnect() {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * Sends the update transfer command to the device
     * @param offset The byte offset
     * @param data   The byte data array to be transferred
     */
    public void txUpdateTransfer(int offset, byte[] data) {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * Transmits the packet to the device
     * @param packet Packet object to be transmitted
     */
    void txPacket(LBPacket packet) {
        // Every tx method ends here, so a subclass must override this before any of them can send.
        throw new RuntimeException("Not Implemented");
    }

    /**
     * Sends the echo command to the device
     * @param value Value to be echoed
     */
    public void txEcho(int value) {
        Timber.d("txEcho");
        LBPacket packet = new LBPacket();
        // The echo travels as a get-property request, and the 32-bit reply reaches observers
        // through rxGetEcho.
        packet.start(LBConstants.PacketLumoBase + LBConstants.PacketGetProperty);
        packet.putUInt8(LBConstants.PropertyEcho);
        packet.putUInt32(value);
        packet.complete();
        txPacket(packet);
    }

    /**
     * Sends the mint command to the device
     * @param softId The soft id to be associated with the minted device
     */
    public void txMint(String softId) {
        Timber.d("txMint");
        LBPacket packet = new LBPacket();
        packet.start(LBConstants.PacketLumoBase + LBConstants.PacketMint);
        packet.putUInt8(0x00);
        packet.putUInt8('m');
        packet.putUInt8('i');
        packet.putUInt8('n');
        packet.putUInt8('t');
        // Characters outside ASCII are encoded as '?'. The length goes in one byte ahead of the
        // bytes themselves.
        byte[] asciiArray = softId.getBytes(Charset.forName("ASCII"));
        packet.putUInt8(asciiArray.length);
        packet.putByteArray(asciiArray);
        packet.complete();
        txPacket(packet);
    }

    /**
     * Sends the indicator on command to the device
     * @param duration Time duration for the indicator
     * @param indicatorStyle Indicator style
     * @param red Red color value
     * @param green Green color value
     * @param blue Blue color value
     * @param intensity Intensity of the indicator
     */
    public void txIndicatorOn(long duration, int indicatorStyle, int red, int green, int blue, int intensity) {
        Timber.d("txIndicatorOn");
        LBPacket packet = new LBPacket();
        packet.start(LBConstants.PacketLumoBase + LBConstants.PacketIndicatorOnV0);
        packet.putTimeInterval(duration);
        packet.putUInt8(indicatorStyle);
        packet.putUInt8(red);
        packet.putUInt8(green);
        packet.putUInt8(blue);
        packet.putUInt8(intensity);
        packet.complete();
        txPacket(packet);
    }

    /**
     * Sends the restart command to the device
     */
    public void txRestart() {
        Timber.d("txRestart");
        LBPacket packet = new LBPacket();
        packet.start(LBConstants.PacketLumoBase + LBConstants.PacketRestart);
        packet.putUInt8(0x00);
        packet.putUInt8('r');
        packet.putUInt8('e');
        packet.putUInt8('s');
        packet.putUInt8('t');
        packet.complete();
        txPacket(packet);
    }

    /**
     * Sends the disconnect command to the device
     */
    public void txDisconnect() {
        Timber.d("txDisconnect");
        LBPacket packet = new LBPacket();
        packet.start(LBConstants.PacketLumoBase + LBConstants.PacketDisconnect);
        packet.complete();
        txPacket(packet);
    }

    /**
     * Sets the state(s) of the flags indicated
     * @param stateNameValueMap A HashMap with the following keys
     *                          1. "upload", Value - 0 or 1
     *                          2. "plugin", Value - 0 or 1
     *                          3. "active", Value - 0 or 1
     */
    void txSetCommunication(HashMap<String, Integer> stateNameValueMap) {
        Timber.d("txSetCommunication");

        // All three flags are sent on every call. A missing key, or any value other than 1, clears
        // that flag, and a key mapped to null throws when unboxed.
        byte value = 0x00;
        if (stateNameValueMap.containsKey("upload") && stateNameValueMap.get("upload") == 1) {
            Timber.d("txSetCommunication: Setting upload flag");
            value |= LBConstants.CommunicationUpload;
        }

        if (stateNameValueMap.containsKey("plugin") && stateNameValueMap.get("plugin") == 1) {
            Timber.d("txSetCommunication: Setting plugin flag");
            value |= LBConstants.CommunicationPlugin;
        }

        if (stateNameValueMap.containsKey("active") && stateNameValueMap.get("active") == 1) {
            Timber.d("txSetCommunication: Setting active flag");
            value |= LBConstants.CommunicationActive;
        }

        LBPacket packet = new LBPacket();
        packet.start(LBConstants.PacketLumoBase + LBConstants.PacketSetProperty);
        packet.putUInt8(LBConstants.PropertyCommunication);
        packet.putUInt8(value);
        packet.complete();
        txPacket(packet);
    }

    /**
     * Sets the communication state of the device to the user defined states
     * @param communicationStateList ArrayList of the states defined in the following order:
     *                              1. "upload", Value type - integer (0 or 1)
     *                              2. "plugin", Value type - integer (0 or 1)
     *                              3. "active", Value type - integer (0 or 1)
     */
    public void txCommunicationState(List<Integer> communicationStateList) {
        HashMap<String, Integer> communicationState = new HashMap<String, Integer>();
        // The list needs at least three entries, in the order upload, plugin, active. Extra
        // entries are ignored.
        communicationState.put("upload", communicationStateList.get(0));
        communicationState.put("plugin", communicationStateList.get(1));
        communicationState.put("active", communicationStateList.get(2));

        txSetCommunication(communicationState);

        // Requests the property back so the reply reaches observers through deviceCommunication.
        ArrayList<Byte> propertyList = new ArrayList<Byte>();
        propertyList.add((byte) LBConstants.PropertyCommunication);
        txGetProperty(propertyList);
    }

    /**
     * Sets the device state to foreground
     */
    public void txSetForeground() {
        ArrayList<Integer> communicationStateList = new ArrayList<Integer>();
        communicationStateList.add(1);
        communicationStateList.add(1);
        communicationStateList.add(1);
        txCommunicationState(communicationStateList);
    }

    /**
     * Sets the device state to background
     */
    public void txSetBackground() {
        ArrayList<Integer> communicationStateList = new ArrayList<Integer>();
        communicationStateList.add(1);
        communicationStateList.add(1);
        // Only active differs from the foreground setting.
        communicationStateList.add(0);
        txCommunicationState(communicationStateList);
    }

    /**
     * Sends the device update CRCs command to the device
     * @param address Start address of the update area
     * @param length  Byte length of each CRC block
     * @param count   Number of CRCs requested
     */
    public void txUpdateGetCRCs(int address, int length, int count) {
        Timber.d("txUpdateGetCRCs");
        LBPacket packet = new LBPacket();
        packet.start(LBConstants.PacketLumoBase + LBConstants.PacketGetProperty);
        packet.putUInt8(LBConstants.PropertyUpdateCRCs);
        // rxGetUpdateCRCs reads address, length and count back before the CRC values.
        packet.putUInt32(address);
        packet.putUInt32(length);
        packet.putUInt32(count);
        packet.complete();
        txPacket(packet);
    }

    /**
     * Sends the update erase command to the device
     * @param address Start address of the area to erase
     * @param length  Byte length of the area to erase
     */
    public void txUpdateErase(int address, int length) {
        Timber.d("txUpdateErase");
        LBPacket packet = new LBPacket();
        packet.start(LBConstants.PacketLumoBase + LBConstants.PacketUpdateErase);
        packet.putUInt32(address);
        packet.putUInt32(length);
        packet.complete();
        txPacket(packet);
    }

    /**
     * Sends the get property command with the provided property IDs
     * @param propertyList Property IDs of the data to be retrieved
     */
    public void txGetProperty(List<Byte> propertyList) {
        LBPacket packet = new LBPacket();
        packet.start(LBConstants.PacketLumoBase + LBConstants.PacketGetProperty);
        // Several IDs can share one request, and the replies are parsed back to back in
        // rxProperty. An empty list sends a request with no IDs.
        for (byte property: propertyList) {
            packet.putUInt8(property);
        }
        packet.complete();
        txPacket(packet);
    }

    /**
     * Sends the real time clock (RTC) set command to the device
     * @param date RTC date in milliseconds
     */
    public void txSetRTC(long date) {
        LBPacket packet = new LBPacket();
        packet.start(LBConstants.PacketLumoBase + LBConstants.PacketSetProperty);
        packet.putUInt8(LBConstants.PropertyRTC);
        packet.putTimeInterval(date);
        packet.complete();
        txPacket(packet);
    }

    /**
     * Sends the device update commit command
     * @param metaList Device update metadata
     * @throws Exception if flags are set on metadata of version 2 or lower
     */
    public void txUpdateCommit(List<LBDeviceProperties.DeviceUpdateMetadata> metaList) throws Exception {
        LBPacket packet = new LBPacket();
        packet.start(LBConstants.PacketLumoBase + LBConstants.PacketUpdateCommit);
        // The entry count goes in a single byte.
        packet.putUInt8(metaList.size());
        for (LBDeviceProperties.DeviceUpdateMetadata metaData : metaList) {
            packet.putUInt8(metaData.getType());
            packet.putUInt32(metaData.getVersion());
            packet.putUInt32(metaData.getRevision());
            packet.putUInt32(metaData.getLength());
            // Written as 32 bits, the width the metadata parsers read it with.
            packet.putUInt32((int)metaData.getTimeInterval());
            // Byte arrays go out without a length, so each must already have the size
            // rxGetUpdateMetadataV2 reads back: 20 for the digest, then 16 and 20 for the
            // encrypted fields below.
            packet.putByteArray(metaData.getDigest());
            if (metaData.getVersion() > 2) {
                packet.putUInt32(metaData.getFlags());
                packet.putByteArray(metaData.getEncryptedInitialization());
                packet.putByteArray(metaData.getEncryptedDigest());
            } else {
                if (metaData.getFlags() != 0) {
                    // Thrown before txPacket, so nothing is sent if any entry fails, and entries
                    // earlier in the list are discarded with it.
                    throw new Exception("Unsupported Commit Flags");
                }
            }
        }
        packet.complete();
        txPacket(packet);

        Timber.i(" Sent txUpdateCommit");
    }

    /**
     * Sends the json commands to the devices
     * @param message Json command and arguments (can be multiple) for the command
     */
    public void txJSON(String message, List<String> messageArgs) {
        if (message == null) {
            Timber.e("Command cannot be null!");
            return;
        }

        // Produces ` {"CMD":"message:arg1,arg2"}` with a leading space, and the colon appears only
        // when there are arguments. Example: message LED with arguments 1 and 2 gives 18
        // characters.
        StringBuilder json = new StringBuilder(" {\"CMD\":\"");
        json.append(message);
        if (messageArgs != null && !messageArgs.isEmpty()) {
            json.append(":");
            for (int i = 0; i < messageArgs.size(); i++) {
                json.append(messageArgs.get(i));
                if (i != messageArgs.size() - 1) {
                    json.append(",");
                }
            }
        }
        json.append("\"}");

        // The limit counts characters of the whole wrapped string, the leading space and braces
        // included. An over-long command is logged and not sent.
        if (json.length() > MAXIMUM_JSON_COMMAND_LENGTH) {
            Timber.e("Length of the command string is too long!");
            return;
        }

        String jsonString = json.toString();
        Timber.d("txJSON %s", jsonString);
        LBPacket packet = new LBPacket();
        // JSON frames use PacketJson alone, without PacketLumoBase, which matches invokeHandler.
        packet.start(LBConstants.PacketJson);
        packet.putString(jsonString);
        packet.complete();
        txPacket(packet);
    }

    /**
     * Sends the device data packet
     */
    void send() {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * Appends the received data to the input packet
     * @param data The new received data to be appended to the existing input data
     */
    void appendInputData(byte[] data) {
        // Bytes may arrive split at any point, because decode keeps an incomplete frame for the
        // next call.
        inputData.putByteArray(data);
    }


    /**
     * Invokes the response handler for the packet type
     * @param packetType Type of the packet
     * @param data       Data of the packet
     */
    void invokeHandler(int packetType, byte[] data) {
        // Packet types not listed are dropped without a log.
        switch (packetType) {
            case LBConstants.PacketLumoBase + LBConstants.PacketGetProperty:
            case LBConstants.PacketLumoBase + LBConstants.PacketNotifyProperty:
                rxProperty(data);
                break;
            case LBConstants.PacketLumoBase + LBConstants.PacketUpload:
                rxUpload(data);
                break;
            case LBConstants.PacketJson:
                rxJSON(data);
                break;
        }
    }


    /**
     * Parses the input data stream and genearates packets using the prefix byte,
     * packet length and CRC bytes, invokes the handler with the packet info
     * @return True if a packet is decoded otherwise false
     */
    boolean decode() {
        // Scans everything buffered so far, so one call can deliver several frames.
        int length = inputData.position();
        int index = 0;
        int packetStart = 0xffff;
        int packetData = 0;
        int packetState = 0;
        int packetLength = 0;
        int packetType = 0;
        int noise = 0;

        boolean result = false;

        while (index < length) {
            int value = inputData.get(index);
            switch (packetState) {
                case 0: /* prefix */
                    if (value == (int) 'Z') {
                        packetStart = index;
                        packetState++;
                    } else {
                        noise++;
                    }
                    break;
                case 1: /* prefix */
                    if (value == (int) 'O') {
                        packetState++;
                    } else {
                        // the loop's increment then re-checks the byte after the 'Z' as a new prefix
                        index = packetStart;
                        packetState = 0;
                        Timber.e("Error: Malformed Prefix!");
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    packetState++;
                    break;
                case 5: /* type and length */
                    // This state is reached at packetStart + 5. The type is the big-endian pair at
                    // packetStart + 2 and the length is the pair at packetStart + 4, so the header
                    // is 6 bytes: 'Z', 'O', type, length.
                    packetType = parseInt16(index - 2 - 2 + 1,
                            inputData);
                    packetLength = parseInt16(index - 2 + 1,
                            inputData);
                    // Counts down through the payload and the first CRC byte, so it reaches zero
                    // on the second CRC byte, the last byte of the frame. Example: a 3-byte
                    // payload gives 4, and the frame ends at packetStart + 6 + 3 + 1.
                    packetData = packetLength + 2 - 1;
                    packetState++;

                    // A payload over 500 bytes is treated as a false prefix. The loop's increment
                    // resumes the scan at packetStart + 2, just past the 'Z' and 'O'.
                    if (packetLength > 500) {
                        index = packetStart + 1;
                        packetState = 0;
                        Timber.d("Error: Unexpected Packet Length!");
                    }
                    break;
                default: /* data */
                    if (packetData-- == 0) {
                        // The CRC covers the 6 header bytes and the payload, but not itself, so a
                        // whole frame is packetLength + 8 bytes. Example: packetLength 3 takes 11
                        // bytes, with the CRC at offsets 9 and 10.
                        int receivedCRC = parseInt16(index - 2 + 1,
                                inputData);
                        byte[] packet = inputData.getData(packetStart,
                                packetLength + 6);
                        int computedCRC = LBCRC.computeCRC(packet,
                                packetLength + 6);
                        if (receivedCRC == computedCRC) {
                            /*
                             * Fire
                             */
                            byte[] payload = inputData.getData(
                                    packetStart + 6, packetLength);
                            invokeHandler(packetType, payload);
                        } else {
                            // A frame with a bad CRC is dropped whole, and scanning does not
                            // restart inside it.
                            Timber.e("Error: Unexpected CRC! %s", LBUtil.byteArrayToHex(packet));
                        }
                        packetState = 0;
                        packetStart = index + 1;
                        // True whenever a whole frame was framed, even one dropped for a bad CRC.
                        result = true;
                    }
                    break;
            }

            index++;
        }

        // 0xffff marks that no prefix was seen. With no 'Z' in the buffer, every byte counts as
        // noise and the buffer is emptied.
        if (0xffff == packetStart) {
            if (inputData.position() > 0) {
                noise += inputData.position();
                inputData.clear();
            }
        } else if (inputData.position() >= packetStart) {
            // Drops everything before packetStart. After a complete frame, packetStart points just
            // past it. A frame cut short by the end of the data keeps its bytes from the 'Z' on,
            // and the next call parses it again from the prefix, since no parse state survives
            // between calls.
            inputData.consume(packetStart);
        } else {
            inputData.clear();
            Timber.e("Error: Packet too short!");
        }

        if (noise > 0) {
            Timber.e("Error: Unmatched Additional Data found!");
        }
        return result;
    }

    /**
     * Parses the recieved property packet and invokes the callback function
     * corresponding to the properties
     * @param data Property data
     */
    void rxProperty(byte[] data) {

        LBPacket packet = new LBPacket(data);
        // One payload can carry several properties back to back. Each handler consumes exactly its
        // own fields, so a handler reading the wrong width misaligns every property after it.
        while (packet.getRemaining() > 0) {
            int property = packet.getUInt8();
            Timber.d("rxProperty: %d", property);
            switch (property) {
                case LBConstants.PropertyVersion:
                    rxGetVersion(packet);
                    break;
                case LBConstants.PropertyUpdateMetadata:
                    rxGetUpdateMetadata(packet);
                    break;
                case LBConstants.PropertyUpdateMetadataV2:
                    rxGetUpdateMetadataV2(packet);
                    break;
                case LBConstants.PropertyQuiet:
                    rxGetQuiet(packet);
                    break;
                case LBConstants.PropertyUpdateCRCs:
                    rxGetUpdateCRCs(packet);
                    break;
                case LBConstants.PropertyEcho:
                    rxGetEcho(packet);
                    break;
                case LBConstants.PropertyCommunication:
                    rxGetCommunication(packet);
                    break;
                case LBConstants.PropertyRTC:
                    rxGetRTC(packet);
                    break;
                case LBConstants.PropertyButton:
                    rxGetButton(packet);
                    break;
                case LBConstants.PropertyHardwareID:
                    rxGetHardwareId(packet);
                    break;
                case LBConstants.PropertyBatteryState:
                    rxGetBatteryState(packet);
                    break;
                case LBConstants.PropertyBatteryStateV2:
                    rxGetBatteryStateV2(packet);
                    break;
                case LBConstants.PropertyTouchInactive:
                    rxGetTouchInactive(packet);
                    break;
                case LBConstants.PropertyPluginInactive:
                    rxGetPluginInactive(packet);
                    break;
                case LBConstants.PropertyTouchSettings:
                    rxGetTouchSettings(packet);
                    break;
                case LBConstants.PropertyModeSettings:
                    rxGetModeSettings(packet);
                    break;
                case LBConstants.PropertySoftID:
                    rxGetSoftID(packet);
                    break;
                default:
                    Timber.e("Unrecognized property type %02x", property);
                    // An unknown property's size is unknown, so the rest of the payload is
                    // dropped, including any properties after it.
                    packet.skip(packet.getRemaining());
                    break;
            }
        }
    }

    /**
     * Parses the version packet and invokes the device version callback function
     * @param packet Version packet data
     */
    void rxGetVersion(LBPacket packet) {
        LBDeviceProperties.DeviceVersion version = new LBDeviceProperties.DeviceVersion();
        version.setMajor(packet.getUInt16());
        version.setMinor(packet.getUInt16());
        version.setRevision(packet.getUInt32());
        version.setCapabilities(packet.getUInt32());
        Timber.d("rxGetVersion Major Ver: %d", version.getMajor());
        Timber.d("rxGetVersion Minor Ver: %d", version.getMinor());
        Timber.d("rxGetVersion Revision: %d", version.getRevision());
        Timber.d("rxGetVersion Capabilities: %08x", version.getCapabilities());

        for (LBDeviceObserver observer: observers) {
            observer.deviceVersion(version);
        }
    }

    /**
     * Parses the soft id packet and invokes the device soft id callback function
     * @param packet SoftId packet data
     */
    void rxGetSoftID(LBPacket packet) {
        String softId = null;
        // A fixed-width field that is not trimmed, so any padding bytes stay in the string.
        byte[] bytes = packet.getByteArray(LBConstants.PacketMetadataSoftIDLength);
        try {
            softId = new String(bytes, "ASCII");
        } catch (UnsupportedEncodingException exception) {
            // On a decoding failure, observers receive null.
            Timber.e(exception, "SoftId decoding error");
        }

        for (LBDeviceObserver observer: observers) {
            observer.deviceSoftId(softId);
        }
    }

    /**
     * Parses the communication packet and invokes the device communication callback function
     * @param packet Communication packet data
     */
    void rxGetCommunication(LBPacket packet) {
        HashMap<String, Integer> keyValueMap = new HashMap<String, Integer>();

        int stateValue = packet.getUInt8();
        keyValueMap.put("upload", ((stateValue & LBConstants.CommunicationUpload) != 0 ? 1 : 0));
        keyValueMap.put("plugin", ((stateValue & LBConstants.CommunicationPlugin) != 0 ? 1 : 0));
        keyValueMap.put("active", ((stateValue & LBConstants.CommunicationActive) != 0 ? 1 : 0));

        for (LBDeviceObserver observer: observers) {
            observer.deviceCommunication(keyValueMap);
        }
    }

    /**
     * Parses the mode settings packet and invoke the device mode settings callback function
     * @param packet Mode settings data packet
     */
    void rxGetModeSettings(LBPacket packet) {
        LBDeviceProperties properties = getProperties();

        LBDeviceProperties.DeviceModeSettings modeSettings = new LBDeviceProperties.DeviceModeSettings();
        modeSettings.setHoldDuration(packet.getFloat16());
        modeSettings.setVibrateCycles(packet.getUInt8());
        modeSettings.setVibrateLevel(packet.getUInt8());
        modeSettings.setVibrateOnDuration(packet.getFloat16());
        modeSettings.setVibrateOffDuration(packet.getFloat16());
        properties.setModeSettings(modeSettings);

        for (LBDeviceObserver observer: observers) {
            observer.deviceModeSettings(properties.getModeSettings());
        }
    }

    /**
     * Parses the touch settings data packet and invokes the device touch settings callback function
     * @param packet Touch settings data packet
     */
    void rxGetTouchSettings(LBPacket packet) {
        LBDeviceProperties properties = getProperties();

        LBDeviceProperties.DeviceTouchSettings touchSettings = new LBDeviceProperties.DeviceTouchSettings();
        touchSettings.setLowPower(packet.getUInt8());
        touchSettings.setAtiTarget(packet.getUInt8());
        touchSettings.setButtonAtiBase(packet.getUInt8());
        touchSettings.setButtonThreshold(packet.getUInt8());
        touchSettings.setWearAtiBase(packet.getUInt8());
        touchSettings.setWearThreshold(packet.getUInt8());
        properties.setTouchSettings(touchSettings);

        for (LBDeviceObserver observer: observers) {
            observer.deviceTouchSettings(properties.getTouchSettings());
        }
    }

    /**
     * Parses the battery state packet and invokes the device battery state callback function
     * @param packet Battery state data packet
     */
    void rxGetBatteryState(LBPacket packet) {
        LBDeviceProperties properties = getProperties();
        LBDeviceProperties.DeviceBatteryState batteryState;

        if (properties.getBatteryState() == null) {
            batteryState = new LBDeviceProperties.DeviceBatteryState();
        } else {
            // We are going to assume that if you obtained an object for the battery
            // state that you don't want to lose it between responses from
            // from the device (where certain fields might not be set and we'll
            // leave them untouched).
            batteryState = properties.getBatteryState();
        }

        // Version 1 has no temperature, so a reused object keeps the value from the last version 2
        // reply.
        batteryState.setBatteryVoltage(packet.getFloat16());
        batteryState.setHasUsbPower(packet.getBool());
        batteryState.setIsCharging(packet.getBool());
        batteryState.setChargeCurrent(packet.getFloat16());
        batteryState.setSystemCurrent(packet.getFloat16());
        batteryState.setBatteryCharge(packet.getFloat64());
        batteryState.updateBatteryChargeModel();
        properties.setBatteryState(batteryState);

        for (LBDeviceObserver observer: observers) {
            observer.deviceBatteryState(properties.getBatteryState());
        }
    }

    /**
     * Parses the battery state packet v2 and invokes the device battery state callback function
     * @param packet Battery state v2 data packet
     */
    void rxGetBatteryStateV2(LBPacket packet) {
        LBDeviceProperties properties = getProperties();
        LBDeviceProperties.DeviceBatteryState batteryState;

        if (properties.getBatteryState() == null) {
            batteryState = new LBDeviceProperties.DeviceBatteryState();
        } else {
            // We are going to assume that if you obtained an object for the battery
            // state that you don't want to lose it between responses from
            // from the device (where certain fields might not be set and we'll
            // leave them untouched).
            batteryState = properties.getBatteryState();
        }

        batteryState.setBatteryVoltage(packet.getFloat16());
        batteryState.setHasUsbPower(packet.getBool());
        batteryState.setIsCharging(packet.getBool());
        batteryState.setChargeCurrent(packet.getFloat16());
        batteryState.setSystemCurrent(packet.getFloat16());
        batteryState.setBatteryCharge(packet.getFloat64());
        batteryState.updateBatteryChargeModel();
        batteryState.setTemperature(packet.getFloat16());
        properties.setBatteryState(batteryState);

        for (LBDeviceObserver observer: observers) {
            observer.deviceBatteryState(properties.getBatteryState());
        }
    }

    /**
     * Parses the hardware id packet and invokes the device hardware id callback function
     * @param packet Hardware id data packet
     */
    void rxGetHardwareId(LBPacket packet) {
        String hardwareId = "";
        // Eight bytes become 16 lowercase hex digits in received order. Example: 0x0A then 0xFF
        // begins "0aff".
        for (int i = 0; i < 8; i++) {
            int value = packet.getUInt8();
            hardwareId = hardwareId.concat(String.format("%02x", value));
        }

        for (LBDeviceObserver observer: observers) {
            observer.deviceHardwareId(hardwareId);
        }
    }

    /**
     * Parses the RTC data packet and invokes the device RTC callback function
     * @param packet RTC data packet
     */
    void rxGetRTC(LBPacket packet) {
        long value = packet.getTimeInterval();
        boolean isSet = packet.getBool();

        // Date takes milliseconds since the epoch, so the received value is used in that unit.
        Date date = new Date(value);
        for (LBDeviceObserver observer: observers) {
            observer.deviceRTC(date, isSet);
        }
    }

    /**
     * Parses the button data packet and invokes the device Button callback function
     * @param packet The button data packet
     */
    void rxGetButton(LBPacket packet) {
        LBDeviceProperties.DeviceButton button = new LBDeviceProperties.DeviceButton();
        button.time = packet.getTimeInterval();
        button.state = packet.getBool();

        for (LBDeviceObserver observer: observers) {
            observer.deviceButton(button);
        }
    }

    /**
     * Parses the echo data packet and invokes the device echo callback function
     * @param packet The packet to be evaluated
     */
    void rxGetEcho(LBPacket packet) {
        int echoValue = packet.getUInt32();
        for (LBDeviceObserver observer: observers) {
            observer.deviceEcho(echoValue);
        }
    }

    /**
     * Parses the quiet data packet and invokes the device quiet callback function
     * @param packet The packet to be evaluated
     */
    void rxGetQuiet(LBPacket packet) {
        boolean quiet = packet.getBool();
        for (LBDeviceObserver observer: observers) {
            observer.deviceQuiet(quiet);
        }
    }

    /**
     * Evaluates the flag stored in the LBPacket and updates the mapping accordingly
     * @param packet The LBPacket to be evaluated
     * @return A mapping of flag name and its corresponding state
     */
    HashMap<String, Integer> getInactive(LBPacket packet) {
        int value = packet.getUInt8();
        HashMap<String, Integer> keyValueMap = new HashMap<String, Integer>();
        keyValueMap.put("user", ((value & LBConstants.InactiveByUser) != 0 ? 1 : 0));
        keyValueMap.put("mode", ((value & LBConstants.InactiveByMode) != 0 ? 1 : 0));
        // The key contains a space, and each value is 0 or 1.
        keyValueMap.put("low battery", ((value & LBConstants.InactiveByLowBattery) != 0 ? 1 : 0));

        return keyValueMap;
    }

    /**
     * Parses the device inactive(touch) data packet and invokes the device inactive callback function
     * @param packet The packet to be evaluated
     */
    void rxGetTouchInactive(LBPacket packet) {
        HashMap<String, Integer> inactive = getInactive(packet);
        for (LBDeviceObserver observer: observers) {
            observer.deviceTouchInactive(inactive);
        }
    }

    /**
     * Parses the device inactive(plugin) data packet and invokes the device inactive callback
     * function
     * @param packet The packet to be evaluated
     */
    void rxGetPluginInactive(LBPacket packet) {
        HashMap<String, Integer> inactive = getInactive(packet);
        for (LBDeviceObserver observer: observers) {
            observer.devicePluginInactive(inactive);
        }
    }

    /**
     * Parses the device update metadata v2 packet and invokes the device update metadata callback
     * function
     * @param packet The packet to be evaluated
     */
    void rxGetUpdateMetadataV2(LBPacket packet) {
        ArrayList<LBDeviceProperties.DeviceUpdateMetadata> metaList = new ArrayList<LBDeviceProperties.DeviceUpdateMetadata>();

        // The payload always carries exactly two entries.
        for (int i = 0; i < 2; i++) {
            LBDeviceProperties.DeviceUpdateMetadata metaData = new LBDeviceProperties.DeviceUpdateMetadata();
            metaData.setType(packet.getUInt8());
            metaData.setVersion(packet.getUInt32());
            metaData.setRevision(packet.getUInt32());
            metaData.setLength(packet.getUInt32());
            metaData.setTimeInterval(packet.getUInt32());
            metaData.setDigest(packet.getByteArray(20));

            // Only entries with a version above 2 carry flags, a 16-byte encrypted initialization
            // and a 20-byte encrypted digest. The comparison is signed, so the 0xffffffff marker
            // reads as -1 and no extra fields are read for it.
            if (metaData.getVersion() > 2) {
                metaData.setFlags(packet.getUInt32());
                metaData.setEncryptedInitialization(packet.getByteArray(16));
                metaData.setEncryptedDigest(packet.getByteArray(20));
            }

            /*
             * Version 0xffffffff: clear the metadata.
             */

            if (metaData.getVersion() == 0xffffffff) {
                // The 0xffffffff literal is the int -1, so this matches a version with all 32 bits
                // set.
                metaData.setVersion(0);
                metaData.setRevision(0);
                metaData.setLength(0);
                metaData.setTimeInterval(0);
                metaData.setDigest(null);
                metaData.setEncryptedDigest(null);
                metaData.setEncryptedInitialization(null);
            }

            metaList.add(metaData);
        }

        for (LBDeviceObserver observer: observers) {
            observer.deviceUpdateMetadata(metaList);
        }
    }

    /**
     * Parses the device update metadata v1 packet and invokes the device update metadata callback
     * function
     * @param packet The packet to be evaluated
     */
    void rxGetUpdateMetadata(LBPacket packet) {
        ArrayList<LBDeviceProperties.DeviceUpdateMetadata> metaList = new ArrayList<LBDeviceProperties.DeviceUpdateMetadata>();

        for (int i = 0; i < 2; i++) {
            LBDeviceProperties.DeviceUpdateMetadata metaData = new LBDeviceProperties.DeviceUpdateMetadata();
            metaData.setType(packet.getUInt8());
            metaData.setVersion(packet.getUInt32());
            metaData.setRevision(packet.getUInt32());
            metaData.setLength(packet.getUInt32());
            metaData.setTimeInterval(packet.getUInt32());
            metaData.setDigest(packet.getByteArray(20));
            // Version 1 entries have no flags or encrypted fields. Setting flags to 0 lets them
            // pass the flags check in txUpdateCommit for versions up to 2.
            metaData.setFlags(0);
            metaData.setEncryptedDigest(null);
            metaData.setEncryptedInitialization(null);
            /*
             * Version 0xffffffff: clear the metadata.
             */

            if (metaData.getVersion() == 0xffffffff) {
                metaData.setVersion(0);
                metaData.setRevision(0);
                metaData.setLength(0);
                metaData.setTimeInterval(0);
                metaData.setDigest(null);
            }

            metaList.add(metaData);
        }

        for (LBDeviceObserver observer: observers) {
            observer.deviceUpdateMetadata(metaList);
        }
    }


    /**
     * Parses the bytes of the data as a 16 bit integer value starting from the index position
     * @param index Position of the first byte in the data byte array
     * @param data LBPacket with given packet info
     * @return The integer representation of the parsed byte array
     */
    int parseInt16(int index, LBPacket data) {
        byte[] bytes = data.getData(index, 2);
        // Big-endian and unsigned, 0 to 65535. Example: bytes 0x01, 0xF4 give 500.
        int value = (bytes[0] & 0xff);
        value <<= 8;
        value |= (bytes[1] & 0xff);
        return value;
    }

    /**
     * Parses the device update CRC packet and invokes the device update CRC callback function
     * @param packet The packet to be evaluated
     */
    void rxGetUpdateCRCs(LBPacket packet) {

        int address = packet.getUInt32();
        int length = packet.getUInt32();
        int count = packet.getUInt32();
        // The count is checked against the bytes left before the array is built, so a corrupt
        // count can neither allocate a huge array nor read past the payload. Counts from 2^31 up
        // arrive negative.
        if (count < 0 || count > packet.getRemaining() / 4) {
            Timber.e("Unexpected CRC count %d", count);
            // Skipping the rest ends the rxProperty loop.
            packet.skip(packet.getRemaining());
            return;
        }
        int[] crcs = new int[count];

        for (int i = 0; i < count; i++) {
            crcs[i] = packet.getUInt32();
        }

        for (LBDeviceObserver observer: observers) {
            observer.deviceUpdateGetCRCs(address, length, crcs);
        }
    }

    /**
     * Clears the upload data state
     */
    void uploadClear() {
        uploadData.clear();
    }

    /**
     * Sends the upload acknowledge command to the LumoBack Sensor
     * @param uploadPage Upload page of the upload acknowledge to be sent
     * @param uploadCrc  Upload CRC of the upload acknowledge to be sent
     */
    void txUploadAcknowledge(int uploadPage, int uploadCrc) {
        Timber.d("txUploadAcknowledge page=%04x crc=%04x", uploadPage, uploadCrc);
        LBPacket packet = new LBPacket();
        packet.start(LBConstants.PacketLumoBase + LBConstants.PacketUpload);
        packet.putUInt16(uploadPage);
        packet.putUInt16(uploadCrc);
        packet.complete();
        txPacket(packet);
    }

    /**
     * Represents a diagnostic code value and its accompanying data
     */
    public static class Diagnostic
    {
        /**
         * json stays null when the catalog cannot decode the entry, and revision is 0 when the
         * prelude is under 4 bytes.
         */
        public long time;
        public int type;
        public int revision;
        public byte[] args;
        public String json;
    }

    /**
     * Parses the upload data as diagnostic data
     * @param data Upload data
     */
    void rxUploadDiagnostics(LBPacket data) {
        LBDiagnosticCatalog diagnosticCatalog = LBDiagnosticCatalog.instance();

        /*
         * Diagnostic data format:
         * header...
         *     hwVersion (1 byte)
         *     uniqueId
         *     reserved (6 bytes)
         * diagnostics (variable number of entries)...
         *     time
         *     length (1 byte)
         *     prelude length (1 byte)
         *     prelude
         *         ... starts with a 4 byte revision when long enough
         *     type (2 bytes)
         *     arguments ((length - 3 - prelude length) bytes)
         */

        int hardwareVersion = data.getUInt8();
        // Read to step past the header, and the 6 reserved bytes follow.
        long uniqueIdentifier = data.getTimeInterval();
        data.skip(3 * 2);

        List<Diagnostic> diagnostics = new ArrayList<Diagnostic>();
        // Entries run to the end of the page, since no count is sent.
        while (data.getRemaining() > 0) {
            Diagnostic diagnostic = new Diagnostic();
            diagnostic.time = data.getTimeInterval();
            int length = data.getUInt8();
            int preludeLength = data.getUInt8();
            // length counts the prelude-length byte, the prelude, the 2-byte type and the
            // arguments, so after the prelude and type, labelOffset - 2 argument bytes remain.
            // Example: length 10 and prelude 4 give labelOffset 5 and 3 argument bytes.
            int labelOffset = length - preludeLength - 1;

            int revision = 0;
            int labelPreludeLength = preludeLength;
            // A prelude shorter than 4 bytes carries no revision, is skipped whole, and leaves the
            // revision at 0. Bytes beyond the first 4 are skipped too.
            if (labelPreludeLength >= 4) {
                revision = data.getUInt32();
                labelPreludeLength -= 4;
            }

            data.skip(labelPreludeLength);

            diagnostic.type = data.getUInt16();
            diagnostic.revision = revision;
            diagnostic.args = data.getByteArray(labelOffset - 2);

            // A diagnostic the catalog cannot decode is still reported, with json left null.
            try {
                diagnostic.json = diagnosticCatalog.decodeToJson(diagnostic.time,
                        diagnostic.revision, diagnostic.type, diagnostic.args);
                Timber.d("diagnostic: %s", diagnostic.json);
            } catch (Exception exception) {
                Timber.w("could not encode diagnostic as JSON: %d %s", diagnostic.type, exception.getMessage());
            }

            diagnostics.add(diagnostic);
        }

        for (LBDeviceObserver observer: observers) {
            observer.deviceDiagnosticUpload(diagnostics);
        }
    }

    /**
     * Invokes the response handler for corresponding upload type
     * @param type Upload type
     * @param data Upload data
     */
    void invokeUploadHandler(int type, LBPacket data) {
        switch (type) {
            case LBConstants.PageDiagnostics:
                rxUploadDiagnostics(data);
                break;
            default:
                Timber.w("unrecognized upload page type %02x", type);
                break;
        }
    }

    /**
     * Parses the upload buffer and verifies the CRC of the upload buffer
     */
    void rxUploadPage() {
        byte[] allData = uploadData.getData();
        // The page starts with its 2-byte CRC, and the CRC covers everything after it, the type
        // byte included.
        byte[] pageData = Arrays.copyOfRange(allData, 2, allData.length);

        int computedCrc = LBCRC.computeCRC(pageData, pageData.length);
        LBPacket packet = new LBPacket(allData);

        // The buffer is emptied before the handler runs, so the next page starts from position 0
        // whatever the handler does.
        uploadClear();

        int pageCrc = packet.getUInt16();
        if (pageCrc == computedCrc) {
            int type = packet.getUInt8();
            invokeUploadHandler(type, packet);
        } else {
            Timber.w("invalid page CRC %04x (expected %04x) for:%s", computedCrc, pageCrc, LBUtil.byteArrayToHex(packet.getData()));
            /*
             * Ack the malformed transfer anyway.
             */
        }

        // Both branches acknowledge with the CRC the page carried. uploadPage here is the field
        // set when index 0 arrived.
        txUploadAcknowledge(uploadPage, pageCrc);
    }

    /**
     * Collects the uploaded data into the upload buffer and handles the page once it is complete;
     * clears the upload buffer state on unexpected data
     * @param data Uploaded data
     */
    void rxUpload(byte[] data) {
        LBPacket packet = new LBPacket(data);
        // Every upload frame starts with three 16-bit fields: page, total page length, and the
        // byte offset of this chunk within the page.
        int uploadPage = packet.getUInt16();
        int uploadLength = packet.getUInt16();
        int uploadIndex = packet.getUInt16();
        Timber.d("rxUpload: upload page %04x length %04x index %04x", uploadPage, uploadLength, uploadIndex);

        // Index 0 begins a new page and discards any partial one.
        if (0 == uploadIndex) {
            uploadClear();
            // A page needs at least 3 bytes, its 2-byte CRC and its type byte, and may hold at
            // most 256.
            if (uploadLength < 3 || uploadLength > 256) {
                Timber.w("unexpected upload length");
                // A rejected page is still acknowledged, using the next 16 bits of the frame as
                // its CRC.
                int crc = packet.getUInt16();
                txUploadAcknowledge(uploadPage, crc);
                return;
            }
            this.uploadPage = uploadPage;
            this.uploadLength = uploadLength;
        } else if (uploadPage != this.uploadPage || uploadLength != this.uploadLength) {
            Timber.w("unexpected partial upload: page %04x / %04x, length %04x / %04x", uploadPage, this.uploadPage, uploadLength, this.uploadLength);
            uploadClear();
            return;
        }

        int length = packet.getRemaining();
        byte[] bytes = packet.getByteArray(length);
        // Chunks must arrive in order without gaps, so the index has to equal the bytes gathered
        // so far. Example: a 100-byte page is completed by a 60-byte chunk at 0 and a 40-byte
        // chunk at 60.
        if (uploadData.position() != uploadIndex) {
            Timber.w("unexpected upload index %d (expected %d)", uploadIndex, uploadData.position());
            uploadClear();
        } else {
            uploadData.putByteArray(bytes);
            int pageIndex = uploadData.position();
            // Overshooting the declared length drops the page. Reaching it exactly hands the page
            // on.
            if (pageIndex > this.uploadLength) {
                Timber.w("unexpected upload length %d (expected %d)", pageIndex, this.uploadLength);
                uploadClear();
            } else if (pageIndex >= this.uploadLength) {
                rxUploadPage();
            }
        }
    }

    /**
     * Parses the JSON packet and invokes the device json callback function
     * @param data The packet to be evaluated
     */
    void rxJSON(byte[] data) {
        try {
            LBPacket packet = new LBPacket(data);
            String message = packet.getString();

            Timber.d("rxJSON: %s", message);

            LBDeviceProperties.DeviceJson result = new LBDeviceProperties.DeviceJson();
            JSONObject json = new JSONObject(message);

            result.setLumoMsg(json);
            result.setDebugMsg(message);

            for (LBDeviceObserver observer: observers) {
                observer.deviceJSON(result);
            }
        } catch (JSONException | IndexOutOfBoundsException e) {
            Timber.e(e, "invalid JSON");
        }
    }
}
