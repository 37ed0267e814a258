/*
 * Hashes UTF-8 text with any MessageDigest algorithm and returns lower-case hex, two characters
 * per byte.
 */
package com.pelronor.hybird.md.engine.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests of text (UTF-8) as lower-case hex.
 */
public class Digests {

    public static String digest(String text, String algorithm) {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // The mask stops negative bytes from sign-extending, and %02x pads, e.g. byte 0x0a
                // gives "0a", not "a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name becomes an unchecked exception carrying that name.
            throw new IllegalArgumentException(algorithm, e);
        }
    }
}
