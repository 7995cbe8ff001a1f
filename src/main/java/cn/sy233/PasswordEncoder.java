/*
 * Hashes the password's UTF-8 bytes with MD5 and writes each of the 16 digest bytes as two hex
 * characters, so the result is always 32 characters long.
 */
package cn.sy233;

import java.security.MessageDigest;

/**
 * The form in which a password is sent to the server: MD5, lowercase hex.
 */
public class PasswordEncoder {
    public static String encode(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"))) {
                // %02x keeps the leading zero, so a byte of 10 becomes "0a", and a negative byte
                // prints as its unsigned value.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
