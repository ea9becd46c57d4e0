package app.document;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode with the app's own key, for the short tokens the app exchanges with its
 * servers. encrypt puts a fresh 16-byte IV in front of the cipher text, and decrypt reads it back
 * from there. encode/decode turn the bytes into Base64 text and back.
 */
public abstract class AesCrypto {

    private static final String TAG = "AesCrypto";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final byte[] KEY = "FoboBike2AppKey!".getBytes(StandardCharsets.US_ASCII);

    /**
     * The IV followed by the cipher text of data; null if the platform refuses.
     */
    public static byte[] encrypt(byte[] data) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "encrypt: " + e.getMessage());
            return null;
        }
    }

    /**
     * The plain bytes of what encrypt produced; an empty array when data is too short, null or was
     * not made with this key.
     */
    public static byte[] decrypt(byte[] data) {
        if (data == null || data.length <= IV_LENGTH) {
            return new byte[0];
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                    new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "decrypt: " + e.getMessage());
            return new byte[0];
        }
    }

    /**
     * The bytes as one line of Base64; "" for null.
     */
    public static String encode(byte[] data) {
        return data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * The bytes of Base64 text; an empty array when the text is not Base64.
     */
    public static byte[] decode(String text) {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "decode: " + e.getMessage());
            return new byte[0];
        }
    }

    /**
     * The bytes as lower-case hex, two digits each; "" for null.
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
