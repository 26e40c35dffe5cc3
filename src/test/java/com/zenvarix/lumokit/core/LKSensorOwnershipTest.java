/*
 * Covers the two ways a user comes to own a sensor. In the first, pressing its button during
 * discovery records its MAC address, and a later auto-connect connects to and owns it. In the
 * second, the user takes over a sensor another user owns after the SDK reports the mismatch.
 */
package com.zenvarix.lumokit.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import sensor.PostureSensor;

public class LKSensorOwnershipTest extends SensorTestBase {

    @Test
    public void ownsTheSensorWhoseButtonIsPressedDuringDiscovery() {
        login(null);
        PostureSensor sensor = new PostureSensor(app, NAME, MAC);
        // Discovery has to start. The button press is then the only event, and no connection is
        // made yet.
        assertTrue(mgr.startDiscoveryOfSensorToOwn());
        idle();
        sensor.pressButton();
        idle();
        assertEquals(Arrays.asList("press"), events);
        assertEquals(MAC, mgr.getUserDetails().getSensorMacAddr());

        mgr.stopDiscoveryOfSensorToOwn();
        // Auto-connect now finds the remembered MAC, owns the sensor and writes the user's
        // settings. The female gender from login arrives as f.
        mgr.startAutoConnectToSensor();
        idle();
        assertEquals(Arrays.asList("press", "connect", "own"), events);
        assertEquals(EMAIL, sensor.owner());
        assertEquals(EMAIL, mgr.getConnectedSensor().getOwner());
        assertEquals("0", sensor.setting("CHTOG"));        // the own sequence, then the user's setup
        assertEquals("32000", sensor.setting("BSE_SET"));
        assertEquals("f", sensor.setting("USER_GENDER"));
    }

    @Test
    public void takesOverASensorOwnedByAnotherUser() {
        PostureSensor sensor = new PostureSensor(app, NAME, MAC).ownedBy("bob@example.com");
        String oldSensorId = sensor.softId();
        // Logging in with the MAC makes auto-connect try this sensor, which reports bob as its
        // owner, so ownership is not completed.
        login(MAC);
        mgr.startAutoConnectToSensor();
        idle();
        assertEquals(Arrays.asList("connect", "mismatch:bob@example.com"), events);

        mgr.takeOwnershipOfSensorOwnedByAnotherUser();   // MINT: new sensor id, no owner, restart
        idle();
        assertEquals("own", events.get(events.size() - 1));
        assertEquals(EMAIL, sensor.owner());
        // Taking over changes the sensor's id, and the SDK adopts the new id.
        assertNotEquals(oldSensorId, sensor.softId());
        assertEquals(sensor.softId(), mgr.getConnectedSensor().getSensorId());
    }
}
