/*
 * Computes MD5 digests of a string's bytes, using the platform default charset, and renders them
 * as an unsigned base-36 number or as 32 uppercase hex digits, optionally hashing twice. Both hex
 * methods share HEX_DIGITS and return "" for null or empty input.
 */
package com.dortarex.mixin.utils;

import android.text.TextUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	/**
	 * The table is uppercase, so a byte renders as "A5", never "a5".
	 */
	private static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static String md5ToBase36(String message) {

		byte[] cipher = md5Digest(message.getBytes());
		// BigInteger reads the 16 digest bytes as a signed two's-complement value; abs() drops the
		// sign before the base-36 conversion.
		BigInteger cipherBigInteger = new BigInteger(cipher);

		return cipherBigInteger.abs().toString(36);

	}

	private static byte[] md5Digest(byte[] src) {
		MessageDigest alg = null;
		try {
			alg = MessageDigest.getInstance("MD5");
			alg.update(src);
			return alg.digest();
		} catch (NoSuchAlgorithmException e) {
		}

		return null;
	}
	
	/**
	 * 对字符串进行md5两次加密
	 * @param content
	 * @return
	 */
	public final static String md5DoubleHex(String content)
	{
		String s = null;
		if (TextUtils.isEmpty(content))
			return "";
		try {
			byte[] btInput = content.getBytes();
			// 获得MD5摘要算法的 MessageDigest 对象
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			// 使用指定的字节更新摘要
			mdInst.update(btInput);
			// digest() returns the first hash and resets the object, so the next digest() is MD5
			// over that 16-byte hash, not over the input.
			mdInst.update(mdInst.digest());
			// 获得密文
			byte[] md = mdInst.digest();
			// 把密文转换成十六进制的字符串形式
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// The byte is sign-extended to int and the mask keeps one nibble: 0xA5 gives 0xA
				// here and 0x5 on the next line, written "A5".
				str[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
				str[k++] = HEX_DIGITS[byte0 & 0xf];
			}
			s = new String(str);

		} catch (Exception e) {
			e.printStackTrace();
			// Returns null on failure here, while md5Hex reaches the same null through its
			// unassigned s.
			return null;
		}
		return s;
	}
	/**
	 * 对字符串进行md5加密
	 * @param content
	 * @return
	 */
	public final static String md5Hex(String content)
	{
		if (TextUtils.isEmpty(content))
			return "";
		String s = null;
		try {
			byte[] btInput = content.getBytes();
			// 获得MD5摘要算法的 MessageDigest 对象
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			// 使用指定的字节更新摘要
			mdInst.update(btInput);
			// 获得密文
			byte[] md = mdInst.digest();
			// 把密文转换成十六进制的字符串形式
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				str[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
				str[k++] = HEX_DIGITS[byte0 & 0xf];
			}
			s = new String(str);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

}
