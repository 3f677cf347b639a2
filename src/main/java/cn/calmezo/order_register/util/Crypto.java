/*
 * Turns strings into AES ciphertext as Base64 text and back with one built-in key shared by every
 * call, and into lowercase MD5 hex for requests. decrypt never throws: bad input gives an empty
 * string, which is also what encrypt gives for null.
 */
package cn.calmezo.order_register.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.calmezo.order_register.base64.Base64Util;

/**
 * Password and ID-number protection. encrypt/decrypt are reversible (AES, Base64 text) and are used
 * for what the app stores and for the values the server must read back; encryptForRequest is the
 * one-way form (MD5, hex) in which a login sends its password.
 */
public class Crypto {

    /**
     * Its byte length must be a valid AES key size, else every cipher() call throws and encrypt
     * rethrows.
     */
    private static final byte[] KEY = "calmezo.register".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String plain) {
        if (plain == null) {
            return "";
        }
        try {
            // The ciphertext is whole 16-byte blocks: 5 bytes of text become 16, and 16 bytes
            // become 32, since padding always adds at least one byte.
            return new String(Base64Util.encode(cipher(Cipher.ENCRYPT_MODE)
                    .doFinal(plain.getBytes(StandardCharsets.UTF_8))), StandardCharsets.US_ASCII);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text of a value written by encrypt or encryptForStorage; "" for anything else. */
    public static String decrypt(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) {
            return "";
        }
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64Util.decode(encrypted)),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return "";
        }
    }

    public static String encryptForStorage(String plain) {
        // Gives the same output as encrypt, so a stored value and a sent one are interchangeable.
        return encrypt(plain);
    }

    public static String encryptForRequest(String plain) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((plain == null ? "" : plain).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The mask turns a negative byte into 0–255, e.g. -1 prints as ff, so the result
                // is always 32 hex digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        // A fresh Cipher per call means no cipher state is shared between callers.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }
}
