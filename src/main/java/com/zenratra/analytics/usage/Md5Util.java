/*
 * Hashes a string's UTF-8 bytes with MD5 and returns them as a 32-character lowercase hex string.
 * Empty or null input, or a missing algorithm or encoding, yields an empty string.
 */
package com.zenratra.analytics.usage;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5(String input) {

        if (TextUtils.isEmpty(input)) {
            return "";
        } else {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] results = digest.digest(input.getBytes("UTF-8"));
                StringBuilder sb = new StringBuilder();

                for(byte b : results) {
                    // Masking with 255 maps a signed byte into 0–255 (for example, -1 becomes ff).
                    // A single digit gets a leading zero, so each byte adds exactly two
                    // characters.
                    String hexResult = Integer.toHexString(255 & b);
                    if(hexResult.length() == 1) {
                        hexResult = "0" + hexResult;
                    }
                    sb.append(hexResult);
                }

                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return "";
        }
    }

}
