/*
 * Makes a 1024-bit RSA key pair and stores both halves in a map under two fixed keys. It reads the
 * public modulus and exponent out of that map as decimal text for the handshake, and decrypts the
 * server's hex replies with the private key. generateKeyPair must run first, because every getter
 * casts the entry it stored. A map built elsewhere fails with a ClassCastException, or with a
 * NullPointerException when the entry is missing.
 */
package com.example.tpnlibrary.utils;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * RSA for the TPN handshake: the client sends "pub,<modulus>:<public exponent>" (decimal), the
 * server answers with commands encrypted under that key (RSA/ECB/PKCS1Padding, hex text).
 */
public class RsaUtils {

    /**
     * These map keys are shared by generateKeyPair and the getters, and they are the only link
     * between the map and the key objects.
     */
    private static final String PUBLIC_KEY = "RSAPublicKey";
    private static final String PRIVATE_KEY = "RSAPrivateKey";
    private static final int KEY_SIZE = 1024;

    public static Map<String, Object> generateKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_SIZE);
        KeyPair pair = generator.generateKeyPair();
        Map<String, Object> keys = new HashMap<>();
        keys.put(PUBLIC_KEY, pair.getPublic());
        keys.put(PRIVATE_KEY, pair.getPrivate());
        return keys;
    }

    /**
     * Modulus of the public key, in decimal.
     */
    public static String getModulus(Map<String, Object> keys) {
        return ((RSAPublicKey) keys.get(PUBLIC_KEY)).getModulus().toString();
    }

    /**
     * Public exponent, in decimal.
     */
    public static String getPublicExponent(Map<String, Object> keys) {
        return ((RSAPublicKey) keys.get(PUBLIC_KEY)).getPublicExponent().toString();
    }

    public static RSAPrivateKey getPrivateKey(Map<String, Object> keys) {
        return (RSAPrivateKey) keys.get(PRIVATE_KEY);
    }

    /**
     * Decrypts hex cipher text, one key-sized block after another, to UTF-8 text.
     */
    public static String decrypt(String hexData, RSAPrivateKey privateKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] data = hexToBytes(hexData.trim());
        // Cipher block size in bytes, rounded up from the modulus bits: a 1024-bit key gives (1024
        // + 7) / 8 = 128, so 256 hex digits make one block and 512 make two, each decrypted by its
        // own doFinal call.
        int block = (privateKey.getModulus().bitLength() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += block) {
            // Math.min keeps the final slice inside the array, and each doFinal resets the cipher,
            // so the same Cipher serves every block.
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        // The plain bytes of all blocks are joined before decoding, so a UTF-8 character split
        // across two blocks still decodes whole.
        return new String(out.toByteArray(), "UTF-8");
    }

    private static byte[] hexToBytes(String hex) {
        // Two hex digits make one byte, so with an odd length the last digit is never read;
        // parseInt accepts both letter cases, throws NumberFormatException on a non-hex pair, and
        // the cast turns "ff" (255) into -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
