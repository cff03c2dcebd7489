package com.solrator.identityGuard.mobile.client.crypto;

import com.solrator.identityGuard.mobile.client.Base64Codec;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte array helpers: hex parsing, comparisons, Base64 and a fixed key wrap.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * Parses hexadecimal text into bytes, two digits per byte.
     * @param hex the hexadecimal text
     * @return the bytes
     * @exception IllegalArgumentException if the text has an odd length or a non-hex character
     */
    public static byte[] hexToBytes(String hex) throws IllegalArgumentException {
        if ((hex.length() & 1) != 0) {
            throw new IllegalArgumentException("Odd number of hex digits");
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Invalid hex digit in '" + hex + "'");
            }
            result[i] = (byte) ((hi << 4) | lo);
        }
        return result;
    }

    /**
     * Tells whether every byte of a non-empty array equals the given value.
     * @param data the bytes, may be null
     * @param value the value
     * @return false for null or empty data
     */
    public static boolean isFilledWith(byte[] data, byte value) {
        if (data == null || data.length == 0) {
            return false;
        }
        for (byte b : data) {
            if (b != value) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares two arrays; null only matches null.
     */
    public static boolean matches(byte[] a, byte[] b) {
        return java.util.Arrays.equals(a, b);
    }

    /**
     * Wraps data under the given AES key (CBC, zero IV, PKCS#5 padding). The same key and data
     * always give the same bytes.
     * @param key the AES key bytes
     * @param data the data to wrap
     * @return the wrapped bytes
     */
    public static byte[] wrap(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Key wrap failed", ex);
        }
    }

    /**
     * Base64-encodes data, as Base64Codec.encode.
     */
    public static String encode(byte[] data, boolean urlSafe, int lineLength) {
        return Base64Codec.encode(data, urlSafe, lineLength);
    }

    /**
     * Base64-decodes text, as Base64Codec.decode.
     */
    public static byte[] decode(String text) throws IllegalArgumentException {
        return Base64Codec.decode(text);
    }
}
