/*
 * Encrypts a string with AES-128 in CBC mode. The key and the IV come from the same UTF-8 key
 * bytes, and the result is returned as Base64 text.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding; the first 16 bytes of the key serve as key and as IV. The result is
 * Base64 with line breaks (Base64.DEFAULT).
 */
public class Crypto {
    public static String encrypt(String plain, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        // copyOf truncates or zero-pads to 16 bytes. A 10-byte key gets six zero bytes, and a
        // 20-byte key loses its last four. Characters outside ASCII take more than one byte each.
        byte[] keyBytes = Arrays.copyOf(key.getBytes("UTF-8"), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
        // PKCS5 padding always adds 1 to 16 bytes, so 16 bytes of plain text become 32 bytes of
        // cipher text. Base64.DEFAULT breaks lines every 76 characters and ends the text with a
        // newline.
        return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.DEFAULT);
    }
}
