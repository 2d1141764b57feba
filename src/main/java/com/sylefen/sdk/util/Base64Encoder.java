/*
 * Encodes bytes three at a time into four Base64 characters.
 */
package com.sylefen.sdk.util;

/**
 * Base64 with the standard alphabet and '=' padding, for platforms without android.util.Base64
 */
public class Base64Encoder {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static char[] encode(byte[] data) {
        // Each started group of three bytes takes four characters: 1 byte gives (1 + 2) / 3 * 4 =
        // 4, and an empty array gives an empty result.
        char[] out = new char[(data.length + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < data.length; i += 3) {
            int b = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) b |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length) b |= data[i + 2] & 0xff;
            out[o++] = ALPHABET[(b >> 18) & 0x3f];
            out[o++] = ALPHABET[(b >> 12) & 0x3f];
            // Missing bytes become '=': the single byte 'M' (0x4D) gives b = 0x4D0000, then
            // indexes 19 and 16, so "TQ==".
            out[o++] = i + 1 < data.length ? ALPHABET[(b >> 6) & 0x3f] : '=';
            out[o++] = i + 2 < data.length ? ALPHABET[b & 0x3f] : '=';
        }
        return out;
    }
}
