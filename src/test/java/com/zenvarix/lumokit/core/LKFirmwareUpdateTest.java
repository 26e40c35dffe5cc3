/*
 * Checks a base firmware update on an owned, connected sensor in two stages. First,
 * firmwareUpdateAvailable transfers an image built by intelHex and reports progress and completion
 * through the recording delegate. Then commitFirmwareUpdate applies the image, the sensor restarts
 * and reconnects, and both the SDK and the sensor report the new revision. events is cleared after
 * connecting, so only the update callbacks are compared.
 */
package com.zenvarix.lumokit.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvarix.devicelibrary.LBFirmware;
import com.zenvarix.devicelibrary.LBFirmwareLoader;

import java.util.Arrays;

import org.junit.Test;

import sensor.PostureSensor;

public class LKFirmwareUpdateTest extends SensorTestBase {

    @Test
    public void transfersThenCommitsANewBaseFirmware() throws Exception {
        PostureSensor sensor = connectOwnedSensor();
        LKSensor connected = mgr.getConnectedSensor();
        LBFirmwareLoader loader = new LBFirmwareLoader();
        LBFirmware base = loader.firmwareInfoFor(LBFirmware.FirmwareType.FirmwareBase);
        loader.read(base, intelHex(0x2000, 600, 100100));
        events.clear();

        mgr.firmwareUpdateAvailable(connected.getSensorId(), base, null);
        idle();
        assertEquals(Arrays.asList("transferComplete", "transferSuccess"), events);
        // 18 = 1 + 16 + 1, so the sector goes out as 16 blocks of 256 bytes, 4096 bytes in all,
        // although the image holds far fewer.
        assertEquals(18, progress.size());           // start, one per 256-byte block of the sector, done
        assertEquals(0.0, progress.get(0), 0);
        assertEquals(1.0, progress.get(17), 0);
        assertEquals(LKSensor.LKSensorFirmwareStatus.NEW_FIRMWARE_TRANSFERRED, connected.getFirmwareStatus());

        mgr.commitFirmwareUpdate(connected, base, null);
        idle();
        assertTrue(events.contains("commitComplete"));
        assertEquals("own", events.get(events.size() - 1));  // reconnected after the sensor restarted
        assertEquals("100100", mgr.getConnectedSensor().getBaseRevision());
        assertEquals(100100, sensor.baseRevision());
    }

    /** Intel HEX text of {@code length} bytes at {@code address}, as the cloud serves firmware. */
    private static String intelHex(int address, int length, int revision) {
        // The first line carries the revision that the commit later reports as the sensor's base
        // revision.
        StringBuilder hex = new StringBuilder(";revision=" + revision + "\n");
        for (int offset = 0; offset < length; offset += 16) {
            // Each data record's checksum is the two's complement of the sum of its byte count
            // (16), the address high and low bytes, record type 0 and the data. For the first
            // record at 0x2000 the sum starts at 16 + 0x20 + 0x00.
            int a = address + offset, sum = 16 + (a >> 8) + (a & 0xff);
            hex.append(String.format(":10%04X00", a));
            for (int i = 0; i < 16; i++) {
                int b = ((offset + i) * 7) & 0xff;
                hex.append(String.format("%02X", b));
                sum += b;
            }
            hex.append(String.format("%02X\n", -sum & 0xff));
        }
        // The end-of-file record closes the image.
        return hex.append(":00000001FF\n").toString();
    }
}
