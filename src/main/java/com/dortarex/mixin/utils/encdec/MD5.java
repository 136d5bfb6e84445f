/*
 * Declares the plain and hex string digests that EncDecUtil forwards to.
 */
package com.dortarex.mixin.utils.encdec;

public interface MD5 {
	String digest(String msg);
	String digestHex(String msg);
}
