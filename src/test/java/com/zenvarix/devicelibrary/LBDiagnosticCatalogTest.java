/*
 * Checks that LBDiagnosticCatalog turns a diagnostic's type and packed argument bytes into a JSON
 * string. Each test builds its arguments with LBPacket, in the order the catalog entry lists its
 * fields, and reads the result back through org.json. One test uses the catalog that instance()
 * loads; the other supplies its own catalog text. A last test compares LBResource.read against the
 * same class-path resource read directly.
 */
package com.zenvarix.devicelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Diagnostics decoded through the catalog in res/raw/diagnostic_catalog.txt. */
@RunWith(RobolectricTestRunner.class)
public class LBDiagnosticCatalogTest {

    /**
     * The epoch milliseconds that TIME_TEXT spells out; the expected text shows that times are
     * printed in UTC with six fractional digits.
     */
    private static final long TIME = 1700000000000L;
    private static final String TIME_TEXT = "2023-11-14 22:13:20.000000 +00:00";

    @Test
    public void decodesCatalogEntryAndRejectsUnknownType() throws Exception {
        LBDiagnosticCatalog catalog = LBDiagnosticCatalog.instance();
        LBPacket args = new LBPacket();
        args.putString("src/main.c");
        args.putUInt16(321);

        // The instance catalog maps type 0x0003 to "assert", and its two fields take the string
        // and the 16-bit value in that order. With 0 as the second argument, no _revision key is
        // written.
        JSONObject json = new JSONObject(catalog.decodeToJson(TIME, 0, 0x0003, args.getData()));
        assertEquals(TIME_TEXT, json.getString("_time"));
        assertEquals("assert", json.getString("_type"));
        assertEquals("src/main.c", json.getString("file"));
        assertEquals(321, json.getInt("line"));
        assertFalse(json.has("_revision"));

        try {
            // 0x0004 has no entry in the instance catalog, so decoding fails before the four zero
            // bytes are read as arguments.
            catalog.decodeToJson(TIME, 0, 0x0004, new byte[4]);
            fail("unknown type decoded");
        } catch (Exception e) {
            // The exact message is pinned here, so callers that match on it keep working.
            assertEquals("UnexpectedDiagnosticType", e.getMessage());
        }
    }

    @Test
    public void decodesTimesInSecondsAndEscapesBackslashes() throws Exception {
        LBDiagnosticCatalog catalog = new LBDiagnosticCatalog();
        // A catalog line has a #define that gives a name its type number, then a line with that
        // name, a quoted field format, and one key per field. The format here holds a 4-byte time
        // in seconds, a 6-byte interval and a string.
        catalog.setCatalog("#define DIAGNOSTICS_CLOCK 0x0010\n"
                + "DIAGNOSTICS_CLOCK, \"t4, d6, s0\", time, took, file\n");
        LBPacket args = new LBPacket();
        // TIME / 1000 is 1700000000, which is below Integer.MAX_VALUE (2147483647), so the cast
        // keeps the value.
        args.putUInt32((int) (TIME / 1000));    // seconds
        // 90500 ms is 90 s plus 500 ms, which is 1 minute 30 seconds; that yields
        // "00:01:30.500000".
        args.putTimeInterval(90500);            // milliseconds
        // As a Java literal this holds two single backslashes. The JSON only parses back to the
        // same text if the decoder escapes each one.
        args.putString("C:\\src\\main.c");

        JSONObject json = new JSONObject(catalog.decodeToJson(TIME, 0, 0x0010, args.getData()));
        assertEquals(TIME_TEXT, json.getString("time"));
        assertEquals("00:01:30.500000", json.getString("took"));
        assertEquals("C:\\src\\main.c", json.getString("file"));
    }

    @Test
    public void readsAWholeCompressedResource() throws Exception {
        // A large entry is used so that read() has to gather more than a single read returns.
        String path = "/android/app/ActivityThread.class";  // a large compressed jar entry, as in an APK
        try (InputStream in = LBResource.class.getResourceAsStream(path)) {
            assertTrue(new String(in.readAllBytes()).equals(new LBResource().read(path)));
        }
    }
}
