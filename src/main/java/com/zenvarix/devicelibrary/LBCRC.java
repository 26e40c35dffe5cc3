/*
 * Computes a 16-bit CRC over the first length bytes, most significant bit first, with polynomial
 * 0x1021 and start value 0xFFFF; a length of zero returns 0xFFFF.
 */
package com.zenvarix.devicelibrary;

public class LBCRC {
    public static int computeCRC(byte[] bArray, int length) {
        boolean bit;
        boolean c15;
        boolean bitFlip;
        int crc = 0xFFFF;
        int polynomial = 0x1021;

        for (int byteCtr = 0; byteCtr < length; byteCtr++) {
            byte b = bArray[byteCtr];
            for (int bitCtr = 0; bitCtr < 8; bitCtr++) {
                bit = ((b >> (7 - bitCtr) & 1) == 1);
                c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                bitFlip = bit ^ c15;
                if (bitFlip) {
                    crc ^= polynomial;
                }
            }
        }
        // Bits shifted above bit 15 stay in the int, but only bit 15 feeds each step, and this
        // mask drops the rest.
        return crc & 0xFFFF;
    }
}
