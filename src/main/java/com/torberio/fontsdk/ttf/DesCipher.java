/*
 * Decrypts hex-encoded DES ciphertext into strings. The constructor builds an 8-byte DES key from
 * the password bytes and initialises one Cipher for each direction. decrypt turns the hex text
 * into bytes and runs them through the decrypting Cipher. The no-argument constructor uses the
 * class's built-in key string.
 */
package com.torberio.fontsdk.ttf;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class DesCipher {
    
    private static String defaultKey = "PLACEHOLDER_KEY";

    private Cipher encryptor = null;
    private Cipher decryptor = null;

    /**
     * Each pair of characters is read as one base-16 byte, so "0aff" gives {0x0a, (byte) 0xff}; an
     * odd-length string makes new String(sbs, i, 2) run past the array and throw.
     */
    private static byte[] hexToBytes(String s) {
        byte[] sbs = s.getBytes();
        int size = sbs.length;
        byte[] sds = new byte[size / 2];
        for (int i = 0; i < size; i += 2) {
            String ss = new String(sbs, i, 2);
            sds[i / 2] = (byte) (Integer.parseInt(ss, 16));
        }
        return sds;
    }

    public DesCipher() throws InvalidKeyException, NoSuchAlgorithmException,NoSuchPaddingException {
        this(defaultKey);
    }
    
    public DesCipher(String password) throws InvalidKeyException,NoSuchAlgorithmException, NoSuchPaddingException {
        Key key = makeKey(password.getBytes());
        encryptor = Cipher.getInstance("DES");
        encryptor.init(Cipher.ENCRYPT_MODE, key);
        decryptor = Cipher.getInstance("DES");
        decryptor.init(Cipher.DECRYPT_MODE, key);
    }

    /**
     * The plain bytes are decoded with the platform default charset; a wrong key or damaged input
     * surfaces as BadPaddingException or IllegalBlockSizeException.
     */
    public final String decrypt(String source) throws BadPaddingException,IllegalBlockSizeException {
        byte[] bytes = hexToBytes(source);
        return new String(decryptor.doFinal(bytes));
    }

    /**
     * Uses the first 8 password bytes: a 5-byte password fills bytes 0–4 and leaves 5–7 zero,
     * while a 12-byte password loses its last 4.
     */
    private static Key makeKey(byte[] in) {
        byte[] out = new byte[8];
        for (int i = 0; i < in.length && i < out.length; i++) {
            out[i] = in[i];
        }
        return new SecretKeySpec(out, "DES");
    }

}
