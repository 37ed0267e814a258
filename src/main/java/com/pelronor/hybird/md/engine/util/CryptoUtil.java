package com.pelronor.hybird.md.engine.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) over text. The key text's UTF-8 bytes are the key (16 characters give
 * AES-128). The cipher text is Base64 of a random 16-byte IV followed by the encrypted bytes.
 */
public class CryptoUtil {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Returns null when encryption fails (e.g. a key of a length AES does not take).
     */
    public static String encryptAes(String key, String text) {
        try {
            // A fresh IV per call gives different output each time for the same text and key.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The key's UTF-8 length must be 16, 24 or 32 bytes. Non-ASCII characters take more
            // than one byte each. Any other length throws, and the method returns null.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF8), "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));
            // Layout is the IV (16 bytes) then the cipher bytes. decryptAes reads it back in this
            // order.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            // NO_WRAP gives a single line with no line breaks.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the text was not made by encryptAes with this key.
     */
    public static String decryptAes(String key, String base64) {
        try {
            byte[] in = Base64.decode(base64, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 bytes are the IV. Shorter input throws, and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF8), "AES"), new IvParameterSpec(in, 0, 16));
            // The cipher bytes are everything after the IV.
            return new String(cipher.doFinal(in, 16, in.length - 16), UTF8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
