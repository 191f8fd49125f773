/*
 * Hashes text with MD5 or SHA-1 through MessageDigest and writes each digest byte as two
 * lower-case hex digits. Returns null when the platform lacks the algorithm.
 */
package net.ixletro.android.taskerm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hex digests of text (its bytes in the platform charset), lower case. */
public class Hashing {

    public static String md5(String text) {
        return digest("MD5", text);
    }

    public static String sha1(String text) {
        return digest("SHA-1", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes())) {
                // b & 0xff makes the signed byte 0–255, so -1 prints "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
