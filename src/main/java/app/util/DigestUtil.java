/*
 * Hashes a byte array with SHA-256 and writes each of the digest's 32 bytes as two lowercase hex
 * digits, giving 64 characters.
 */
package app.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {
    /** The SHA-256 digest of data, in lowercase hex. */
    public static String digest(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
