/*
 * Checks LBPacket's framing and its half-precision floats. A packet is opened with start(n) for an
 * n-byte payload and completed with complete(), which fills in the framing; the bytes up to
 * position() are then compared in full.
 */
package com.zenvarix.devicelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LBPacketTest {

    @Test
    public void framesAPacketWithLengthAndCrc() {
        LBPacket packet = new LBPacket();
        packet.start(2);
        packet.putUInt8(0x06);
        packet.putUInt8(0x00);
        packet.complete();
        // SET 06 00, as the hello task sends it
        assertArrayEquals(new byte[] {0x5a, 0x4f, 0, 2, 0, 2, 6, 0, (byte) 0xbc, 0x66},
                packet.getData(0, packet.position()));
        // The ASCII digits 1 to 9 are the usual check input for a CRC.
        assertEquals(0x29B1, LBCRC.computeCRC("123456789".getBytes(), 9));
    }

    @Test
    public void halfFloatsRoundTrip() {
        LBPacket packet = new LBPacket();
        // Half precision keeps 10 mantissa bits, so in [2, 4) the step is 2^-9. 3.7 / 2^-9 =
        // 1894.4 rounds to 1894, and 1894 × 2^-9 = 3.6992188. -0.5 is exact, and 65504 is the
        // largest finite half float.
        packet.putFloat16(3.7f);
        packet.putFloat16(-0.5f);
        packet.putFloat16(65504f);
        LBPacket read = new LBPacket(packet.getData(0, packet.position()));
        assertEquals(3.6992188f, read.getFloat16(), 0f);
        assertEquals(-0.5f, read.getFloat16(), 0f);
        assertEquals(65504f, read.getFloat16(), 0f);
    }
}
