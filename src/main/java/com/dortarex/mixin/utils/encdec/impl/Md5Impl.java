/*
 * Delegates both digests to the shared Cipher: digest calls Md5 and digestHex calls Md5Twice, each
 * taking and returning strings.
 */
package com.dortarex.mixin.utils.encdec.impl;

import com.android.mobi.Cipher;
import com.dortarex.mixin.utils.encdec.MD5;

/**
 * MD5 摘要
 */
public class Md5Impl implements MD5 {

	@Override
	public String digest(String input) {
		return Cipher.getInstance().Md5(input);
	}
	
	@Override
	public String digestHex(String input) {
		return Cipher.getInstance().Md5Twice(input);
	}

}
