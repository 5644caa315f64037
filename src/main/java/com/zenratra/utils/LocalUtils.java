/*
 * Small static helpers: the decoder for the config payload, bounded draws from one shared Random,
 * and the locale's language code.
 */
package com.zenratra.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Random;

public class LocalUtils {
    private static final Random random = new Random();

    /**
     * The config protocol's transport encoding: data is Base64 of the UTF-8 text XORed byte by
     * byte with the UTF-8 key bytes (repeated); an empty key leaves the bytes as they are.
     */
    public static String decode(String data, String key) {
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        byte[] k = key == null ? new byte[0] : key.getBytes(Charset.forName("UTF-8"));
        // Example: with a two-byte key, byte 0 uses key byte 0, byte 1 uses key byte 1 and byte 2
        // uses key byte 0 again. XOR is its own inverse, so the same key both encodes and decodes.
        for (int i = 0; k.length > 0 && i < bytes.length; i++) {
            bytes[i] ^= k[i % k.length];
        }
        return new String(bytes, Charset.forName("UTF-8"));
    }

    /**
     * A random number in [0, count); 0 when count is not positive.
     */
    public static int getRandomNumber(int count) {
        // Example: a count of 3 yields 0, 1 or 2.
        return count > 0 ? random.nextInt(count) : 0;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
