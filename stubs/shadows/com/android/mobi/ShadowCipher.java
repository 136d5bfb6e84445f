package com.android.mobi;

// Stands in for libmobiCombin, the native library behind com.android.mobi.Cipher, which is not in
// the tree. Robolectric shadow: it skips Cipher's System.loadLibrary and does the work of the
// natives the app calls with BouncyCastle and the JDK. Formats follow the callers (encdec/impl,
// EncDecUtil, CertUtil): keys are PEM text, RSA cipher text is Base64, digests are hex.

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

@Implements(value = Cipher.class, isInAndroidSdk = false)
public class ShadowCipher {

    private static final int AES_BLOCK = 16;

    /** Replaces Cipher's static block, whose System.loadLibrary("mobiCombin") cannot succeed. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** The library set up OpenSSL here; BouncyCastle's lightweight classes need no set-up. */
    @Implementation
    protected void CipherInit() {
    }

    /** EncDecUtil passes the log directory and file name; nothing writes to the log (Log is never called). */
    @Implementation
    protected int LogInit(String logPath, String logName, int logSize, int debug) {
        return Cipher.CIPHER_RET_SUCCESS;
    }

    @Implementation
    protected String Md5(String data) {
        if (data == null) return null;
        return Hex.toHexString(digest(new MD5Digest(), data.getBytes(StandardCharsets.UTF_8)));
    }

    /** MD5 of the MD5 digest bytes, lowercase hex (EncDecUtil.md5Hex lowercases SM3 to look alike). */
    @Implementation
    protected String Md5Twice(String data) {
        if (data == null) return null;
        byte[] once = digest(new MD5Digest(), data.getBytes(StandardCharsets.UTF_8));
        return Hex.toHexString(digest(new MD5Digest(), once));
    }

    /** SM3 digest, uppercase hex (EncDecUtil cuts and lowercases it). */
    @Implementation
    protected String Sm3Digest(String data) {
        if (data == null) return null;
        return Hex.toHexString(digest(new SM3Digest(), data.getBytes(StandardCharsets.UTF_8))).toUpperCase();
    }

    /**
     * AES-CBC; the key text is the key (zero-filled to 16, 24 or 32 bytes, cut at 32) and its
     * first 16 bytes are the IV. flag 1 (a whole message, or the last piece of a file) is PKCS#7
     * padded; flag 0 (a whole 1 MiB file segment) is not, so segments keep their length.
     */
    @Implementation
    protected byte[] AesEncryptByte(String key, byte[] content, int flag) {
        return aes(true, key, content, flag);
    }

    @Implementation
    protected byte[] AesDecryptByte(String key, byte[] content, int flag) {
        return aes(false, key, content, flag);
    }

    /**
     * Returns { public key PEM ("PUBLIC KEY"), private key PEM ("RSA PRIVATE KEY") }: RSAImpl
     * hands entry 1 on as the key for the CSR and the P12. The only caller passes no password.
     */
    @Implementation
    protected String[] RsaGenKey(int keyLen, String priPass, int passType, int dataAlgorithm) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keyLen);
            KeyPair pair = generator.generateKeyPair();
            byte[] pkcs1 = PrivateKeyInfo.getInstance(pair.getPrivate().getEncoded()).parsePrivateKey()
                    .toASN1Primitive().getEncoded();
            return new String[]{pem("PUBLIC KEY", pair.getPublic().getEncoded()), pem("RSA PRIVATE KEY", pkcs1)};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * RSA public-key encryption (PKCS#1 v1.5 for flags DATA_PADDING, raw for DATA_NO_PADDING),
     * Base64 out. RSAImpl passes the text third, after a null; longer text goes block by block.
     */
    @Implementation
    protected String RsaPubEnc(String pubKey, String md5Flag, String text, int flags, int dataAlgorithm) {
        try {
            AsymmetricBlockCipher rsa = rsaCipher(flags);
            rsa.init(true, publicKeyParameters(pubKey));
            byte[] out = rsaBlocks(rsa, text.getBytes(StandardCharsets.UTF_8));
            return Base64.toBase64String(out);
        } catch (Exception e) {
            return null;
        }
    }

    /** Decrypts RsaPubEnc's Base64 output with a PEM private key; the password is used if the key is encrypted. */
    @Implementation
    protected String RsaPriDec(String priKey, String priPass, String data, int dataAlgorithm) {
        try {
            AsymmetricBlockCipher rsa = rsaCipher(Cipher.DATA_PADDING);
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) readPrivateKey(priKey, priPass);
            rsa.init(false, new RSAPrivateCrtKeyParameters(key.getModulus(), key.getPublicExponent(),
                    key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(),
                    key.getPrimeExponentQ(), key.getCrtCoefficient()));
            return new String(rsaBlocks(rsa, Base64.decode(data.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * PKCS#10 request (PEM "CERTIFICATE REQUEST", SHA256withRSA) signed with the PEM private key.
     * The subject is szDNExt in OpenSSL's order C, ST, L, O, OU, CN, emailAddress; the only caller
     * passes the public key PEM as szDNName, which the private key already determines. DataBorder
     * MBSTRING_ASC writes the fields as PrintableString (IA5String where they do not fit),
     * MBSTRING_UTF8 as UTF8String. The usage code is left to the issuing CA.
     */
    @Implementation
    protected String MakeX509Req(String szPriKey, String pPrivPwd, String szDNName, String[] szDNExt,
                                 int DataBorder, int DataAlgorithm, int Flags) {
        try {
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) readPrivateKey(szPriKey, pPrivPwd);
            java.security.PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
            ASN1ObjectIdentifier[] order = {BCStyle.C, BCStyle.ST, BCStyle.L, BCStyle.O, BCStyle.OU,
                    BCStyle.CN, BCStyle.EmailAddress};
            X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
            for (int i = 0; i < szDNExt.length && i < order.length; i++) {
                if (szDNExt[i] != null && szDNExt[i].length() > 0) {
                    subject.addRDN(order[i], dnValue(szDNExt[i], DataBorder));
                }
            }
            // Signed by whichever installed provider does SHA256withRSA (the class asks for "BC" otherwise).
            String provider = java.security.Signature.getInstance("SHA256withRSA").getProvider().getName();
            PKCS10CertificationRequest request = new PKCS10CertificationRequest("SHA256withRSA",
                    new X500Principal(subject.build().getEncoded()), publicKey, null, key, provider);
            return pem("CERTIFICATE REQUEST", request.getEncoded());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * CertUtil passes (private key PEM, P12 password, certificate PEM or Base64 DER) and decodes the
     * result: Base64 of a PKCS#12 store holding the key with the certificate under that password.
     */
    @Implementation
    protected String CombineP12Cert(String priKey, String p12Pass, String cert) {
        try {
            PrivateKey key = readPrivateKey(priKey, null);
            Certificate certificate = readCertificate(cert);
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("client", key, p12Pass.toCharArray(), new Certificate[]{certificate});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            store.store(out, p12Pass.toCharArray());
            return Base64.toBase64String(out.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] digest(Digest digest, byte[] data) {
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    private static byte[] aes(boolean encrypt, String key, byte[] content, int flag) {
        if (key == null || content == null) return null;
        byte[] raw = key.getBytes(StandardCharsets.UTF_8);
        byte[] keyBytes = Arrays.copyOf(raw, raw.length <= 16 ? 16 : raw.length <= 24 ? 24 : 32);
        ParametersWithIV params = new ParametersWithIV(new KeyParameter(keyBytes), keyBytes, 0, AES_BLOCK);
        try {
            BufferedBlockCipher cipher;
            byte[] input = content;
            if (flag == 1) {
                cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), new PKCS7Padding());
            } else {
                cipher = new BufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
                // An unpadded piece must fill whole blocks: a short tail is zero-filled.
                if (input.length % AES_BLOCK != 0) {
                    input = Arrays.copyOf(input, (input.length / AES_BLOCK + 1) * AES_BLOCK);
                }
            }
            cipher.init(encrypt, params);
            byte[] out = new byte[cipher.getOutputSize(input.length)];
            int length = cipher.processBytes(input, 0, input.length, out, 0);
            length += cipher.doFinal(out, length);
            return length == out.length ? out : Arrays.copyOf(out, length);
        } catch (Exception e) {
            return null;
        }
    }

    private static AsymmetricBlockCipher rsaCipher(int flags) {
        return flags == Cipher.DATA_NO_PADDING ? new RSAEngine() : new PKCS1Encoding(new RSAEngine());
    }

    private static byte[] rsaBlocks(AsymmetricBlockCipher rsa, byte[] input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        do {
            int length = Math.min(rsa.getInputBlockSize(), input.length - offset);
            out.write(rsa.processBlock(input, offset, length));
            offset += length;
        } while (offset < input.length);
        return out.toByteArray();
    }

    private static String pem(String type, byte[] der) throws Exception {
        StringWriter text = new StringWriter();
        PemWriter writer = new PemWriter(text);
        writer.writeObject(new PemObject(type, der));
        writer.close();
        return text.toString();
    }

    /** PEM object of the text, or null for bare Base64 (no armour). */
    private static PemObject readPem(String text) throws Exception {
        PemReader reader = new PemReader(new StringReader(text));
        try {
            return reader.readPemObject();
        } finally {
            reader.close();
        }
    }

    /** PEM "PUBLIC KEY", "RSA PUBLIC KEY" or "CERTIFICATE", or the Base64 DER of one of the key forms. */
    private static RSAKeyParameters publicKeyParameters(String text) throws Exception {
        PemObject pem = readPem(text);
        RSAPublicKey key;
        if (pem != null && "CERTIFICATE".equals(pem.getType())) {
            key = (RSAPublicKey) readCertificate(text).getPublicKey();
        } else {
            byte[] der = pem != null ? pem.getContent() : Base64.decode(text.trim());
            if (pem != null && "RSA PUBLIC KEY".equals(pem.getType())) {
                der = toSubjectPublicKeyInfo(der);
            } else if (pem == null) {
                try {
                    KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
                } catch (Exception notSpki) {
                    der = toSubjectPublicKeyInfo(der);
                }
            }
            key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        }
        return new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent());
    }

    private static byte[] toSubjectPublicKeyInfo(byte[] pkcs1) throws Exception {
        org.bouncycastle.asn1.pkcs.RSAPublicKey key = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(pkcs1);
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())).getEncoded();
    }

    /**
     * PEM "RSA PRIVATE KEY" (PKCS#1), "PRIVATE KEY" (PKCS#8) or "ENCRYPTED PRIVATE KEY" (PKCS#8,
     * opened with the password), or the Base64 DER of PKCS#8 / PKCS#1.
     */
    private static PrivateKey readPrivateKey(String text, String password) throws Exception {
        PemObject pem = readPem(text);
        byte[] der = pem != null ? pem.getContent() : Base64.decode(text.trim());
        String type = pem != null ? pem.getType() : "";
        if ("ENCRYPTED PRIVATE KEY".equals(type)) {
            javax.crypto.EncryptedPrivateKeyInfo info = new javax.crypto.EncryptedPrivateKeyInfo(der);
            javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance(info.getAlgName());
            return KeyFactory.getInstance("RSA").generatePrivate(info.getKeySpec(
                    factory.generateSecret(new javax.crypto.spec.PBEKeySpec(password.toCharArray()))));
        }
        if (!"RSA PRIVATE KEY".equals(type)) {
            try {
                return KeyFactory.getInstance("RSA").generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(der));
            } catch (Exception notPkcs8) {
                if (pem != null) throw notPkcs8;
            }
        }
        RSAPrivateKey key = RSAPrivateKey.getInstance(der);
        return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(key.getModulus(),
                key.getPublicExponent(), key.getPrivateExponent(), key.getPrime1(), key.getPrime2(),
                key.getExponent1(), key.getExponent2(), key.getCoefficient()));
    }

    /** PEM certificate, or its Base64 DER. */
    private static Certificate readCertificate(String text) throws Exception {
        byte[] bytes = text.contains("-----BEGIN") ? text.getBytes(StandardCharsets.US_ASCII) : Base64.decode(text.trim());
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
    }

    private static ASN1Encodable dnValue(String value, int border) {
        if (border == Cipher.MBSTRING_UTF8) return new DERUTF8String(value);
        return DERPrintableString.isPrintableString(value) ? new DERPrintableString(value) : new DERIA5String(value);
    }
}
