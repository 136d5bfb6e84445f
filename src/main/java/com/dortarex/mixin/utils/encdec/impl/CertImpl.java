/*
 * Builds an X.509 request through the shared Cipher from the caller's algorithm, private key,
 * password and info, plus fixed numeric arguments.
 */
package com.dortarex.mixin.utils.encdec.impl;

import com.android.mobi.Cipher;
import com.dortarex.mixin.utils.encdec.Cert;

public class CertImpl implements Cert {

	@Override
	public String sign(String alg, String srcPrivateKey, String pwd, String[] info) {
		return Cipher.getInstance().MakeX509Req(alg, srcPrivateKey, pwd, info, 4097, 24579, 0);
	}

}
