package com.ab.bfb.web.filter.security.session;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest helper.
 *
 */
public final class Md5 {

    private Md5() {
    }

    /**
     * Digest a text with MD5.
     *
     * @param text text to digest, taken as UTF-8 bytes
     * @return 32 lowercase hex characters
     */
    public static String digest(String text) {
        // Throws IllegalStateException only if the runtime lacks MD5, which every Java platform is
        // required to provide.
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // MD5 yields 16 bytes, two hex characters each, so 32.
            StringBuilder hex = new StringBuilder(32);
            for (byte b : bytes) {
                // Pads each byte to two digits, so 10 gives "0a" and -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
