/*
 * Runs a connected simulated PostureSensor through one diagnostics upload and checks what reaches
 * the device's observer. The sensor logs three events; uploadDiagnostics sends them as a page, and
 * idle() lets the page travel and be decoded through the catalog. The observer, a dynamic proxy,
 * gathers each decoded batch into a shared list that the assertions then read in the order the
 * events were logged.
 */
package com.zenvarix.devicelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvarix.lumokit.core.SensorTestBase;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import sensor.PostureSensor;

public class LBDiagnosticsTest extends SensorTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void diagnosticPagesAreDecodedThroughTheCatalog() {
        PostureSensor sensor = connectOwnedSensor();
        List<LBDevice.Diagnostic> diagnostics = new ArrayList<>();
        // A proxy stands in for LBDeviceObserver, so only deviceDiagnosticUpload needs handling;
        // every other call returns null.
        LBDeviceObserver observer = (LBDeviceObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LBDeviceObserver.class}, (proxy, method, args) -> {
                    if (method.getName().equals("deviceDiagnosticUpload")) diagnostics.addAll((List<LBDevice.Diagnostic>) args[0]);
                    // equals answers by identity, so the device's observer bookkeeping can find
                    // this proxy again.
                    return method.getName().equals("equals") ? proxy == args[0] : null;
                });
        mgr.getConnectedSensor().getDevice().addObserver(observer);

        sensor.logReset(7);
        sensor.logBattery();
        sensor.logAssert("imu.c", 42);
        sensor.uploadDiagnostics();
        // Until the looper is idled, the page is neither delivered nor acknowledged and the list
        // stays empty.
        idle();
        assertEquals(3, diagnostics.size());
        // The assert event is the third entry, and its type number is 3, the same number the
        // catalog test decodes as "assert".
        assertEquals(3, diagnostics.get(2).type);
        assertEquals(100000, diagnostics.get(0).revision);
        // Only the tail of the JSON is matched, so the _time at its front is not pinned.
        assertTrue(diagnostics.get(0).json, diagnostics.get(0).json.contains("\"_type\": \"reset\", \"_revision\": 100000, \"reason\":7}"));
        assertTrue(diagnostics.get(1).json, diagnostics.get(1).json.contains("\"_type\": \"battery\", \"_revision\": 100000, \"voltage\":3.849609, \"charging\":false}"));
        assertTrue(diagnostics.get(2).json, diagnostics.get(2).json.contains("\"_type\": \"assert\", \"_revision\": 100000, \"file\":\"imu.c\", \"line\":42}"));
        assertFalse(sensor.diagnosticsPending());    // the phone acknowledged the page
    }
}
