/*
 * Declares RSA key-pair generation and string encrypt and decrypt. KeyPair carries both keys as
 * public mutable string fields, which EncDecUtil reads directly.
 */
package com.dortarex.mixin.utils.encdec;

public interface RSA {
	KeyPair generateKeyPair();

    String encrypt(String priKey, String pub);

    String decrypt(String data, String priKey, String pub);

    class KeyPair {
        //公钥
        public String publicKey;
        //密钥
        public String privateKey;

        public KeyPair(String publicKey, String privateKey) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }
}
