/*
 * Wraps the shared Cipher instance's AES calls for strings, byte arrays and files. The keyLength
 * field (32 by default, or set by the int constructor) decides how many leading characters of a
 * supplied key are used. String methods Base64-encode ciphertext on the way out and decode it on
 * the way in, returning UTF-8 text. File methods share one layout: the source is cut into 1 MiB (1
 * << 20) segments, each full segment goes through the cipher with flag 0 and the tail with flag 1,
 * and the results are written in order to a file or to memory.
 */
package com.dortarex.mixin.utils.encdec.impl;

import com.android.mobi.Cipher;
import com.dortarex.mixin.utils.GenerateRandomUtils;
import com.dortarex.mixin.utils.aes.Base64;
import com.dortarex.mixin.utils.encdec.AES;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class AESImpl implements AES {

	/**
	 * Number of leading key characters used. A key shorter than this makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private int keyLength = 32;
	
	public AESImpl() {
		
	}
	
	public AESImpl(int key) {
		this.keyLength = key;
	}

	@Override
	public String encrypt(String input, String key) throws UnsupportedEncodingException {
		// Only the first keyLength characters form the key, so with 32 a 40-character key loses
		// its last 8.
		String realKey = (
	            key.substring(0, this.keyLength)
	     );
		// Ciphertext is Base64-encoded so it can be returned as a string. The input text becomes
		// bytes in the platform default charset.
		byte[] aesDecryptByte = Base64.encode(Cipher.getInstance().AesEncryptByte(realKey, input.getBytes(), 1));
		return new String(aesDecryptByte, "UTF-8");
	}

	@Override
	public String decryptMode(String input, String key, int keyLength) throws UnsupportedEncodingException {
		// A negative keyLength argument falls back to the field, so -1 takes 32 characters by
		// default.
		String realKey = (
	            key.substring(0, keyLength < 0 ? this.keyLength : keyLength)
	     );
		// Reverses encrypt in order: Base64 decode, decrypt with flag 1, then read the plaintext
		// as UTF-8.
		byte[] b = Base64.decode(input.getBytes());
		byte[] aesDecryptByte = Cipher.getInstance().AesDecryptByte(realKey, b, 1);
		return new String(aesDecryptByte, "UTF-8");
	}

	/**
	 * Encrypts the source file into targetFilepath segment by segment, using key as passed without
	 * the keyLength shortening. Returns the target's size, -1 if the source is missing, or 0 if no
	 * target exists afterwards.
	 */
	@Override
	public long computeCheck(String srcFilepath, String targetFilepath, String key) {
		Cipher _cipher = Cipher.getInstance();
		// CREATE FILE TO ENCRYPT
		File file = new File(srcFilepath);
		if (!file.exists()) {
			return -1;
		}
		// CREATE FILE TO STORE THE ENCRYPTED DATA
		File targetFile = new File(targetFilepath);
		File parentFile = targetFile.getParentFile();
		// Missing parent directories are created so the FileOutputStream can open the target. A
		// null parent means a bare file name.
		if (null != parentFile && !parentFile.exists()) {
			parentFile.mkdirs();			
		}
		
		// STREAM
		RandomAccessFile raf = null;
		FileOutputStream fos = null;
		
		byte[] data = null;
		byte[] encrypedData = null;
		byte[] all = null;
		final int length = (int) file.length();
		final int segment = 1 << 20; // 1048576
		// Worked example: a 2,500,000-byte file gives consume 2 and remaining 402,848. The two 1
		// MiB segments use flag 0, then the 402,848-byte tail uses flag 1.
		int consume = (int) Math.floor(length / segment); 
		int remaining = length % segment;
		try {
			raf = new RandomAccessFile(file, "r"); 
			fos = new FileOutputStream(targetFile); 
			int index = 0;
			long position = 0;
			// With consume 0 the file is under 1 MiB and goes through in one call with flag 1.
			// When the length is an exact multiple of the segment, the tail array is empty but is
			// still passed with flag 1.
			if (consume > 0) {
				for (; index < consume; index++) {
					data = new byte[segment];
					raf.seek(position);
					raf.read(data);
					all = _cipher.AesEncryptByte(key, data, 0);
					fos.write(all);
					fos.flush();
					position = position + segment;
				}// End for
				data = new byte[remaining];
				// Seeks to the tail start, which equals position after the loop.
				raf.seek(consume * segment);
				raf.read(data);
				encrypedData = _cipher.AesEncryptByte(key, data, 1);
				fos.write(encrypedData);
				fos.flush();
			} else {
				data = new byte[(int)file.length()];
				raf.seek(0);
				raf.read(data);
				encrypedData = _cipher.AesEncryptByte(key, data, 1);
				fos.write(encrypedData);
			}
			
			// CLOSE STREAM
		} catch (IOException e) {
			// IO failures are only printed, and the method still goes on to report whatever target
			// size exists.
			e.printStackTrace();
		} finally {
			if (null != raf) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The size is read after finally has closed both streams.
		File f = new File(targetFilepath);
		return f.exists() ? f.length() : 0;
	}

	/**
	 * Uses the same segment layout with AesDecryptByte and the shortened key. Returns "" when the
	 * source is missing or the decryption fails (the partly written target is deleted), else the
	 * target path.
	 */
	@Override
	public String decryptWithMode(String srcFilepath, String targetFilepath, String key, int keyLength) {
		Cipher _cipher = Cipher.getInstance();
		// CREATE FILE TO DECRYPT
		File file = new File(srcFilepath);
		if (!file.exists()) {
			return "";
		}
		// Shortens the key the same way as decryptMode, with a negative keyLength falling back to
		// the field.
		String realKey = (
				key.substring(0, keyLength < 0 ? this.keyLength : keyLength)
		);
		// CREATE FILE TO STORE THE DECRYPTED DATA
		File targetFile = new File(targetFilepath);
		File parentFile = targetFile.getParentFile();
		if (null != parentFile && !parentFile.exists()) {
			parentFile.mkdirs();			
		}
		
		// STREAM
		RandomAccessFile raf = null;
		FileOutputStream fos = null;
		
		byte[] data = null;
		byte[] decryptData = null;
		byte[] all = null;
		
		final int segment = 1 << 20; // 1048576
		int consume = (int) Math.floor(file.length() / segment); 
		int remaining = (int) file.length() % segment;
		try {
			raf = new RandomAccessFile(file, "r"); 
			fos = new FileOutputStream(targetFile); 
			int index = 0;
			long position = 0;
			if (consume > 0) {
				for (; index < consume; index++) {
					data = new byte[segment];
					raf.seek(position);
					raf.read(data);
					// Flags mirror computeCheck: 0 for each full 1 MiB segment, 1 for the tail.
					all = _cipher.AesDecryptByte(realKey, data, 0);
					fos.write(all);
					fos.flush();
					position = position + segment;
				}// End for
				data = new byte[remaining];
				raf.seek(consume * segment);
				raf.read(data);
				decryptData = _cipher.AesDecryptByte(realKey, data, 1);
				fos.write(decryptData);
				fos.flush();
			} else {
				data = new byte[(int)file.length()];
				raf.seek(0);
				raf.read(data);
				decryptData = _cipher.AesDecryptByte(realKey, data, 1);
				fos.write(decryptData);
			}
		} catch (Exception e) {
			// This catches any Exception, not only IOException, so a cipher failure also deletes
			// the target and yields "".
			e.printStackTrace();
			targetFile.delete();
			return "";
		} finally {
			if (null != raf) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return targetFile.getAbsolutePath();
	}

	/**
	 * Same segmenting, but the output is collected in memory, so the whole result is held at once.
	 * Returns null if the source is missing or the decryption fails.
	 */
	@Override
	public InputStream encryptStream(String srcFilepath, String srcKey, int srcModel) {
		Cipher _cipher = Cipher.getInstance();
		// CREATE FILE TO DECRYPT
		File file = new File(srcFilepath);
		if (!file.exists()) {
			return null;
		}
		// Here srcModel acts as a key length, and a negative value means the field's value.
		String realKey = (
				srcKey.substring(0, srcModel < 0 ? this.keyLength : srcModel)
		);
		// STREAM
		RandomAccessFile raf = null;
		ByteArrayOutputStream bos = null;
		
		byte[] data = null;
		byte[] decryptData = null;
		byte[] all = null;
		
		final int segment = 1 << 20; // 1048576
		int consume = (int) Math.floor(file.length() / segment); 
		int remaining = (int) file.length() % segment;
		try {
			raf = new RandomAccessFile(file, "r"); 
			bos = new ByteArrayOutputStream();
			
			int index = 0;
			long position = 0;
			if (consume > 0) {
				for (; index < consume; index++) {
					data = new byte[segment];
					raf.seek(position);
					raf.read(data);
					// Despite the method name, segments go through AesDecryptByte with the same
					// flags as decryptWithMode.
					all = _cipher.AesDecryptByte(realKey, data, 0);
					bos.write(all);
					bos.flush();
					position = position + segment;
				}// End for
				data = new byte[remaining];
				raf.seek(consume * segment);
				raf.read(data);
				decryptData = _cipher.AesDecryptByte(realKey, data, 1);
				bos.write(decryptData);
				bos.flush();
			} else {
				data = new byte[(int)file.length()];
				raf.seek(0);
				raf.read(data);
				decryptData = _cipher.AesDecryptByte(realKey, data, 1);
				bos.write(decryptData);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (null != raf) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != bos) {
				try {
					// Closing a ByteArrayOutputStream keeps its buffer, so toByteArray below still
					// returns the bytes.
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The collected bytes are wrapped in a new in-memory stream that reads from the start.
		return null != bos ? new ByteArrayInputStream(bos.toByteArray()) : null;
	}

	@Override
	public byte[] encryptBytes(String srcKey, byte[] srcMsg, int srcModel) {
		// Passes straight through: srcKey is used whole, and srcModel is the cipher flag rather
		// than a key length as in encryptStream.
		return Cipher.getInstance().AesEncryptByte(srcKey, srcMsg, srcModel);
	}

	/**
	 * Random key of the configured length.
	 */
	@Override
	public String generateKey() {
		// Length follows keyLength, so generated keys match what the substring calls take, 32
		// characters by default.
		return GenerateRandomUtils.generateRandomString(keyLength);
	}

}
