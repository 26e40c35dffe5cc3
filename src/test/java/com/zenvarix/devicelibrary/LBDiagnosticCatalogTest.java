package com.zenvarix.devicelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Diagnostics decoded through the catalog in res/raw/diagnostic_catalog.txt. */
@RunWith(RobolectricTestRunner.class)
public class LBDiagnosticCatalogTest {

    private static final long TIME = 1700000000000L;
    private static final String TIME_TEXT = "2023-11-14 22:13:20.000000 +00:00";

    @Test
    public void decodesCatalogEntryAndRejectsUnknownType() throws Exception {
        LBDiagnosticCatalog catalog = LBDiagnosticCatalog.instance();
        LBPacket args = new LBPacket();
        args.putString("src/main.c");
        args.putUInt16(321);

        JSONObject json = new JSONObject(catalog.decodeToJson(TIME, 0, 0x0003, args.getData()));
        assertEquals(TIME_TEXT, json.getString("_time"));
        assertEquals("assert", json.getString("_type"));
        assertEquals("src/main.c", json.getString("file"));
        assertEquals(321, json.getInt("line"));
        assertFalse(json.has("_revision"));

        try {
            catalog.decodeToJson(TIME, 0, 0x0004, new byte[4]);
            fail("unknown type decoded");
        } catch (Exception e) {
            assertEquals("UnexpectedDiagnosticType", e.getMessage());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void uploadedDiagnosticsPageReachesObserverAndIsAcknowledged() throws Exception {
        ConnectedDevice link = new ConnectedDevice();
        LBPacket page = new LBPacket();
        page.putUInt8(0x04);               // page type: diagnostics
        page.putUInt8(1);                  // hardware version
        page.putTimeInterval(0);           // unique id
        page.putByteArray(new byte[6]);    // reserved
        page.putTimeInterval(TIME);        // battery, with a 4-byte revision prelude
        page.putUInt8(1 + 4 + 2 + 3);
        page.putUInt8(4);
        page.putUInt32(7);
        page.putUInt16(0x0002);
        page.putFloat16(3.7f);
        page.putBool(true);
        page.putTimeInterval(TIME + 1000); // reset, no prelude
        page.putUInt8(1 + 2 + 4);
        page.putUInt8(0);
        page.putUInt16(0x0001);
        page.putUInt32(5);
        int crc = LBCRC.computeCRC(page.getData(), page.position());
        LBPacket data = new LBPacket();
        data.putUInt16(crc);
        data.putByteArray(page.getData());

        // the page arrives as two upload packets (page 0x12, at indices 0 and 20)
        byte[] all = data.getData();
        link.receive(ConnectedDevice.concat(upload(all, 0, 20), upload(all, 20, all.length)));

        List<LBDevice.Diagnostic> records =
                (List<LBDevice.Diagnostic>) link.received("deviceDiagnosticUpload").get(0);
        assertEquals(2, records.size());
        assertEquals(7, records.get(0).revision);
        JSONObject battery = new JSONObject(records.get(0).json);
        assertEquals("battery", battery.getString("_type"));
        assertEquals(7, battery.getInt("_revision"));
        assertEquals(3.699219, battery.getDouble("voltage"), 0);
        assertTrue(battery.getBoolean("charging"));
        JSONObject reset = new JSONObject(records.get(1).json);
        assertEquals("2023-11-14 22:13:21.000000 +00:00", reset.getString("_time"));
        assertEquals(5, reset.getInt("reason"));

        // the acknowledgement echoes page and CRC; it waits behind the hello task's transfer
        LBPacket ack = new LBPacket();
        ack.start(0x0004);
        ack.putUInt16(0x12);
        ack.putUInt16(crc);
        ack.complete();
        List<LBDeviceBLE.Transfer> queued = link.device.transfers;
        assertArrayEquals(ack.getData(), queued.get(queued.size() - 1).data);
    }

    private static LBPacket upload(byte[] all, int from, int to) {
        LBPacket packet = new LBPacket();
        packet.start(0x0004);
        packet.putUInt16(0x12);            // page
        packet.putUInt16(all.length);      // page length
        packet.putUInt16(from);            // index
        packet.putByteArray(java.util.Arrays.copyOfRange(all, from, to));
        packet.complete();
        return packet;
    }
}
