/*
 * A byte buffer with one cursor, index, used both to build outgoing frames and to parse incoming
 * ones. For sending, start writes a 6-byte header (two preamble bytes, a 16-bit type and a length
 * placeholder), the put methods append and grow the array, and complete patches the length and
 * appends a CRC. For receiving, the packet wraps a copy of received bytes, and the get methods
 * advance index and throw IndexOutOfBoundsException past the end of the array. Multi-byte values
 * follow byteOrdering, big-endian by default, except the header length, which complete always
 * writes big-endian.
 */
package com.zenvarix.devicelibrary;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

import timber.log.Timber;

public class LBPacket {

    /**
     * Used by putString; the read side decodes by the charset name instead.
     */
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * 6 = preamble 2 + type 2 + length 2; complete subtracts this so the length field counts only
     * the bytes after the header.
     */
    private static final int PKT_HDR_SIZE = 6;
    private static final int PKT_PREAMBLE_SIZE = 2;
    private static final int PKT_TYPE_SIZE = 2;
    private static final int PKT_LEN_SIZE = 2;

    private static final char PREAMBLE_0 = 'Z';
    private static final char PREAMBLE_1 = 'O';

    /**
     * index is the single cursor: the next byte to read, or the count of bytes written so far when
     * building.
     */
    private byte[] data;
    private int index;
    private ByteOrder byteOrdering;

    public LBPacket() {
        // A starting size only; put methods grow it through ensureCapacity.
        data = new byte[256];
        byteOrdering = ByteOrder.BIG_ENDIAN;
    }

    /**
     * The bytes are copied, so later changes to the caller's array do not affect parsing; reading
     * starts at index 0.
     */
    public LBPacket(byte[] bytes) {
        data = new byte[bytes.length];
        System.arraycopy(bytes, 0, this.data, 0, bytes.length);
        byteOrdering = ByteOrder.BIG_ENDIAN;
    }

    /**
     * Bounds are measured against the whole array, not written bytes; for example, index 250 in a
     * 256-byte array with length 8 throws.
     */
    public void checkCapacity(int length) throws IndexOutOfBoundsException {
        if (index + length > data.length) {
            throw new IndexOutOfBoundsException("Provided length in larger than packet size!");
        }
    }

    public void setByteOrdering(ByteOrder byteOrdering) {
        this.byteOrdering = byteOrdering;
    }

    public ByteOrder getByteOrdering() { return this.byteOrdering; }

    public byte[] getData()
    {
        // Returns a copy of the bytes written so far, positions 0 to index-1.
        return getData(0, index);
    }


    public byte[] getData(int offset, int length)
    {
        // The limit is data.length, not index, so for a packet being built the copy can include
        // array bytes past what has been written.
        if (offset + length > data.length) {
            throw new IndexOutOfBoundsException("Provided offset plus length in larger than packet size!");
        }
        byte[] bytes = new byte[length];
        System.arraycopy(this.data,offset, bytes, 0, length);
        return bytes;
    }

    public void skip(int length) {
        checkCapacity(length);
        index += length;
    }

    /**
     * Measured to the end of the array: unread bytes for a received packet, or spare capacity for
     * one being built.
     */
    public int getRemaining() {
        return data.length - index;
    }

    public int position() {
        return index;
    }

    public void clear() {
        // Only the cursor resets; old bytes stay in the array until overwritten.
        this.index = 0;
    }

    /**
     * Drops bytes before location and slides the rest down. For example, with index 10 and
     * location 4, bytes 4..9 move to 0..5 and index becomes 6.
     */
    public void consume(int location) {
        if (location > this.index) {
            throw new IndexOutOfBoundsException("location is larger than the index");
        }
        int remaining = this.index -location;
        System.arraycopy(this.data, location, this.data, 0, remaining);
        this.index -= location;
    }

    /**
     * Absolute read that neither moves the cursor nor calls checkCapacity.
     */
    public byte get(int index) {
        return data[index];
    }

    public boolean getBool() {
        return (getUInt8() != 0);
    }

    public int getUInt8() {
        checkCapacity(1);
        // Masking with 0xFF turns the signed byte into 0..255, so a stored -1 reads as 255.
        int value = data[index] & 0xFF;
        index += 1;
        return value;
    }

    public int getUInt16() {
        checkCapacity(2);
        int value = 0;
        // For example, the bytes 0x12 0x34 give 0x1234 big-endian and 0x3412 little-endian.
        if (byteOrdering == ByteOrder.BIG_ENDIAN) {
            value = ((data[index++] & 0xFF) << 8);
            value |= ((data[index++] & 0xFF) << 0);
        } else {
            value |= ((data[index++] & 0xFF) << 0);
            value |= ((data[index++] & 0xFF) << 8);
        }
        return value;
    }

    /**
     * The result is a Java int, so values at or above 2^31 come back negative; for example, four
     * 0xFF bytes give -1.
     */
    public int getUInt32() {
        checkCapacity(4);
        int value = 0;
        if (byteOrdering == ByteOrder.BIG_ENDIAN) {
            value = ((data[index++] & 0xFF) << 24);
            value |= ((data[index++] & 0xFF) << 16);
            value |= ((data[index++] & 0xFF) << 8);
            value |= ((data[index++] & 0xFF) << 0);
        } else {
            value |= ((data[index++] & 0xFF) << 0);
            value |= ((data[index++] & 0xFF) << 8);
            value |= ((data[index++] & 0xFF) << 16);
            value |= ((data[index++] & 0xFF) << 24);
        }
        return value;
    }

    public long getUInt64() {
        checkCapacity(8);
        long value = 0;
        if (byteOrdering == ByteOrder.BIG_ENDIAN) {
            // Each byte is widened to long before shifting, because an int shift by 56 would use
            // only the low five bits of the count and shift by 24.
            value = ((long)(data[index++] & 0xFF) << 56);
            value |= ((long)(data[index++] & 0xFF) << 48);
            value |= ((long)(data[index++] & 0xFF) << 40);
            value |= ((long)(data[index++] & 0xFF) << 32);
            value |= ((long)(data[index++] & 0xFF) << 24);
            value |= ((long)(data[index++] & 0xFF) << 16);
            value |= ((long)(data[index++] & 0xFF) << 8);
            value |= ((long)(data[index++] & 0xFF) << 0);
        } else {
            value = ((long)(data[index++] & 0xFF) << 0);
            value |= ((long)(data[index++] & 0xFF) << 8);
            value |= ((long)(data[index++] & 0xFF) << 16);
            value |= ((long)(data[index++] & 0xFF) << 24);
            value |= ((long)(data[index++] & 0xFF) << 32);
            value |= ((long)(data[index++] & 0xFF) << 40);
            value |= ((long)(data[index++] & 0xFF) << 48);
            value |= ((long)(data[index++] & 0xFF) << 56);
        }
        return value;
    }

    private float toFloat16(int value) {
        // The 16 bits, read in byteOrdering, are converted by LBComputeWrapper.halfBitsToFloat.
        return LBComputeWrapper.halfBitsToFloat(value);
    }

    public float getFloat16() {
        return toFloat16(this.getUInt16());
    }

    private float toFloat32(int value) {
        return Float.intBitsToFloat(value);
    }

    public float getFloat32() {
        return toFloat32(this.getUInt32());
    }

    private double toFloat64(long value) {
        return Double.longBitsToDouble(value);
    }

    public double getFloat64() {
        return toFloat64(this.getUInt64());
    }

    /**
     * Returns a new array, so changes to it do not touch the packet.
     */
    public byte[] getByteArray(int length) {
        checkCapacity(length);
        byte[] result = new byte[length];
        System.arraycopy(this.data, this.index, result, 0, length);
        this.index += length;
        return result;
    }

    /**
     * The format is 32-bit seconds followed by 16-bit fractions in units of 1/64 ms. Example:
     * seconds=2 and fraction=640 give 2000 + 10 = 2010 ms.
     */
    public long getTimeInterval() {
        long seconds = this.getUInt32();
        int fraction = this.getUInt16();
        // The division truncates, so fractions of 0..63 add 0 ms and 64..127 add 1 ms.
        return seconds *1000 +fraction / 64;
    }

    /**
     * Reads a zero-terminated string from the cursor: it scans to the first 0 byte, decodes the
     * bytes before it, and moves index past the terminator. It throws if no 0 byte appears before
     * the end of the array.
     */
    public String getString() {
        int firstIndex = index;
        int lastIndex = data.length;

        for (int i = firstIndex; i < lastIndex; ++i) {
            if (data[i] == 0) {
                int length = i - firstIndex;
                index = i + 1; // Consume null byte as well
                String str = null;

                try {
                    str = new String(data, firstIndex, length, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    // UTF-8 support is required on every Java platform, so this branch, which
                    // returns null, is not expected to run.
                    Timber.e("unexpected exception: %s", ex.getMessage());
                }
                return str;
            }
        }
        // There wasn't an end to the string as we reached the end of the packet without finding a 0
        throw new IndexOutOfBoundsException();
    }

    /**
     * Length-prefixed text: one length byte (0..255) followed by that many UTF-8 bytes, with no
     * terminator.
     */
    public String getUTF8() {
        int length = this.getUInt8();
        byte[] bytes = this.getByteArray(length);
        String str = null;

        try {
            str = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Timber.e("unexpected exception: %s", ex.getMessage());
        }

        return str;
    }

    public void ensureCapacity(int length) {
        if (index + length > data.length) {
            // allocate new buffer, copy existing bytes and switch pointers
            byte[] newData = new byte[index + length + data.length];
            System.arraycopy(data, 0, newData, 0, index);
            data = newData;
        }
    }

    /**
     * Must be called on an empty packet, because complete writes the length at fixed offsets 4 and
     * 5.
     */
    public void start(int type) {
        // this is a transmit packet, so start with the preamble and type code
        this.putUInt8(PREAMBLE_0);
        this.putUInt8(PREAMBLE_1);
        this.putUInt16(type);
        // Length placeholder, overwritten by complete.
        this.putUInt16(0);
    }

    public void putBool(boolean value) {
        if (value) {
            this.putUInt8(1);
        } else {
            this.putUInt8(0);
        }
    }

    public void putUInt8(int value) {
        this.ensureCapacity(1);
        // The cast keeps the low 8 bits, so 0x1FF is stored as 0xFF.
        this.data[this.index++] = (byte)value;
    }

    public void putUInt16(int value) {
        this.ensureCapacity(2);

        byte byte0, byte1;
        if (byteOrdering == ByteOrder.BIG_ENDIAN) {
            byte0 = (byte) (value >> 8);
            byte1 = (byte) (value);
        } else {
            byte0 = (byte) (value);
            byte1 = (byte) (value >> 8);
        }

        this.data[this.index++] = byte0;
        this.data[this.index++] = byte1;
    }

    public void putUInt32(int value) {
        this.ensureCapacity(4);

        byte byte0, byte1, byte2, byte3;
        if (byteOrdering == ByteOrder.BIG_ENDIAN) {
            byte0 = (byte)(value >> 24);
            byte1 = (byte)(value >> 16);
            byte2 = (byte)(value >> 8);
            byte3 = (byte)(value);
        } else {
            byte0 = (byte)(value);
            byte1 = (byte)(value >> 8);
            byte2 = (byte)(value >> 16);
            byte3 = (byte)(value >> 24);
        }

        this.data[this.index++] = byte0;
        this.data[this.index++] = byte1;
        this.data[this.index++] = byte2;
        this.data[this.index++] = byte3;
    }

    public void putUInt64(long value) {
        this.ensureCapacity(8);

        byte byte0, byte1, byte2, byte3, byte4, byte5, byte6, byte7;
        if (byteOrdering == ByteOrder.BIG_ENDIAN) {
            byte0 = (byte)(value >> 56);
            byte1 = (byte)(value >> 48);
            byte2 = (byte)(value >> 40);
            byte3 = (byte)(value >> 32);
            byte4 = (byte)(value >> 24);
            byte5 = (byte)(value >> 16);
            byte6 = (byte)(value >> 8);
            byte7 = (byte)(value);
        } else {
            byte0 = (byte)(value);
            byte1 = (byte)(value >> 8);
            byte2 = (byte)(value >> 16);
            byte3 = (byte)(value >> 24);
            byte4 = (byte)(value >> 32);
            byte5 = (byte)(value >> 40);
            byte6 = (byte)(value >> 48);
            byte7 = (byte)(value >> 56);
        }

        this.data[this.index++] = byte0;
        this.data[this.index++] = byte1;
        this.data[this.index++] = byte2;
        this.data[this.index++] = byte3;
        this.data[this.index++] = byte4;
        this.data[this.index++] = byte5;
        this.data[this.index++] = byte6;
        this.data[this.index++] = byte7;
    }

    public void putFloat16(float value) {
        this.putUInt16(LBComputeWrapper.floatToHalfBits(value));
    }

    public void putFloat32(float value) {
        // Raw bit conversion keeps NaN bit patterns as they are instead of folding them into one
        // canonical NaN.
        this.putUInt32(Float.floatToRawIntBits(value));
    }

    public void putFloat64(double value) {
        this.putUInt64(Double.doubleToRawLongBits(value));
    }

    public void putByteArray(byte[] bytes) {
        this.ensureCapacity(bytes.length);
        System.arraycopy(bytes, 0, data, this.index, bytes.length);
        this.index += bytes.length;
    }

    public void putString(String string) {
        // Writes UTF-8 bytes and then a 0 terminator, the form getString reads; a string
        // containing a zero character would be read back cut off at that point.
        this.putByteArray(string.getBytes(UTF8_CHARSET));
        this.putUInt8(0);
    }

    /**
     * Inverse of getTimeInterval: the millisecond remainder is shifted left by 6. Example: 2010 ms
     * gives seconds=2 and fraction 10<<6 = 640.
     */
    public void putTimeInterval(long ms) {
        int seconds =(int)( ms / 1000);
        // The remainder is at most 999, and 999<<6 = 63936, which fits the 16-bit field.
        int fraction =((int)( ms % 1000)<<6);
        this.putUInt32(seconds);
        this.putUInt16(fraction);
    }

    public void complete() {
        // go back and fill in the length now, excluding the header length
        int packetLength = this.index - PKT_HDR_SIZE;
        this.data[PKT_PREAMBLE_SIZE + PKT_TYPE_SIZE] = (byte)(packetLength >> 8);
        this.data[PKT_PREAMBLE_SIZE + PKT_TYPE_SIZE + 1] = (byte)packetLength;

        // compute and append the crc
        int crc = LBCRC.computeCRC(this.data, this.index);
        this.putUInt16(crc);
    }

}
