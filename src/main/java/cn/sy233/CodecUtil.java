/*
 * Converts bytes to Base64 text without line breaks and back again; decode throws
 * IllegalArgumentException on malformed text.
 */
package cn.sy233;

import android.util.Base64;

/**
 * Text form of bytes (Base64).
 */
public class CodecUtil {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
