/*
 * Decrypts AES-CBC text carried as two Base64 parts joined by a colon, the cipher text first and
 * the IV second, with PKCS5 padding. The caller passes the key as a string whose UTF-8 bytes
 * become the raw AES key. Its byte length must be a valid AES size (16, 24 or 32), or cipher.init
 * throws InvalidKeyException.
 */
package com.fendavel.common.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    public static  String iv = "IV_PLACEHOLDER__";
    public static  String key = "KEY_PLACEHOLDER_";

    private static int blockSize = 16;

    private static String transformation = "AES/CBC/PKCS5PADDING";

    /**
     * Decrypts a value of the form "base64(cipherText):base64(iv)".
     */
    public static String decrypt(String key, String encrypted) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // Input without a colon leaves a single part, so parts[1] throws
        // ArrayIndexOutOfBoundsException. Any parts after the second are ignored.
        String[] parts = encrypted.split(":");


        IvParameterSpec iv = new IvParameterSpec(Base64.decode(parts[1].getBytes("UTF-8"), Base64.DEFAULT));

        SecretKeySpec keyspec = new SecretKeySpec(key.getBytes("UTF-8"),
                "AES");

        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, keyspec, iv);

        // doFinal removes the PKCS5 padding. A wrong key or IV usually shows up here as a
        // BadPaddingException.
        byte[] decrypted = cipher.doFinal(Base64.decode(parts[0].getBytes("UTF-8"), Base64.DEFAULT));
        // new String uses the platform default charset, which is UTF-8 on Android.
        return new String(decrypted);
    }


}
