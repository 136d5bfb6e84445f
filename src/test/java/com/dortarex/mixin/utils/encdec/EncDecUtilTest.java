package com.dortarex.mixin.utils.encdec;

import com.dortarex.mixin.utils.CertUtil;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's crypto (EncDecUtil over com.android.mobi.Cipher, whose natives ShadowCipher supplies)
 * as the message, safe box and login code use it.
 */
@RunWith(RobolectricTestRunner.class)
public class EncDecUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        EncDecUtil.init(RuntimeEnvironment.getApplication());
    }

    /** MessageBean / DecryptMessageTask: a random key wrapped under the user's key, the text under the random key. */
    @Test
    public void messageKeyAndTextRoundTrip() throws Exception {
        String userKey = EncDecUtil.md5Hex("password");
        String randomKey = EncDecUtil.generateAesKey();
        // Only the first 32 characters of a key count, so a longer wrapping key opens with its head.
        String wrappedKey = EncDecUtil.aesEncrypt(randomKey, userKey + "-longer");
        String cipherText = EncDecUtil.aesEncrypt("hello 你好", randomKey);

        assertFalse(cipherText.contains("hello"));
        String unwrapped = EncDecUtil.aesDecryptDefault(wrappedKey, userKey);
        assertEquals(randomKey, unwrapped);
        assertEquals("hello 你好", EncDecUtil.aesDecryptDefault(cipherText, unwrapped));
    }

    /** Safe box / media files: 1 MiB segments plus a padded tail come back byte for byte. */
    @Test
    public void fileRoundTripAcrossSegments() throws Exception {
        byte[] data = new byte[(1 << 20) + 1000];
        new Random(7).nextBytes(data);
        File src = tmp.newFile("plain.bin");
        Files.write(src.toPath(), data);
        String key = EncDecUtil.generateAesKey();
        String enc = new File(tmp.getRoot(), "enc/plain.bin").getPath();
        String dec = new File(tmp.getRoot(), "dec/plain.bin").getPath();

        long encLength = EncDecUtil.encryptFile(src.getPath(), enc, key);
        assertTrue(encLength > data.length);
        assertEquals(dec, EncDecUtil.decryptFile(enc, dec, key));
        assertArrayEquals(data, Files.readAllBytes(new File(dec).toPath()));
        assertEquals(-1, EncDecUtil.encryptFile(tmp.getRoot() + "/missing", enc, key));

        // A copy cut short no longer decrypts: no part of it is left or handed on as the file.
        File cut = tmp.newFile("cut.bin");
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(new File(enc).toPath()), (int) encLength - 5));
        String partial = new File(tmp.getRoot(), "dec/cut.bin").getPath();
        assertEquals("", EncDecUtil.decryptFile(cut.getPath(), partial, key));
        assertFalse(new File(partial).exists());
        assertNull(EncDecUtil.aesEncryptStream(cut.getPath(), key));
    }

    /** FriendDetailActivity wraps a key with the friend's public key; MessageService opens it with the private key. */
    @Test
    public void rsaPublicEncryptPrivateDecrypt() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").genKeyPair();
        String publicPem = pem("PUBLIC KEY", pair.getPublic().getEncoded());
        String privatePem = pem("PRIVATE KEY", pair.getPrivate().getEncoded());
        String randomKey = EncDecUtil.generateAesKey();

        String wrapped = EncDecUtil.rsaEncrypt(randomKey, publicPem);
        assertFalse(wrapped.contains(randomKey));
        assertEquals(randomKey, EncDecUtil.rsaDecrypt(wrapped, privatePem, null));
    }

    /**
     * LoginPresenterImpl: a key pair, a CSR with the account's DN sent as Base64, then the issued
     * certificate joined with the key into the P12 that OkGoUtils loads with its password.
     */
    @Test
    public void loginCsrCarriesDnAndP12HoldsIssuedCert() throws Exception {
        RSA.KeyPair keyPair = EncDecUtil.getKeyPair();
        String p10 = EncDecUtil.rsaCertEncryptBase64(keyPair, "alice", EncDecUtil.md5Hex("pw"), "dev-42");

        String csrPem = new String(Base64.getDecoder().decode(p10), "UTF-8");
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
                new PemReader(new StringReader(csrPem)).readPemObject().getContent());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        X500Name subject = csr.getSubject();
        assertEquals("CN", rdn(subject, BCStyle.C));
        assertEquals("TM", rdn(subject, BCStyle.O));
        assertEquals("alice", rdn(subject, BCStyle.CN));
        assertEquals("dev-42", rdn(subject, BCStyle.EmailAddress));

        // The server issues the certificate for the CSR.
        KeyPair ca = KeyPairGenerator.getInstance("RSA").genKeyPair();
        Date now = new Date();
        byte[] certDer = new X509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.ONE, now,
                new Date(now.getTime() + 86400000L), subject, csr.getSubjectPublicKeyInfo())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();

        byte[] p12 = CertUtil.buildP12Cert(pem("CERTIFICATE", certDer), keyPair.publicKey);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(p12), "123456".toCharArray());
        String alias = store.aliases().nextElement();
        X509Certificate cert = (X509Certificate) store.getCertificate(alias);
        RSAPrivateKey key = (RSAPrivateKey) store.getKey(alias, "123456".toCharArray());
        assertArrayEquals(certDer, cert.getEncoded());
        assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), key.getModulus());
    }

    private static String rdn(X500Name name, ASN1ObjectIdentifier type) {
        return IETFUtils.valueToString(name.getRDNs(type)[0].getFirst().getValue());
    }

    private static String pem(String type, byte[] der) throws Exception {
        StringWriter out = new StringWriter();
        PemWriter writer = new PemWriter(out);
        writer.writeObject(new PemObject(type, der));
        writer.close();
        return out.toString();
    }
}
