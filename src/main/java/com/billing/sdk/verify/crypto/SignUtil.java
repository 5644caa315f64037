/*
 * Turns text into Base64 of its UTF-8 bytes and back. sign uses NO_WRAP, so its result has no line
 * breaks, and decrypt reverses it with the DEFAULT flags.
 */
package com.billing.sdk.verify.crypto;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The verify protocol's encoding of request and reply bodies: UTF-8 text as Base64.
 */
public class SignUtil {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String sign(String data) {
        return Base64.encodeToString(data.getBytes(UTF_8), Base64.NO_WRAP);
    }

    public static String decrypt(String data) {
        return new String(Base64.decode(data, Base64.DEFAULT), UTF_8);
    }
}
