/*
 * Moves blocks of bytes over four GATT characteristics in both directions, with one transfer per
 * direction at a time. For outgoing data, sendToServer writes a 12-byte little-endian control
 * packet and then queues the data in zero-padded chunks; each chunk is issued only after
 * onCharacteristicWrite confirms the one before it. A server status notification that echoes the
 * same identifier with a success result ends with bulkTransferSuccess(null), while a mismatch, a
 * failed result or the timer running out reports bulkTransferError. For incoming data, a client
 * control notification announces length and CRC, data notifications are collected until that
 * length arrives, and the CRC outcome is written back. serverControl.command acts as the busy flag
 * checked before each send.
 */
package com.zenvarix.devicelibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import timber.log.Timber;

/*
  A service for performing bulk data transfers.
 */
class LBBulkTransferService extends LBDeviceService {
    // a pending write of a block of data to the gatt
    class CharacteristicWrite {
        BluetoothGattCharacteristic characteristic;
        byte[] value;

        CharacteristicWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            // The value is cloned, so changes the caller makes to its array after queueing do not
            // alter the bytes that are sent.
            this.value = value.clone();
        }
    }

    static final int BULK_TRANSFER_CMD_NONE = 0;
    static final int BULK_TRANSFER_CMD_EXECUTE_ON_CLIENT = 1;
    static final int BULK_TRANSFER_CMD_EXECUTE_ON_SERVER = 2;

    static final int BULK_TRANSFER_ACTION_EVALUATE = 0;
    static final int BULK_TRANSFER_ACTION_UPDATE = 1;

    static final int BULK_TRANSFER_RESULT_NONE = 0;
    static final int BULK_TRANSFER_RESULT_SUCCESS = 1;
    static final int BULK_TRANSFER_RESULT_ERROR = 2;

    /**
     * Sets maxLength as chunk length times 14; for example, a chunk length of 18 gives 252 bytes.
     */
    static final int BULK_TRANSFER_MAX_CHUNKS = 14;

    /*
      Calls from the bulk transfer service for all asynchronous outcomes of a bulk transfer
      operation.
     */
    interface Delegate {
        void bulkTransferSuccess(byte[] data);
        void bulkTransferError();
        void bulkTransferUpdateComplete();
    }

    Delegate delegate;

    BluetoothGattCharacteristic serverControlCharacteristic;
    BluetoothGattCharacteristic serverDataCharacteristic;
    BluetoothGattCharacteristic clientControlCharacteristic;
    BluetoothGattCharacteristic clientDataCharacteristic;

    LBBulkTransferControl serverControl;
    LBBulkTransferControl clientControl;
    ArrayList<CharacteristicWrite> writeQueue;
    /**
     * Stays non-null from the moment a queued write is issued until onCharacteristicWrite clears
     * it, which holds writes to one at a time.
     */
    CharacteristicWrite currentWrite;
    /**
     * Created fresh by each client start and filled only while clientControl.command is
     * EXECUTE_ON_CLIENT.
     */
    LBPacket clientData;

    // timeout in seconds when waiting for a bulk transfer to complete
    int timeout;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so both timeout
     * runnables run on that thread.
     */
    Handler timerHandler;
    Runnable serverTimerRunnable;
    Runnable clientTimerRunnable;
    int maxLength;

    LBBulkTransferService(LBDeviceBLE device, Delegate delegate) {
        super(device, new HashSet<UUID>(Arrays.asList(
                LBDeviceProfile.customUUID(2),
                LBDeviceProfile.customUUID(18)
        )));
        this.delegate = delegate;

        timeout = 10;
        // With timeout at 10, each timer posts a delay of 10 * 1000.0 = 10000 ms.
        timerHandler = new Handler();
        serverTimerRunnable = new Runnable() {
            @Override
            public void run() { serverTimeout(); }
        };
        clientTimerRunnable = new Runnable() {
            @Override
            public void run() { clientTimeout(); }
        };
        serverControl = new LBBulkTransferControl();
        clientControl = new LBBulkTransferControl();
        writeQueue = new ArrayList<>();

        maxLength = getChunkLength() * BULK_TRANSFER_MAX_CHUNKS;
    }

    /**
     * Cancels both timers and drops queued chunks, but keeps the located characteristics and the
     * configured flag.
     */
    void reset() {
        // called when configuring and unconfiguring the service
        stopServerTimer();
        stopClientTimer();
        serverControl.reset();
        clientControl.reset();

        writeQueue.clear();
        currentWrite = null;
    }

    @Override
    public void configure() {
        reset();

        // locate the characteristics required to run the service
        UUID bulkTransferServerControlUUID = LBDeviceProfile.customUUID(513);
        UUID bulkTransferServerDataUUID = LBDeviceProfile.customUUID(514);
        UUID bulkTransferClientControlUUID = LBDeviceProfile.customUUID(515);
        UUID bulkTransferClientDataUUID = LBDeviceProfile.customUUID(516);
        // Every characteristic of every service is compared, so if a UUID appears more than once,
        // the last match is kept.
        for (BluetoothGattService service : device.bluetoothGatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().equals(bulkTransferServerControlUUID)) {
                    serverControlCharacteristic = characteristic;
                } else if (characteristic.getUuid().equals(bulkTransferServerDataUUID)) {
                    serverDataCharacteristic = characteristic;
                } else if (characteristic.getUuid().equals(bulkTransferClientControlUUID)) {
                    clientControlCharacteristic = characteristic;
                } else if (characteristic.getUuid().equals(bulkTransferClientDataUUID)) {
                    clientDataCharacteristic = characteristic;
                }
            }
        }

        // Returning here leaves configured unchanged and registers nothing with the device.
        if (serverControlCharacteristic == null ||
                serverDataCharacteristic == null ||
                clientControlCharacteristic == null ||
                clientDataCharacteristic == null) {
            Timber.e("required characteristics not found");
            return;
        }

        // in turn register and enable notifications for the read characteristics
        device.registerCharacteristics(this, Collections.singletonList(serverDataCharacteristic));
        // The server data characteristic is only written to, so it is registered without
        // notifications; the other three deliver status, client control and client data.
        device.setNotifications(this, Arrays.asList(
                serverControlCharacteristic,
                clientControlCharacteristic,
                clientDataCharacteristic));

        configured = true;
    }

    @Override
    public void unconfigure() { reset(); }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] response) {
        Timber.v("onCharacteristicChanged: uuid: %s, data: %s", characteristic.getUuid(), LBUtil.byteArrayToHex(response));
        // Requires a configure that found all four characteristics, because each is read here.
        // Changes on the server data characteristic match no branch and are ignored.
        if (characteristic.getUuid() == serverControlCharacteristic.getUuid()) {
            serverControlRx(getControl(response));
        } else if (characteristic.getUuid() == clientControlCharacteristic.getUuid()) {
            clientControlRx(getControl(response));
        } else if (characteristic.getUuid() == clientDataCharacteristic.getUuid()) {
            clientDataRx(response);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int statusCode) {
        // handle write errors
        Timber.v("onCharacteristicWrite");
        // A failed write drops the rest of the chunks and clears the busy flag, so a new send can
        // start. The server timer is left running, so serverTimeout still reports
        // bulkTransferError when it fires.
        if (statusCode != BluetoothGatt.GATT_SUCCESS) {
            serverControl.reset();
            writeQueue.clear();
            currentWrite = null;
            return;
        }

        // no error, so initiate the next write in the queue, if there is one
        currentWrite = null;
        // Clearing currentWrite first is what lets sendNextWrite issue the next queued chunk.
        sendNextWrite();
    }

    int getMaxLength() {
        return maxLength;
    }

    boolean isActive() {
        // True from sendToServer until a status reply, timeout, write failure or reset sets
        // command back to NONE.
        return serverControl != null && serverControl.command != BULK_TRANSFER_CMD_NONE;
    }

    /**
     * The evaluate action always uses address 0.
     */
    void execute(byte[] data) {
        sendToServer(BULK_TRANSFER_ACTION_EVALUATE, 0, data);
    }

    public void update(int address, byte[] data) {
        sendToServer(BULK_TRANSFER_ACTION_UPDATE, address, data);
    }

    class LBBulkTransferControl {
        int command;
        int action;
        int result;
        int identifier;
        int length;
        int crc;
        int address;

        LBBulkTransferControl() {
            reset();
        }

        /**
         * identifier is not reset, so it keeps counting across resets and transfers.
         */
        void reset() {
            command = BULK_TRANSFER_CMD_NONE;
            action = BULK_TRANSFER_ACTION_EVALUATE;
            result = BULK_TRANSFER_RESULT_NONE;
            length = 0;
            crc = 0;
            address = 0;
        }
    }

    /**
     * Reads 12 bytes, least significant first: command, action, result and identifier take one
     * byte each, then length and crc two each, then address four. For example, length bytes 0x10
     * 0x00 give 16.
     */
    LBBulkTransferControl getControl(byte[] data){
        LBPacket packet = new LBPacket(data);
        packet.setByteOrdering(ByteOrder.LITTLE_ENDIAN);

        LBBulkTransferControl control = new LBBulkTransferControl();
        control.command = packet.getUInt8();
        control.action = packet.getUInt8();
        control.result = packet.getUInt8();
        control.identifier = packet.getUInt8();
        control.length = packet.getUInt16();
        control.crc = packet.getUInt16();
        control.address = packet.getUInt32();

        return control;
    }

    void serverControlRx(LBBulkTransferControl control) {
        Timber.v("serverControlRx: command: %d", control.command);
        // Status packets with any other command are ignored.
        if (control.command == BULK_TRANSFER_CMD_EXECUTE_ON_SERVER) {
            executeOnServerStatus(control);
        }
    }

    void clientControlRx(LBBulkTransferControl control) {
        if (control.command == BULK_TRANSFER_CMD_EXECUTE_ON_CLIENT) {
            executeOnClientStart(control);
        }
    }

    void clientDataRx(byte[] response) {
        // Data that arrives when no client start is pending is dropped.
        if (clientControl.command == BULK_TRANSFER_CMD_EXECUTE_ON_CLIENT) {
            executeOnClientData(response);
        }
    }

    /**
     * Signals "busy" by throwing rather than by returning a value; sendToServer catches the
     * exception and abandons the send.
     */
    void isCommandInProgress() throws Exception {
        if (isActive()) {
            throw new Exception("Bulk Transfer command in progress");
        }
    }

    void writeControl(LBBulkTransferControl control, BluetoothGattCharacteristic gattCharacteristic){
        LBPacket packet = new LBPacket();
        packet.setByteOrdering(ByteOrder.LITTLE_ENDIAN);
        packet.putUInt8(control.command);
        packet.putUInt8(control.action);
        packet.putUInt8(control.result);
        packet.putUInt8(control.identifier);
        packet.putUInt16(control.length);
        packet.putUInt16(control.crc);
        packet.putUInt32(control.address);
        // The control packet goes straight to the device and does not pass through writeQueue.
        device.writeCharacteristic(gattCharacteristic, packet.getData());
    }

    //region Server
    void serverTimeout() {
        // Clears the same state as a write failure, so after a timeout isActive is false and a new
        // send is accepted.
        serverControl.reset();
        writeQueue.clear();
        currentWrite = null;
        // no reply came, so the transfer ends in an error
        delegate.bulkTransferError();
    }

    void startServerTimer() {
        stopServerTimer();
        Timber.v("Start Server Timer %d ", timeout);
        // Stopping first keeps at most one server timeout pending.
        timerHandler.postDelayed(serverTimerRunnable, (long) (timeout * 1000.0));
    }

    void stopServerTimer() {
        timerHandler.removeCallbacks(serverTimerRunnable);
    }
    //endregion

    //region Client
    void clientTimeout() {
        // An expired client transfer is discarded without a delegate call and without any reply
        // written back.
        clientControl.reset();
        clientData.clear();
    }

    void startClientTimer() {
        stopClientTimer();
        Timber.v("Start Client Timer %d ", timeout);
        timerHandler.postDelayed(clientTimerRunnable, (long) (timeout * 1000.0));
    }

    void stopClientTimer() {
        timerHandler.removeCallbacks(clientTimerRunnable);
    }
    //endregion

    //region Write
    /*
     * Add a characteristic write to the queue and ensure that the operation is initiated.
     */
    void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        Timber.v("writeCharacteristic");

        writeQueue.add(new CharacteristicWrite(characteristic, value));
        sendNextWrite();
    }

    void sendNextWrite() {
        // Returns while a write is outstanding; onCharacteristicWrite calls this method again once
        // that write completes.
        if (writeQueue.isEmpty()  || currentWrite != null) {
            return;
        }

        currentWrite = writeQueue.remove(0);
        device.writeCharacteristic(currentWrite.characteristic, currentWrite.value);
    }
    //endregion

    void sendToServer(int action, int address, byte[] data) {
        try {
            // A second send while one is active is logged and dropped, with no delegate call.
            isCommandInProgress();
        } catch (Exception e) {
            Timber.e("SendToServer: Bulk Transfer Command already in Progress");
            return;
        }

        // start the clock on the response packet from the base
        startServerTimer();

        // update control variables
        serverControl.command = BULK_TRANSFER_CMD_EXECUTE_ON_SERVER;
        // The timer starts before any write, so its deadline covers every chunk plus the status
        // reply.
        serverControl.action = action;
        serverControl.result = BULK_TRANSFER_RESULT_NONE;
        // Each send gets a new identifier, and the status reply must echo it for the transfer to
        // count as a success.
        serverControl.identifier += 1;
        serverControl.address = address;

        // length of the data to execute
        serverControl.length = data.length;

        // 2-byte CRC used to detect data transmission errors
        serverControl.crc = LBCRC.computeCRC(data, data.length);

        Timber.v("SendToServer: writing control packet first");
        // length and crc describe the unpadded data, so the CRC covers only the caller's bytes.
        writeControl(serverControl, serverControlCharacteristic);

        int offset;

        // pad the end of the data as needed to finish of the last chunk
        int len = data.length;
        // Always adds one partial-or-full chunk. With a chunk length of 18, a length of 40 gives
        // 40 + 18 - 4 = 54, and a length of 36 gives 36 + 18 - 0 = 54. Unused zero bytes fill the
        // tail.
        int paddedLength = len + getChunkLength() - (len % getChunkLength());
        byte[] paddedData = new byte[paddedLength];
        System.arraycopy(data, 0, paddedData, 0, data.length);

        // break into chunks and send sequentially
        offset = 0;
        // Runs ceil(len / chunk) times: 3 chunks for 40 bytes and 2 chunks for 36, so the extra
        // padding at an exact multiple is never sent. With empty data only the control packet is
        // written.
        for (int i = 0; i < len; i += getChunkLength()) {
            byte[] chunk = new byte[getChunkLength()];
            System.arraycopy(paddedData, offset, chunk, 0, getChunkLength());
            Timber.v("SendToServer: About to enqueue data chunk = %s", LBUtil.byteArrayToHex(chunk));
            writeCharacteristic(serverDataCharacteristic, chunk);
            offset += getChunkLength();
        }
    }

    void executeOnServerStatus(LBBulkTransferControl control) {
        Timber.v("executeOnServerStatus");
        // grab copies of the action and identifier before they're reset
        boolean isUpdate = serverControl.action == BULK_TRANSFER_ACTION_UPDATE;
        // These are read before serverControl.reset clears action and result; identifier itself
        // survives the reset.
        int identifier = serverControl.identifier;

        stopServerTimer();
        serverControl.reset();

        // trigger the delegate based on the pass/fail outcome of the operation
        boolean error = false;
        // A status that echoes a different identifier fails the transfer even if its result
        // reports success.
        if (control.identifier != identifier) {
            error = true;
            Timber.e("Control packet identifier mismatch");
        } else if (control.result != BULK_TRANSFER_RESULT_SUCCESS) {
            error = true;
            Timber.e("Control packet result mismatch");
        }

        if (!error) {
            delegate.bulkTransferSuccess(null);
        } else {
            delegate.bulkTransferError();
        }

        // and call back if updating
        if(isUpdate) {
            // Update completion follows whichever of success or error was reported, and is sent
            // only for update actions.
            delegate.bulkTransferUpdateComplete();
        }
    }

    void executeOnClientStart(LBBulkTransferControl control) {
        // The incoming control object becomes the state; its identifier, length and crc are echoed
        // back in the reply.
        clientControl = control;
        Timber.v("executeOnClientStart: length: %d", clientControl.length);

        // A new start discards any partly collected data from an earlier one.
        clientData = new LBPacket();

        // start the clock on the packet from the base
        startClientTimer();
    }

    void executeOnClientData(byte[] data) {
        Timber.v("executeOnClientData");
        clientData.putByteArray(data);

        // Completes once the collected bytes reach the announced length. For example, with length
        // 40 and 18-byte notifications, the third one brings the position to 54.
        if (clientData.position() >= clientControl.length) {
            stopClientTimer();

            // Only the first length bytes are kept, so trailing padding in the last notification
            // is dropped.
            byte[] content = clientData.getData(0, clientControl.length);

            clientData.clear();

            int computedCRC = LBCRC.computeCRC(content, content.length);
            // On a CRC mismatch only the error result is written back; the delegate is not called.
            if (computedCRC != clientControl.crc) {
                // CRC mismatch, report the error back
                clientControl.result = BULK_TRANSFER_RESULT_ERROR;
                writeControl(clientControl, clientControlCharacteristic);
            } else {
                clientControl.result = BULK_TRANSFER_RESULT_SUCCESS;
                // The success reply is written before the content is handed to the delegate.
                writeControl(clientControl, clientControlCharacteristic);
                delegate.bulkTransferSuccess(content);
            }
        }
    }
}
