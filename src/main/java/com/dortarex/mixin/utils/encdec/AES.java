/*
 * Declares the AES operations that EncDecUtil wraps: key generation, text encryption,
 * mode-selected decryption, a long check value, and byte and stream encryption. EncDecUtil
 * supplies an AESImpl.
 */
package com.dortarex.mixin.utils.encdec;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public interface AES {
	String generateKey();

	String encrypt(String content, String key) throws UnsupportedEncodingException;

	String decryptMode(String content, String key, int mode) throws UnsupportedEncodingException;
	
	String decryptWithMode(String content, String keyAndIv, String key, int mode);

	long computeCheck(String content, String keyAndIv, String key);
	
	byte[] encryptBytes(String key, byte[] content, int mode);
	
	InputStream encryptStream(String content, String key, int mode);
}
