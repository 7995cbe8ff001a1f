/*
 * Makes a fresh 16-byte key from a new SecureRandom on each call, the AES-128 size that
 * AesUtil.encrypt accepts.
 */
package cn.sy233;

import java.security.SecureRandom;

public class CryptoUtil {
    /**
     * A new random 128-bit key.
     */
    public static byte[] generateKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return key;
    }
}
