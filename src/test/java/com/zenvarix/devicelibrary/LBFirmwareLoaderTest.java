package com.zenvarix.devicelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Intel HEX firmware images read by LBFirmwareLoader into LBFirmware. */
@RunWith(RobolectricTestRunner.class)
public class LBFirmwareLoaderTest {

    /**
     * The ";revision=" line is not an Intel HEX record; the loader takes the revision from it. A
     * record's last byte makes its byte sum 0 mod 256: 04+DE+AD+BE+EF = 0x33C, low byte 0x3C, so
     * the checksum is 0x100 - 0x3C = 0xC4.
     */
    private static final String HEX = ";revision=42\n"
            + ":020000040001F9\n"          // extended linear address 0x0001 -> base 0x10000
            + ":04000000DEADBEEFC4\n"      // 4 bytes at 0x10000
            + ":03001000010203E7\n"        // 3 bytes at 0x10010
            + ":00000001FF\n";             // end of file

    private final LBFirmwareLoader loader = new LBFirmwareLoader();

    private LBFirmware plugin() {
        return loader.firmwareInfoFor(LBFirmware.FirmwareType.FirmwarePlugin);
    }

    @Test
    public void loadsHexIntoPageImageWithRevisionAndDigest() throws Exception {
        LBFirmware firmware = plugin();
        loader.read(firmware, HEX);

        // The image starts at the lowest address written (0x10000); the highest byte, 0x10012,
        // falls in the first 256-byte page, so one page holds it all.
        byte[] image = new byte[256]; // padded to one EEPROM page, gaps zero
        System.arraycopy(new byte[] {(byte) 0xde, (byte) 0xad, (byte) 0xbe, (byte) 0xef}, 0, image, 0, 4);
        System.arraycopy(new byte[] {1, 2, 3}, 0, image, 0x10, 3);
        assertEquals(0x10000, firmware.getAddress());
        assertArrayEquals(image, firmware.getData());
        assertEquals(42, firmware.getRevision());
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(image), firmware.getDigest());
        // The encrypted digest must equal the plain SHA-1, and the initialization vector must be
        // 16 zero bytes.
        assertArrayEquals(firmware.getDigest(), firmware.getEncryptedDigest());
        assertArrayEquals(new byte[16], firmware.getEncryptedInitialization());

        // the downloaded form: quoted, records separated by a literal backslash-n
        LBFirmware downloaded = plugin();
        // The quoted, escaped text must give the same revision, image and digest as read() of the
        // plain text.
        loader.load(downloaded, ("\"" + HEX.replace("\n", "\\n") + "\"").getBytes(StandardCharsets.UTF_8));
        assertEquals(42, downloaded.getRevision());
        assertArrayEquals(image, downloaded.getData());
        assertArrayEquals(firmware.getDigest(), downloaded.getDigest());

        // a segment record whose low byte has the top bit set: 0x0280 * 16 = 0x2800
        LBFirmware base = loader.firmwareInfoFor(LBFirmware.FirmwareType.FirmwareBase);
        // Checksum 02+02+02+80 = 0x86, so 0x7A. Read as a signed Java byte, 0x80 would become
        // 0xFF80 and shift the segment far off.
        loader.read(base, ";revision=3\n:0200000202807A\n:04000000DEADBEEFC4\n:00000001FF\n");
        // The index is relative to the image's start address, so this checks the data landed at
        // 0x2800.
        assertEquals((byte) 0xde, base.getData()[0x2800 - base.getAddress()]);
    }

    @Test
    public void malformedHexIsRefused() throws Exception {
        // Each case breaks one thing in an otherwise valid record. The type-06 and 0x2000 records
        // carry correct checksums, so only their type or address is at fault.
        String[][] cases = {
                {":04000000DEADBEEFC5", "Unexpected Checksum"},
                {"04000000DEADBEEFC4", "Unexpected Mark"},
                {":04000000DEADBEXFC4", "Unexpected Hex Character"},
                {":00000006FA", "Unexpected Type Found"},
                {":04200000DEADBEEFA4", "Unexpected address range"}, // 0x2000: not in the plugin area
        };
        for (String[] c : cases) {
            try {
                // The end-of-file record follows, so any failure comes from the case line alone.
                loader.read(plugin(), ";revision=1\n" + c[0] + "\n:00000001FF\n");
                fail("accepted " + c[0]);
            } catch (Exception e) {
                assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[1]));
            }
        }

        // a downloaded file that cannot be used is loaded with no data, which callers check for
        File file = File.createTempFile("plugin", ".firm");
        file.deleteOnExit();
        // The out-of-range case is used: the file parses but lies outside the plugin area.
        Files.write(file.toPath(), (";revision=1\n" + cases[4][0] + "\n:00000001FF\n").getBytes(StandardCharsets.UTF_8));
        LBFirmware firmware = plugin();
        firmware.setPath(file.getPath());
        // Loading from a path must not throw here; the refusal shows only as null data.
        loader.load(firmware);
        assertNull(firmware.getData());
    }
}
