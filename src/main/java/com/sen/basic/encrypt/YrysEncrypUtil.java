/*
 * Encrypts a string with AES under a fixed 16-byte key taken from UTF-8 text, and returns the
 * ciphertext as single-line Base64.
 */
package com.sen.basic.encrypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of header values, sent as Base64 text.
 */
public class YrysEncrypUtil {

    private static final byte[] KEY = "sen.basic.header".getBytes(StandardCharsets.UTF_8);

    public String encryp(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            // PKCS5 padding rounds up to whole 16-byte blocks, so a 5-byte text gives 16 bytes and
            // a 16-byte text gives 32.
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, a null text included, comes back as "" instead of an exception.
            return "";
        }
    }
}
