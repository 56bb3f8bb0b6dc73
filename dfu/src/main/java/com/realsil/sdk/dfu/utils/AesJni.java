/*
 * Wraps one javax.crypto Cipher that aesInit sets up and every aesEncrypt reuses. A failed aesInit
 * drops any earlier key, so encryption returns null until a later init succeeds.
 */
package com.realsil.sdk.dfu.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on single 16-byte blocks (each block on its own, as ECB does), with the JDK's cipher.
 */
public class AesJni {
    private Cipher cipher;

    public AesJni() {
    }

    /**
     * @param mode the key length code the callers pass: 1 = AES-128, 2 = AES-192, 3 = AES-256
     * @param key  at least 16/24/32 bytes for mode 1/2/3; the first that many are used
     * @return false when the mode or key is not usable
     */
    public boolean aesInit(int mode, byte[] key) {
        // 8 + 8 * mode gives the key length: mode 1 needs 16 bytes, mode 2 needs 24 and mode 3
        // needs 32, and a longer key is cut to that length.
        if (mode < 1 || mode > 3 || key == null || key.length < 8 + 8 * mode) {
            cipher = null;
            return false;
        }
        try {
            // NoPadding means each doFinal takes exactly one whole block, and doFinal resets the
            // cipher, so the next block starts fresh under the same key.
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8 + 8 * mode, "AES"));
            cipher = c;
            return true;
        } catch (Exception e) {
            cipher = null;
            return false;
        }
    }

    /**
     * @return the ciphertext of {@code src[offset..offset+15]} (16 bytes; {@code len} is always
     * 16), or null before a successful {@link #aesInit}
     */
    public byte[] aesEncrypt(byte[] src, int offset, int len) {
        if (cipher == null) {
            return null;
        }
        try {
            // A source with fewer than 16 bytes after offset makes doFinal throw, which ends in
            // null.
            return cipher.doFinal(src, offset, 16);
        } catch (Exception e) {
            return null;
        }
    }
}
