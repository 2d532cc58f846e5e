package com.wn.retail.jpos113base.utils;

import java.util.Arrays;

/**
 * Byte array helpers. A null array counts as an empty one.
 */
public final class ByteHelper {

    private ByteHelper() {
    }

    public static byte[] concat(byte[] a, byte[] b) {
        final byte[] first = a == null ? new byte[0] : a;
        final byte[] second = b == null ? new byte[0] : b;
        final byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Returns the index of the first occurrence of pattern in data, or -1.
     */
    public static int findSubarray(byte[] data, byte[] pattern) {
        if (data == null || pattern == null) {
            return -1;
        }
        outer: for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static byte[] subArray(byte[] a, int offset) {
        return subArray(a, offset, a.length - offset);
    }

    public static byte[] subArray(byte[] a, int offset, int length) {
        return Arrays.copyOfRange(a, offset, offset + length);
    }

    public static byte[] copy(byte[] a) {
        return a == null ? null : a.clone();
    }

    /**
     * Two upper-case hex digits per byte, e.g. {0x0A, 0x31} gives "0A31".
     */
    public static String toHex(byte[] a) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : a) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
