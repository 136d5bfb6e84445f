package com.dortarex.mixin.server;

// Stands in for the app's server (its certificate authority and key centre): holds the CA and the
// server key, signs the client's PKCS#10 request (user/getSCert), keeps each account's encryption
// key pair and issues the second, encryption certificate over it (user/getECert). The keys are in server-ca.p12 beside this file (entries "ca" and
// "server", made once with openssl); src/main/assets/cacert130.crt is the "ca" certificate.

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

class CertAuthority {
    static final String KEYSTORE = "server-ca.p12";
    static final char[] PASSWORD = "stand-in".toCharArray();
    private static final long DAY = 24L * 3600 * 1000;

    final KeyStore keyStore;
    final X509Certificate caCert;
    private final PrivateKey caKey;
    private final SecureRandom random = new SecureRandom();

    CertAuthority() throws Exception {
        keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = CertAuthority.class.getResourceAsStream(KEYSTORE);
        if (in == null) {
            // Run from the project folder without stubs/server on the class path as a resource root.
            in = new FileInputStream(new File("stubs/server/com/dortarex/mixin/server/" + KEYSTORE));
        }
        try {
            keyStore.load(in, PASSWORD);
        } finally {
            in.close();
        }
        caCert = (X509Certificate) keyStore.getCertificate("ca");
        caKey = (PrivateKey) keyStore.getKey("ca", PASSWORD);
    }

    /** Signs the request for a client (TLS) certificate with CN = username; null when it is not a valid request. */
    X509Certificate signClientRequest(String strCsr, String username) throws Exception {
        PKCS10CertificationRequest request = parseRequest(strCsr);
        if (request == null) {
            return null;
        }
        PublicKey key = new JcaPKCS10CertificationRequest(request).getPublicKey();
        return issue(username, key, KeyUsage.digitalSignature | KeyUsage.keyEncipherment, KeyPurposeId.id_kp_clientAuth);
    }

    /** The second, encryption certificate, over the account's encryption key. */
    X509Certificate issueEncryptionCert(String username, PublicKey key) throws Exception {
        return issue(username, key, KeyUsage.keyEncipherment | KeyUsage.dataEncipherment, null);
    }

    /** A new encryption key pair for an account: {public key PEM, PKCS#8 private key PEM}. */
    static String[] newEncryptionKeys() throws Exception {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        java.security.KeyPair pair = generator.generateKeyPair();
        return new String[]{pem("PUBLIC KEY", pair.getPublic().getEncoded()), pem("PRIVATE KEY", pair.getPrivate().getEncoded())};
    }

    static PublicKey publicKey(String pem) throws Exception {
        byte[] der = new org.bouncycastle.util.io.pem.PemReader(new StringReader(pem)).readPemObject().getContent();
        return java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(der));
    }

    /** The private key PEM as PKCS#8 "ENCRYPTED PRIVATE KEY" under the password (PBE with SHA-1 and 3DES). */
    static String encryptPrivateKey(String pem, String password) throws Exception {
        byte[] der = new org.bouncycastle.util.io.pem.PemReader(new StringReader(pem)).readPemObject().getContent();
        String algorithm = "PBEWithSHA1AndDESede";
        javax.crypto.SecretKey key = javax.crypto.SecretKeyFactory.getInstance(algorithm)
                .generateSecret(new javax.crypto.spec.PBEKeySpec(password.toCharArray()));
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(algorithm);
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new javax.crypto.spec.PBEParameterSpec(salt, 2048));
        return pem("ENCRYPTED PRIVATE KEY", new javax.crypto.EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(der)).getEncoded());
    }

    /** The common name in the request's subject, or null. */
    String requestCommonName(String strCsr) {
        try {
            PKCS10CertificationRequest request = parseRequest(strCsr);
            return request == null ? null : commonName(request.getSubject());
        } catch (Exception e) {
            return null;
        }
    }

    static String commonName(X500Name name) {
        return name.getRDNs(BCStyle.CN).length == 0 ? null
                : name.getRDNs(BCStyle.CN)[0].getFirst().getValue().toString();
    }

    static String commonName(X509Certificate cert) {
        return commonName(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()));
    }

    private X509Certificate issue(String username, PublicKey key, int usage, KeyPurposeId purpose) throws Exception {
        long now = System.currentTimeMillis();
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, username).build();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert,
                new BigInteger(63, random), new Date(now - DAY), new Date(now + 2 * 365 * DAY), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        if (purpose != null) {
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
    }

    /**
     * The app sends the PEM text of the request Base64-encoded once more; plain PEM and Base64 DER
     * are read too. The request's own signature must hold.
     */
    private static PKCS10CertificationRequest parseRequest(String text) throws Exception {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String pem = text.trim();
        byte[] der = null;
        if (!pem.contains("-----BEGIN")) {
            byte[] decoded = Base64.getMimeDecoder().decode(pem);
            String asText = new String(decoded, StandardCharsets.US_ASCII);
            if (asText.contains("-----BEGIN")) {
                pem = asText;
            } else {
                der = decoded;
            }
        }
        PKCS10CertificationRequest request;
        if (der != null) {
            request = new PKCS10CertificationRequest(der);
        } else {
            PEMParser parser = new PEMParser(new StringReader(pem));
            try {
                Object object = parser.readObject();
                if (!(object instanceof PKCS10CertificationRequest)) {
                    return null;
                }
                request = (PKCS10CertificationRequest) object;
            } finally {
                parser.close();
            }
        }
        boolean valid = request.isSignatureValid(new JcaContentVerifierProviderBuilder()
                .build(request.getSubjectPublicKeyInfo()));
        return valid ? request : null;
    }

    /** A certificate from PEM text or Base64 DER, or null. */
    static X509Certificate readCertificate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = text.contains("-----BEGIN") ? text.getBytes(StandardCharsets.US_ASCII)
                    : Base64.getMimeDecoder().decode(text.trim());
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    private static String pem(String type, byte[] der) throws Exception {
        StringWriter text = new StringWriter();
        org.bouncycastle.util.io.pem.PemWriter writer = new org.bouncycastle.util.io.pem.PemWriter(text);
        writer.writeObject(new org.bouncycastle.util.io.pem.PemObject(type, der));
        writer.close();
        return text.toString();
    }

    static String pem(X509Certificate cert) throws Exception {
        StringWriter text = new StringWriter();
        JcaPEMWriter writer = new JcaPEMWriter(text);
        writer.writeObject(cert);
        writer.close();
        return text.toString();
    }
}
