/*
 * Implements the RSA interface by delegating to EncDecUtil.card. The public-key call always passes
 * 110 and the private-key call 120, the same two values given at key generation, and a result
 * counts only when its first entry is "0".
 */
package com.dortarex.mixin.utils.encdec.oti;

import com.dortarex.mixin.utils.encdec.EncDecUtil;
import com.dortarex.mixin.utils.encdec.RSA;

public class OTI_RSAImpl implements RSA {

    @Override
    public KeyPair generateKeyPair() {
        EncDecUtil.card.GenRSAKeyPair(2048,110,120);
        return null;
    }

    @Override
    public String encrypt(String source, String n) {
        String[] ret = EncDecUtil.card.RSAPubKeyCalc(source,110);
        if (ret[0].equals("0")) return ret[1];
        return null;
    }

    /**
     * privateKey and n are ignored; only source and the fixed value 120 are passed.
     */
    @Override
    public String decrypt(String source, String privateKey, String n) {
        String[] ret = EncDecUtil.card.RSAPriKeyCalc(source,false,120);
        if (ret[0].equals("0")) return ret[1];
        return null;
    }
}
