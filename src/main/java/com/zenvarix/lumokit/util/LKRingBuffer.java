/*
 * Keeps the latest strings in a fixed array, overwriting the oldest when full, and renders them
 * oldest first with blank lines between, caching that text until the next push.
 */
package com.zenvarix.lumokit.util;

/**
 * A fixed-size ring buffer of Strings; the oldest entry is overwritten once full
 */
public class LKRingBuffer {
    private String[] ring;
    private int size,
            headIdx,
            tailIdx;
    private String cachedStr;

    public LKRingBuffer(int size) {
        // An index of -1 marks an empty buffer; headIdx is the newest slot and tailIdx the oldest.
        headIdx = tailIdx = -1;
        cachedStr = null;
        this.size = size;
        ring = new String[size];
    }

    public synchronized void push(String s) {
        int nextHeadIdx = (headIdx + 1) % size;
        ring [nextHeadIdx] = s;

        if (tailIdx < 0) {
            tailIdx = 0;
        }
        else if (nextHeadIdx == tailIdx) {
            tailIdx = (tailIdx + 1) % size;
        }

        headIdx = nextHeadIdx;

        cachedStr = null;
    }

    @Override
    public synchronized String toString() {
        if (cachedStr != null) return cachedStr;

        int idx;
        StringBuffer sb;

        sb = new StringBuffer();
        if (tailIdx >= 0) {
            idx = tailIdx;

            // traverse ring and build string
            while (true) {
                sb.append("\n\n").append(ring [idx]);

                if (idx == headIdx) {
                    break;
                }

                idx = ((idx + 1) % size);
            }
        }

        return cachedStr = sb.toString().trim();
    }
}
