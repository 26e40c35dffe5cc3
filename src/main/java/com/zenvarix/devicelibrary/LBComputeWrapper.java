package com.zenvarix.devicelibrary;

/**
 * IEEE-754 half-precision (binary16) conversions for the float16 fields of packets.
 */
class LBComputeWrapper {

    /**
     * Reads only the low 16 bits; any higher bits of bits are ignored.
     */
    static float halfBitsToFloat(int bits) {
        int sign = (bits & 0x8000) << 16;
        int exponent = (bits >> 10) & 0x1F;
        int mantissa = bits & 0x3FF;
        if (exponent == 0x1F) {
            // infinity or NaN
            return Float.intBitsToFloat(sign | 0x7F800000 | (mantissa << 13));
        }
        if (exponent == 0) {
            // zero or subnormal: mantissa * 2^-24
            float value = mantissa * 0x1p-24f;
            return sign != 0 ? -value : value;
        }
        // Rebias the exponent from 15 to 127: 0x3C00 has exponent 15, and 15 + 112 = 127, giving
        // 1.0f.
        return Float.intBitsToFloat(sign | ((exponent + 112) << 23) | (mantissa << 13));
    }

    static int floatToHalfBits(float value) {
        int bits = Float.floatToRawIntBits(value);
        int sign = (bits >>> 16) & 0x8000;
        int exponent = (bits >>> 23) & 0xFF;
        int mantissa = bits & 0x7FFFFF;
        if (exponent == 0xFF) {
            // NaN stays NaN by forcing the quiet bit 0x200; the payload is not kept.
            return sign | 0x7C00 | (mantissa != 0 ? 0x200 : 0);
        }
        int halfExponent = exponent - 112;
        if (halfExponent >= 0x1F) {
            return sign | 0x7C00;
        }
        if (halfExponent <= 0) {
            if (halfExponent < -10) {
                return sign;
            }
            // subnormal: shift in the implicit bit, then round to nearest even
            mantissa |= 0x800000;
            // For halfExponent 0 the shift is 14: 2^-15 has mantissa 0x800000, and 0x800000 >> 14
            // = 0x200, the half subnormal for 2^-15.
            int shift = 14 - halfExponent;
            int half = mantissa >> shift;
            int rest = mantissa & ((1 << shift) - 1);
            int halfway = 1 << (shift - 1);
            if (rest > halfway || (rest == halfway && (half & 1) != 0)) {
                half++;
            }
            return sign | half;
        }
        int half = (halfExponent << 10) | (mantissa >> 13);
        int rest = mantissa & 0x1FFF;
        if (rest > 0x1000 || (rest == 0x1000 && (half & 1) != 0)) {
            // a carry into the exponent is the right result, up to infinity
            half++;
        }
        return sign | half;
    }
}
