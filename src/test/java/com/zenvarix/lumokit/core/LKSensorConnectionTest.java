/*
 * Takes a connected, owned sensor through a loss and return of its link and then through
 * disowning. It also checks the status, battery and revision values the SDK reads from the sensor.
 * Each step is checked both in the recorded delegate events and in the SDK's own view of the
 * sensor.
 */
package com.zenvarix.lumokit.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvarix.devicelibrary.LBDeviceProperties;

import java.util.Arrays;

import org.junit.Test;

import sensor.PostureSensor;

public class LKSensorConnectionTest extends SensorTestBase {

    @Test
    public void autoConnectsReconnectsAndDisowns() {
        PostureSensor sensor = connectOwnedSensor();
        assertEquals(Arrays.asList("connect", "own"), events);
        assertTrue(sensor.isConnected());

        // Leaving range clears the connected sensor, and the delegate hears disconnect.
        sensor.leaveRange();
        idle();
        assertNull(mgr.getConnectedSensor());
        sensor.returnToRange();                      // the auto-connect link comes back by itself
        idle();
        assertEquals(Arrays.asList("connect", "own", "disconnect", "connect", "own"), events);
        assertTrue(mgr.getConnectedSensor().isConnected());

        // Disowning closes the link, clears the remembered MAC address and returns the manager to
        // Idle.
        mgr.disownSensor();
        idle();
        assertFalse(sensor.isConnected());
        assertNull(mgr.getUserDetails().getSensorMacAddr());
        assertEquals(LKSensorMgr.State.Idle, mgr.getState());
    }

    @Test
    public void reportsStatusBatteryAndRevisions() {
        PostureSensor sensor = connectOwnedSensor();
        LKSensor connected = mgr.getConnectedSensor();
        assertTrue(connected.isConnected());
        // 3.85 V is 0.25 V into the 0.50 V span, which is half of it, hence 50.
        assertEquals(50, connected.getBatteryState().getBatteryCharge());   // 3.85 V of 3.60..4.10 V
        assertFalse(connected.getBatteryState().isCharging());
        assertEquals("100000", connected.getBaseRevision());
        assertEquals("102588", connected.getPluginRevision());
        assertEquals(sensor.softId(), connected.getSensorId());

        // The same readings, seen through the device library's raw properties rather than
        // LKSensor's wrappers.
        LBDeviceProperties properties = connected.getDevice().getProperties();
        assertEquals(2, properties.getDeviceState());
        assertEquals(1, properties.getBaseVersion().getMajor());
        assertEquals(2, properties.getBaseVersion().getMinor());
        assertEquals("4c554d4f00010203", properties.getHardwareId());
        assertEquals(3.85, properties.getBatteryState().getBatteryVoltage(), 0.01);

        // Once the state is pushed, both the SDK's battery state and the raw properties report
        // charging and USB power.
        sensor.plugCharger(true);                    // the sensor pushes its battery state
        idle();
        assertTrue(connected.getBatteryState().isCharging());
        assertTrue(properties.getBatteryState().hasUSBPower());
    }
}
