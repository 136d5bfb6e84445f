/*
 * Performs single-DES encryption and decryption on hex strings, plus two-key triple-DES in ECB
 * built from three single-DES passes. Keys, messages and IVs are hex text: hexToBytes decodes the
 * inputs, the cipher runs with NoPadding, and bytesToHex returns uppercase hex. Because no padding
 * is added, messages must be whole 8-byte blocks or doFinal throws IllegalBlockSizeException.
 */
package com.lanbemex.oti;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesUtil {
	public final static String ECB_TRANSFORMATION = "DES/ECB/NoPadding";
	public final static String CBC_TRANSFORMATION = "DES/CBC/NoPadding";

	/**
	 * The IV matters only for the CBC transformation. A null or empty IV becomes eight zero bytes.
	 * Cipher and key exceptions pass through to the caller.
	 */
	public static String encryptDes(String key, String message, String IV,
			String transformation) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// Create the IV and the key
		IvParameterSpec ivSpec = null;
		byte[] iv = new byte[8];

		if ("".equals(IV) || IV == null) {
			iv = iv;
		} else {
			iv = hexToBytes(IV);
		}
		ivSpec = new IvParameterSpec(iv);

		// DES needs an 8-byte key, so the key must be 16 hex characters.
		SecretKeySpec secretKeySpec = new SecretKeySpec(hexToBytes(key), "DES");

		// Create the cipher
		Cipher cipher = Cipher.getInstance(transformation);

		if (transformation.equals(CBC_TRANSFORMATION)) {
			// Initialize the cipher for encryption
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
		} else {
			// Initialize the cipher for encryption
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
		}

		// Encrypt the message
		byte[] encrypted = cipher.doFinal(hexToBytes(message));

		return bytesToHex(encrypted);
	}

	/**
	 * Mirrors encryptDes with the same IV and key handling, but in decrypt mode.
	 */
	public static String decryptDes(String key, String message, String IV,
			String transformation) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// Create the IV and the key
		IvParameterSpec ivSpec = null;
		byte[] iv = new byte[8];

		if ("".equals(IV) || IV == null) {
			iv = iv;
		} else {
			iv = hexToBytes(IV);
		}
		ivSpec = new IvParameterSpec(iv);

		SecretKeySpec secretKeySpec = new SecretKeySpec(hexToBytes(key), "DES");

		// Create the cipher
		Cipher cipher = Cipher.getInstance(transformation);

		if (transformation.equals(CBC_TRANSFORMATION)) {
			// Initialize the cipher for decryption
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
		} else {
			// Initialize the cipher for decryption
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
		}

		// Decrypt the message
		byte[] encrypted = cipher.doFinal(hexToBytes(message));

		return bytesToHex(encrypted);
	}

	/**
	 * Encrypts with the first 16 hex characters (K1), decrypts with the next 16 (K2), then
	 * encrypts again with K1, so the key needs at least 32 hex characters. Any failure, including
	 * a too-short key in substring, is logged and returns null.
	 */
	public static String encryptTripleDesEcb(String key, String toEncrypt) {
		String enc1, dec1, enc2;

		try {
			enc1 = encryptDes(key.substring(0, 16), toEncrypt,
					"0000000000000000", ECB_TRANSFORMATION);
			dec1 = decryptDes(key.substring(16, 32), enc1,
					"0000000000000000", ECB_TRANSFORMATION); 
			enc2 = encryptDes(key.substring(0, 16), dec1,
					"0000000000000000", ECB_TRANSFORMATION);
		} catch (Exception e) {
			Log.e("OTI", "encryptTripleDESEcb error!");
			enc2 = null;
		}
		return enc2;
	}

	/**
	 * Reads two characters per byte; for example "0AFF" gives 0x0A, 0xFF. A null or odd-length
	 * string returns null, and non-hex characters throw NumberFormatException.
	 */
	public static byte[] hexToBytes(String s) {
		byte[] b;

		if (s == null)
			return null;
		int nLength = s.length();
		if (nLength % 2 == 1) {
			return null;
		}
		b = new byte[nLength / 2];
		for (int i = 0; i != nLength / 2; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/**
	 * Masks each byte to 0..255 and pads single digits, so 0x0A becomes "0A" and every byte gives
	 * exactly two characters.
	 */
	public static String bytesToHex(byte[] in) {
		String result = "";
		String tmp = "";
		for (int i = 0; i < in.length; i++) {
			tmp = Integer.toHexString(in[i] & 0xFF);
			if (tmp.length() == 1) {
				result += "0" + tmp;
			} else {
				result += tmp;
			}
		}
		return result.toUpperCase();
	}

}
