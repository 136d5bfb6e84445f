/*
 * Exposes static entry points over AES, RSA, MD5 and certificate implementations held in static
 * fields, plus SM3 and secure-element calls through Cipher and Card. init must run first: it
 * creates the implementations and sets up the Cipher log. Most wrappers throw a RuntimeException
 * while their implementation is still null. Many public methods are aliases that forward to the
 * aes* wrappers, which call the AES interface by position.
 */
package com.dortarex.mixin.utils.encdec;

import android.content.Context;
import android.text.TextUtils;

import com.android.mobi.Cipher;
import com.lanbemex.oti.Card;
import com.dortarex.mixin.utils.StorageUtils;
import com.dortarex.mixin.utils.encdec.impl.AESImpl;
import com.dortarex.mixin.utils.encdec.impl.CertImpl;
import com.dortarex.mixin.utils.encdec.impl.Md5Impl;
import com.dortarex.mixin.utils.encdec.impl.RSAImpl;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class EncDecUtil {
	private static AES aes;
	private static RSA rsa;
	private static MD5 md5;
	private static Cert cert;

	/**
	 * Created when the class loads, so release can close it even if init never ran.
	 */
	public static Card card = new Card();

	/**
	 * Calling init again replaces all four implementations and repeats the log setup.
	 */
	public static void init(Context context) {
		aes = new AESImpl(32);
		rsa = new RSAImpl(2048);
		md5 = new Md5Impl();
		cert = new CertImpl();
		initLog(context, null);
	}
	
	public static void release() {
		if (EncDecUtil.card != null) {
			EncDecUtil.card.CloseSEService();
		}
	}

	public static void initLog(Context context, String logPath){
		// A null or empty path falls back to the log directory that StorageUtils returns for this
		// context.
		if (TextUtils.isEmpty(logPath)) {
			logPath = StorageUtils.getLogDir(context).getAbsolutePath();
		}
		String logName = "Cipher.log";
		Cipher cipher = Cipher.getInstance();
		// The log is configured before CipherInit runs, and the file name is always Cipher.log.
		cipher.LogInit(logPath, logName, 1, 1);
		cipher.CipherInit();
	}

	public static RSA.KeyPair getKeyPair() {
		if (rsa == null)
			throw new RuntimeException("RSA not init!");

		return rsa.generateKeyPair();
	}

	public static String rsaEncrypt(String priKey, String pub) {
		if (rsa == null)
			throw new RuntimeException("RSA not init!");

		return rsa.encrypt(priKey, pub);
	}

	public static String rsaDecrypt(String data, String priKey, String pub) {
		if (rsa == null)
			throw new RuntimeException("RSA not init!");

		return rsa.decrypt(data, priKey, pub);
	}

	public static String generateAesKey() {
		if (aes == null)
			throw new RuntimeException("AES not init!");

		return aes.generateKey();
	}

	public static String aesEncrypt(String content, String key) throws UnsupportedEncodingException {
		if (aes == null)
			throw new RuntimeException("AES not init!");

		return aes.encrypt(content, key);
	}

	public static String aesDecryptDefault(String content, String key) throws UnsupportedEncodingException {
		if (aes == null)
			throw new RuntimeException("AES not init!");

		// Mode -1 is passed unchanged to decryptMode.
		return aes.decryptMode(content, key, -1);
	}
	
	public static String aesDecryptMode(String content, String key, int mode) throws UnsupportedEncodingException {
		if (aes == null)
			throw new RuntimeException("AES not init!");

		return aes.decryptMode(content, key, mode);
	}
	
	public static long aesCheckValue(String keyAndIv, String key, String content) {
		if (aes == null)
			throw new RuntimeException("AES not init!");
		
		// Arguments go by position, so keyAndIv fills computeCheck's first parameter (content) and
		// content fills its last (key).
		return aes.computeCheck(keyAndIv, key, content);
	}
	
	public static String aesDecryptFixedMode(String keyAndIv, String content, String key) {
		if (aes == null)
			throw new RuntimeException("AES not init!");

		// As in aesCheckValue, the first argument lands in decryptWithMode's content slot; the
		// mode is fixed at -1.
		return aes.decryptWithMode(keyAndIv, content, key, -1);
	}
	
	public static String aesDecryptWithMode(String keyAndIv, String content, String key, int mode) {
		if (aes == null)
			throw new RuntimeException("AES not init!");

		return aes.decryptWithMode(keyAndIv, content, key, mode);
	}
	
	/*
	 * 返回流
	 */
	public static InputStream aesEncryptStream(String content, String key) {
		if (aes == null)
			throw new RuntimeException("AES not init!");

		// The mode is fixed at 32 here.
		return aes.encryptStream(content, key, 32);
	}

	public static String md5Digest(String msg) {
		// Uses md5 without the init check that the other wrappers make, so it needs init to have
		// run.
		return md5.digest(msg);
	}
	
	/**
	 * The condition compares two fixed, differing strings, so the result comes from md5.digestHex;
	 * there is no init check.
	 */
	public static String md5Hex(String msg) {
		if ("person".equalsIgnoreCase("bank"))
			return EncDecUtil.sm3Digest(msg).substring(0, 32).toLowerCase();
		else 
			return md5.digestHex(msg);
	}

	public static String certSign(String priKey, String pub, String name, String[] cert2) {
		if (cert == null)
			throw new RuntimeException("CertCipher not init!");

		// Forwards by position: the parameter named priKey reaches sign as its publicKey argument,
		// and name reaches it as its privateKey argument.
		return cert.sign(priKey, pub, name, cert2);
	}

	public static String rsaEncryptWithKeyPair(String priKey, String pub, String name) {
		// Generates a new key pair on each call and keeps only the encoded signature.
		return rsaCertEncryptBase64(getKeyPair(), priKey, pub, name);
	}

	public static String rsaCertEncryptBase64(RSA.KeyPair keyPair, String priKey, String pub, String name) {
		// Signs with the key pair (public key first, private key third) and puts priKey and name
		// as the last two entries of the seven-item string array. The signature's default-charset
		// bytes are then Base64-encoded with no line breaks.
		return new String(com.dortarex.mixin.utils.aes.Base64.encode(certSign(keyPair.publicKey, pub, keyPair.privateKey, new String[]{"CN", "BJ", "BJ", "TM", "3", priKey, name}).getBytes()));
	}

	public static String aesEncryptBase64(String msg) {
		// Uses a fixed literal key and mode 0 with no init check, then encodes with NO_WRAP so the
		// result has no line breaks.
		return android.util.Base64.encodeToString(aes.encryptBytes("AES_KEY_PLACEHOLDER", msg.getBytes(), 0), android.util.Base64.NO_WRAP);
	}
	
	public static String sm3Digest(String msg) {
        // Goes straight to the Cipher singleton rather than a static field, so no init check
        // applies.
        return Cipher.getInstance().Sm3Digest(msg);
	}

	// Names the other callers use for the operations above: text encrypt (aesEncrypt), text
	// decrypt (aesDecryptDefault / aesDecryptMode), file encrypt (aesCheckValue), file decrypt
	// (aesDecryptFixedMode / aesDecryptWithMode) and a random key (generateAesKey).
	public static String encrypt(String content, String key) throws UnsupportedEncodingException {
		return aesEncrypt(content, key);
	}

	public static String encryptKey(String content, String key) throws UnsupportedEncodingException {
		return aesEncrypt(content, key);
	}

	public static String decrypt(String content, String key) throws UnsupportedEncodingException {
		return aesDecryptDefault(content, key);
	}

	/**
	 * keyLength is forwarded as the mode argument.
	 */
	public static String decrypt(String content, String key, int keyLength) throws UnsupportedEncodingException {
		return aesDecryptMode(content, key, keyLength);
	}

	public static String decryptText(String content, String key) throws UnsupportedEncodingException {
		return aesDecryptDefault(content, key);
	}

	public static String decryptKey(String content, String key) throws UnsupportedEncodingException {
		return aesDecryptDefault(content, key);
	}

	public static String decryptPassword(String content, String key) throws UnsupportedEncodingException {
		return aesDecryptDefault(content, key);
	}

	public static String deriveKey(String encryptedKey, String key) throws UnsupportedEncodingException {
		return aesDecryptDefault(encryptedKey, key);
	}

	/**
	 * Returns the long from computeCheck; srcPath, destPath and key pass by position as in
	 * aesCheckValue.
	 */
	public static long encryptFile(String srcPath, String destPath, String key) {
		return aesCheckValue(srcPath, destPath, key);
	}

	public static long aesEncryptFile(String srcPath, String destPath, String key) {
		return aesCheckValue(srcPath, destPath, key);
	}

	public static String decryptFile(String srcPath, String destPath, String key) {
		return aesDecryptFixedMode(srcPath, destPath, key);
	}

	/**
	 * keyLength becomes the mode argument of decryptWithMode.
	 */
	public static String decryptFile(String srcPath, String destPath, String key, int keyLength) {
		return aesDecryptWithMode(srcPath, destPath, key, keyLength);
	}

	public static String decryptToFile(String srcPath, String destPath, String key) {
		return aesDecryptFixedMode(srcPath, destPath, key);
	}

	public static String generateKey() {
		return generateAesKey();
	}

	public static String generateRandomKey() {
		return generateAesKey();
	}

	/**
	 * Result callback used by CardSupportCheck for the card support check.
	 */
	public interface CallBack {
		void onSuccess();
		void onError(String errorInfo);
	}
}
