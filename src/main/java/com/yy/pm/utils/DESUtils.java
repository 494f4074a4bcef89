/*
 * Encrypts and decrypts short strings with DES in ECB mode with PKCS5 padding, using a fixed key
 * built into the class, and carries the ciphertext as Base64 text. Each call builds a new Cipher,
 * so calls share no cipher state. Both methods return null instead of throwing on any failure,
 * such as bad Base64, bad padding or a null input.
 */
package com.yy.pm.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加解密，密文为 Base64 文本；用于设置文件中的设备ID和日志中的机器标识
 */
public class DESUtils {
    private static final String TAG = "DESUtils";
    private static final String KEY = "pmVpn#26";

    private static Cipher getCipher(int mode) throws Exception {
        // DESKeySpec takes the first 8 bytes of the array as the DES key.
        DESKeySpec keySpec = new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
        return cipher;
    }

    public static String encrypt(String data) {
        try {
            byte[] bytes = getCipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(bytes);
        } catch (Exception e) {
            AppLogger.e(TAG, "encrypt failed: " + e);
            return null;
        }
    }

    public static String decrypt(String data) {
        try {
            byte[] bytes = getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(data));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            AppLogger.e(TAG, "decrypt failed: " + e);
            return null;
        }
    }
}
