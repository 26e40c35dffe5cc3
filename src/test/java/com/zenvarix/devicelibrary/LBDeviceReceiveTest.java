/*
 * Each test builds a fresh ConnectedDevice and drives it through Robolectric's main looper. The
 * first two send sensor bytes through receive and check what observers and the device properties
 * hold afterwards, including how a packet with a bad CRC, stray bytes or a packet split over two
 * transfers are handled. The rest work on the link around decoding: the monitor's shared Bluetooth
 * operation queue, server-side bulk transfers and their timeout, the device's task executor when
 * the link drops, and the monitor restarting a failed scan.
 */
package com.zenvarix.devicelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Property packets from the sensor, through bulk transfer, LBDevice.decode and rxProperty; the
 * link's Bluetooth queue, bulk transfers, tasks and scan.
 */
@RunWith(RobolectricTestRunner.class)
public class LBDeviceReceiveTest {

    /**
     * Builds a complete version packet started with 0x0001; the CRC test flips the last byte of
     * its data and expects the packet to be dropped.
     */
    private static LBPacket versionPacket(int major) {
        LBPacket packet = new LBPacket();
        packet.start(0x0001);
        packet.putUInt8(1);            // version
        packet.putUInt16(major);
        packet.putUInt16(7);
        packet.putUInt32(1234);
        packet.putUInt32(0x6);
        packet.complete();
        return packet;
    }

    @Test
    public void propertyPacketsUpdateObserversAndProperties() throws Exception {
        ConnectedDevice link = new ConnectedDevice();
        LBPacket properties = new LBPacket();
        properties.start(0x000b);
        properties.putUInt8(5);        // hardware id
        properties.putByteArray(new byte[] {1, 2, 3, 4, 5, 6, 7, (byte) 0xab});
        properties.putUInt8(23);       // battery state v2
        properties.putFloat16(3.85f);  // voltage
        properties.putBool(true);      // USB power
        properties.putBool(false);     // charging
        properties.putFloat16(0.05f);  // charge current
        properties.putFloat16(0.0123f); // system current
        properties.putFloat64(0.5);    // charge
        properties.putFloat16(31.5f);  // temperature
        properties.complete();

        // Both packets go in one transfer, so the test also checks that two packets in a single
        // transfer are both decoded.
        link.receive(ConnectedDevice.concat(versionPacket(2), properties));

        LBDeviceProperties.DeviceVersion version =
                (LBDeviceProperties.DeviceVersion) link.received("deviceVersion").get(0);
        assertEquals(Arrays.asList(2, 7, 1234, 6), Arrays.asList(version.getMajor(),
                version.getMinor(), version.getRevision(), version.getCapabilities()));
        // The eight hardware id bytes are expected as lower-case hex with no separators.
        assertEquals(Arrays.asList("01020304050607ab"),
                link.received("deviceHardwareId"));

        List<Object> battery = link.received("deviceBatteryState");
        // Exactly one battery callback, and the object it passed is the same instance the device
        // properties now hold.
        assertEquals(1, battery.size());
        LBDeviceProperties.DeviceBatteryState state = link.device.getProperties().getBatteryState();
        assertSame(state, battery.get(0));
        assertEquals(3.849609375, state.getBatteryVoltage(), 0);   // 3.85 as a half float
        // 0.05 likewise comes back as the nearest half-float value.
        assertEquals(0.04998779296875, state.getChargeCurrent(), 0);
        assertTrue(state.hasUSBPower());
        assertFalse(state.isCharging());

        // the running hello task keeps what it observed in the device properties
        assertSame(version, link.device.getProperties().getVersion());
    }

    @Test
    public void badCrcPacketAndNoiseAreDroppedAndDecodingResumes() throws Exception {
        ConnectedDevice link = new ConnectedDevice();
        byte[] bad = versionPacket(9).getData();
        // Flipping the lowest bit of the last byte breaks the packet's CRC, so no version callback
        // should follow.
        bad[bad.length - 1] ^= 0x01;
        byte[] good = versionPacket(2).getData();

        link.receive(bad);
        assertTrue(link.received("deviceVersion").isEmpty());

        // the good packet arrives after a stray 'Z', split over two transfers: nothing until it is complete
        byte[] first = Arrays.copyOfRange(good, 0, 10);
        // first is 10 bytes: 'Z' and then the good packet's first 9 bytes; the second transfer
        // starts at byte 9, so the two transfers together carry the packet exactly once.
        first[0] = 'Z';
        System.arraycopy(good, 0, first, 1, 9);
        link.receive(first);
        assertTrue(link.received("deviceVersion").isEmpty());
        link.receive(Arrays.copyOfRange(good, 9, good.length));

        List<Object> versions = link.received("deviceVersion");
        // Only the good packet is reported, once; neither the stray byte nor the bad packet leaves
        // a version behind.
        assertEquals(1, versions.size());
        assertEquals(2, ((LBDeviceProperties.DeviceVersion) versions.get(0)).getMajor());
    }

    @Test
    public void bluetoothQueueMovesOnWhenAnOperationCannotStartOrItsDeviceDrops() throws Exception {
        ConnectedDevice link = new ConnectedDevice();   // its shadow refuses to enable notifications
        LBBluetoothQueue queue = link.device.monitor.bluetoothQueue;
        assertTrue(queue.operations.isEmpty());

        // a write the stack cannot start
        shadowOf(link.device.bluetoothGatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        link.device.writeCharacteristic(link.device.bulkTransferService.serverControlCharacteristic, new byte[] {1});
        assertTrue(queue.operations.isEmpty());

        // the link drops while its operation runs: another device's waiting operation starts
        List<String> ran = new ArrayList<>();
        LBDeviceBLE other = (LBDeviceBLE) link.device.monitor.getDevice("00:11:22:33:44:66");
        // Two operations for different devices: the first runs when it is added, and the second
        // waits behind it.
        queue.addOperation(new LBBluetoothQueue.Operation(link.device) {
            @Override public void run() { ran.add("link"); }
        });
        queue.addOperation(new LBBluetoothQueue.Operation(other) {
            @Override public void run() { ran.add("other"); }
        });
        // Closing the link is expected to end its running operation and start the other device's
        // waiting one, so ran holds both, in that order.
        link.device.softClose();
        assertEquals(Arrays.asList("link", "other"), ran);
    }

    @Test
    public void aSecondServerTransferWaitsAndOneWithNoReplyEndsInAnError() throws Exception {
        ConnectedDevice link = new ConnectedDevice();
        link.device.executor.cancelAll();               // else the hello task's timeout closes the link first
        LBBulkTransferService bulk = link.device.bulkTransferService;
        assertTrue(bulk.isActive());                    // the hello task's packet, never answered here
        List<Integer> control = Arrays.asList(bulk.serverControl.identifier, bulk.serverControl.length);
        bulk.execute(new byte[] {1, 2, 3});
        // The identifier and length are unchanged, so the second transfer has not replaced the
        // active one.
        assertEquals(control, Arrays.asList(bulk.serverControl.identifier, bulk.serverControl.length));

        List<String> outcomes = new ArrayList<>();
        // Outcomes are recorded only from here on, so the list shows only what happens once the
        // clock moves.
        bulk.delegate = new LBBulkTransferService.Delegate() {
            @Override public void bulkTransferSuccess(byte[] data) { outcomes.add("success"); }
            @Override public void bulkTransferError() { outcomes.add("error"); }
            @Override public void bulkTransferUpdateComplete() { outcomes.add("update"); }
        };
        // Moving the clock forward by the transfer's own timeout should end the unanswered
        // transfer with a single error and leave no transfer active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(bulk.timeout));
        assertFalse(bulk.isActive());
        assertEquals(Arrays.asList("error"), outcomes);
    }

    @Test
    public void droppedLinkCancelsQueuedTasksWithoutStartingThem() throws Exception {
        ConnectedDevice link = new ConnectedDevice();   // its hello task is running
        List<Integer> begun = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            final int n = i;
            // Both tasks are submitted while the hello task is running, so they wait in the
            // executor's queue.
            link.device.executor.submit(new LBSequentialTask(link.device) {
                @Override protected void begin() { begun.add(n); }
            });
        }
        // softClose is expected to empty the queue without calling begin on either waiting task.
        link.device.softClose();
        assertTrue(begun.isEmpty());
        assertTrue(link.device.executor.tasks.isEmpty());
    }

    @Test
    public void failedScanIsStartedAgainByTheTimer() throws Exception {
        LBDeviceMonitor monitor = new ConnectedDevice().device.monitor;
        monitor.startScanning();
        // Stops the shadow scan by hand, as if it had failed, then reports the failure through the
        // callback as the stack would.
        monitor.bluetoothAdapter.getBluetoothLeScanner().stopScan(monitor.scanCallback); // the scan that fails
        monitor.scanCallback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // The test expects the retry within ten seconds of main-looper time; the callback being
        // registered again shows that the scan was restarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(monitor.bluetoothAdapter.getBluetoothLeScanner()).getScanCallbacks()
                .contains(monitor.scanCallback));
    }
}
