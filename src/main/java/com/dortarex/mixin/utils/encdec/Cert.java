/*
 * Declares the single signing call that EncDecUtil.certSign forwards to.
 */
package com.dortarex.mixin.utils.encdec;

public interface Cert {
	String sign(String publicKey, String content, String privateKey, String[] certStrs);
}
