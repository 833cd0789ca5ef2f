package com.lornevel.export;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ciphers of the export files (.jsn, .ase). Both come from the key string alone: its SHA-256
 * gives the AES-128 key (first half) and the CBC IV (second half), so nothing but the data is
 * stored and only the same key string decrypts a file.
 */
public class AES {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static Cipher encFileByKey(String key) throws GeneralSecurityException {
        return cipher(Cipher.ENCRYPT_MODE, key);
    }

    public static Cipher decFileByKey(String key) throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE, key);
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
        return cipher;
    }
}
