// Sensor stand-in: the sensor's byte helpers, a big-endian writer, the "ZO" packet frame and the
// CRC-16/CCITT-FALSE the firmware puts on packets, transfers, flash sectors and upload pages.
package sensor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class Bytes {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Bytes u8(long v) { out.write((int) v); return this; }
    Bytes u16(long v) { return u8(v >> 8).u8(v); }
    Bytes u32(long v) { return u16(v >> 16).u16(v); }
    Bytes f64(double d) { long v = Double.doubleToLongBits(d); return u32(v >>> 32).u32(v); }
    Bytes time6(long ms) { return u32(ms / 1000).u16((ms % 1000) << 6); }
    Bytes bytes(byte[] b) { out.write(b, 0, b.length); return this; }
    Bytes text(String s) { return bytes(s.getBytes(StandardCharsets.UTF_8)).u8(0); }

    /** IEEE half float, truncating the mantissa; enough for the voltages and currents sent. */
    Bytes f16(float f) {
        int b = Float.floatToIntBits(f), e = ((b >>> 23) & 0xff) - 112;
        return u16(((b >>> 16) & 0x8000) | (e <= 0 ? 0 : (e << 10) | ((b >>> 13) & 0x3ff)));
    }

    /** Little-endian 12-byte bulk-transfer control record. */
    static byte[] control(int command, int action, int result, int id, int length, int crc, int address) {
        return new byte[] {(byte) command, (byte) action, (byte) result, (byte) id, (byte) length, (byte) (length >> 8),
                (byte) crc, (byte) (crc >> 8), (byte) address, (byte) (address >> 8), (byte) (address >> 16), (byte) (address >> 24)};
    }

    int size() { return out.size(); }
    byte[] array() { return out.toByteArray(); }

    static int crc16(byte[] b, int from, int length) {
        int crc = 0xFFFF;
        for (int i = from; i < from + length; i++) {
            crc ^= (b[i] & 0xff) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    /** 'Z' 'O' | type | length | payload | CRC over all of it. */
    static byte[] frame(int type, byte[] payload) {
        byte[] head = new Bytes().u8('Z').u8('O').u16(type).u16(payload.length).bytes(payload).array();
        return new Bytes().bytes(head).u16(crc16(head, 0, head.length)).array();
    }
}
