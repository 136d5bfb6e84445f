/*
 * Delegates RSA key generation, public-key encryption and private-key decryption to the shared
 * Cipher, with key size 2048 unless the constructor sets another.
 */
package com.dortarex.mixin.utils.encdec.impl;

import com.android.mobi.Cipher;
import com.dortarex.mixin.utils.encdec.RSA;

/**Mixin 的 RSA
 */
public class RSAImpl implements RSA {

	private int keySize = 2048; 
	
	public RSAImpl() {
		
	}
	
	public RSAImpl(int size) {
		this.keySize = size;
	}

	/**Mixin RSA 密钥生成
	 */
	@Override
	public KeyPair generateKeyPair() {
		Cipher cipher = Cipher.getInstance();
		String[] rsa = cipher.RsaGenKey(keySize, null, 5, 0);
		// Element 1 of the returned array goes first into KeyPair and element 0 second.
		return new KeyPair(rsa[1], rsa[0]);
	}

	@Override
	public String encrypt(String d, String key) {
		return Cipher.getInstance().RsaPubEnc(key, null, d, 0, 1);
	}

	@Override
	public String decrypt(String d, String k, String pwd) {
		return Cipher.getInstance().RsaPriDec(k, pwd, d, 2);
	}
}
