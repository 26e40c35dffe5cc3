package com.zenvarix.devicelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;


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
}
