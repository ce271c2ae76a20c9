/*
 * Turns a password into the lowercase hex SHA-256 of its UTF-8 bytes, and turns null into the
 * empty string.
 */
package app.cache;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encodes a password for the portal and chat-server logins: lowercase hex of SHA-256 over the
 * UTF-8 bytes; null gives "".
 */
public class PasswordEncryptor {
    public static String encrypt(String password) {
        if (password == null) {
            return "";
        }
        try {
            // Hashing UTF-8 bytes makes the result independent of the device's default charset.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // "%02x" formats each byte as two hex digits, treating negative bytes as unsigned,
                // so -1 becomes "ff". The 32 digest bytes therefore always give 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
