package com.zenvarix.devicelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Property packets from the sensor, through bulk transfer, LBDevice.decode and rxProperty. */
@RunWith(RobolectricTestRunner.class)
public class LBDeviceReceiveTest {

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

        link.receive(ConnectedDevice.concat(versionPacket(2), properties));

        LBDeviceProperties.DeviceVersion version =
                (LBDeviceProperties.DeviceVersion) link.received("deviceVersion").get(0);
        assertEquals(Arrays.asList(2, 7, 1234, 6), Arrays.asList(version.getMajor(),
                version.getMinor(), version.getRevision(), version.getCapabilities()));
        assertEquals(Arrays.asList("01020304050607ab"),
                link.received("deviceHardwareId"));

        List<Object> battery = link.received("deviceBatteryState");
        assertEquals(1, battery.size());
        LBDeviceProperties.DeviceBatteryState state = link.device.getProperties().getBatteryState();
        assertSame(state, battery.get(0));
        assertEquals(3.849609375, state.getBatteryVoltage(), 0);   // 3.85 as a half float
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
        bad[bad.length - 1] ^= 0x01;
        byte[] good = versionPacket(2).getData();

        link.receive(bad);
        assertTrue(link.received("deviceVersion").isEmpty());

        // the good packet arrives after a stray 'Z', split over two transfers: nothing until it is complete
        byte[] first = Arrays.copyOfRange(good, 0, 10);
        first[0] = 'Z';
        System.arraycopy(good, 0, first, 1, 9);
        link.receive(first);
        assertTrue(link.received("deviceVersion").isEmpty());
        link.receive(Arrays.copyOfRange(good, 9, good.length));

        List<Object> versions = link.received("deviceVersion");
        assertEquals(1, versions.size());
        assertEquals(2, ((LBDeviceProperties.DeviceVersion) versions.get(0)).getMajor());
    }
}
