/*
 * Implements the AES interface in two ways: string and byte-array calls hand the work to
 * com.android.mobi.Cipher and wrap results in Base64 text, while file and stream calls run a
 * Bouncy Castle AES/CBC/PKCS7Padding cipher in 1024-byte buffered loops. The Bouncy Castle paths
 * use the key string's bytes as the AES key and its first 16 characters as the IV, so both sides
 * must pass the same key string. The mode argument picks how many key characters to keep, and any
 * negative value falls back to the 32-character default. Failures in the file and stream paths are
 * printed and logged rather than thrown, and show up as -1, an empty string or null.
 */
package com.dortarex.mixin.utils.encdec.liyun;

import com.dortarex.mixin.utils.GenerateRandomUtils;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.aes.Base64;
import com.dortarex.mixin.utils.encdec.AES;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.Security;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 利用java实现AES加密算法
 *
 */
public class AES_Java_Impl implements AES {

    /**
     * Number of key characters kept when no explicit length is given, and the length of keys made
     * by generateKey; only the constructor sets it, to 32.
     */
    private int keyLength;

    public AES_Java_Impl(){
        keyLength = 32;
    }

    @Override
    public String encrypt(String clear, String key) throws UnsupportedEncodingException {
        // Keeps the first 32 characters; a key shorter than that makes substring throw
        // StringIndexOutOfBoundsException before any encryption starts.
        key = key.substring(0, keyLength);
        byte[] datas = clear.getBytes();
        com.android.mobi.Cipher cipher = com.android.mobi.Cipher.getInstance();
        datas = cipher.AesEncryptByte(key,datas,1);
        datas = Base64.encode(datas);// 加密后再做一次转码
        // Base64 output is ASCII, so decoding it as UTF-8 loses nothing.
        return new String(datas, "UTF-8");
    }

    @Override
    public String decryptMode(String ciphertext, String key, int mode) throws UnsupportedEncodingException{

        // A negative mode keeps 32 characters, otherwise mode is the count kept; for example, mode
        // 16 turns a 32-character key into its first 16 characters.
        key = key.substring(0, mode < 0 ? keyLength : mode);
        byte[] datas = ciphertext.getBytes();
        datas = Base64.decode(datas);// 解密前转码
        com.android.mobi.Cipher cipher = com.android.mobi.Cipher.getInstance();
        // Passes flag 1, the same flag encrypt uses.
        datas = cipher.AesDecryptByte(key,datas,1);
        return new String(datas, "UTF-8");
    }

    /**
     * Encrypts inFile into outFile with the whole, untrimmed key string. It returns the output
     * length, -1 when inFile is missing or any step throws, and 0 if outFile does not exist
     * afterwards.
     */
    @Override
    public long computeCheck(String inFile, String outFile, String key) {
        File m_file = new File(inFile);
        if (!m_file.exists()) {
            return -1;
        }
        InputStream inputStream;
        OutputStream outputStream;
        File m2_file = new File(outFile);
        File m2_file_paren = m2_file.getParentFile();
        // Creates missing parent directories so the FileOutputStream below can open the file; the
        // mkdirs result is not checked, so a failure surfaces as an exception inside the try
        // block.
        if(m2_file_paren != null && !m2_file_paren.exists()){
            m2_file_paren.mkdirs();
        }

        try {
            inputStream = new FileInputStream(m_file);
            outputStream = new FileOutputStream(m2_file);
            // Registers Bouncy Castle on every call so the "BC" lookup below resolves; adding a
            // provider that is already installed leaves the provider list unchanged.
            Security.addProvider(new BouncyCastleProvider());// 添加BC库
            // The key string's default-charset bytes become the AES key, so their count must be
            // 16, 24 or 32; a 32-character ASCII key gives AES-256.
            Key k = new SecretKeySpec(key.getBytes(), "AES");
            // Requires the key to be at least 16 characters long and to encode to exactly 16 bytes
            // there, or substring or the IV check throws.
            IvParameterSpec iv = new IvParameterSpec(key.substring(0, 16).getBytes());// 设置偏移量
            // Rebuilding the spec from getEncoded yields the same key bytes as k.
            byte[] keyBytes = k.getEncoded();
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");// 指定类型、偏移量、填充模式创建密码器
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec, iv);
            // Bytes are encrypted as they are read through the CipherInputStream, and the final
            // padded block is produced once the file reaches end of stream.
            CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
            byte[] buffer = new byte[1024];
            int r;
            while ((r = cipherInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, r);
                outputStream.flush();
            }

            outputStream.close();
            cipherInputStream.close();
            inputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError("dds_test",e.toString());
            return -1;
        }
        // Reports the size of the written file; with PKCS7 padding, a 1000-byte input becomes 1008
        // bytes.
        m2_file = new File(outFile);
        if (m2_file.exists()){
            return m2_file.length();
        } else {
            return 0;
        }
    }

    /**
     * Decrypts inFile into outFile with the trimmed key, using CBC/PKCS7 and the same key-derived
     * IV as computeCheck. It returns outFile's absolute path, or an empty string if inFile is
     * missing or any step throws.
     */
    @Override
    public String decryptWithMode(String inFile, String outFile, String key, int mode){
        File m_file = new File(inFile);
        if (!m_file.exists()) {
            return "";
        }
        // Uses the same trimming rule as decryptMode; to reverse computeCheck the kept characters
        // must equal the key given there, for example a negative mode with a 32-character key.
        key = key.substring(0, mode < 0 ? keyLength : mode);
        InputStream inputStream;
        OutputStream outputStream;
        File m3_file = new File(outFile);
        File m3_file_paren = m3_file.getParentFile();
        if(m3_file_paren != null && !m3_file_paren.exists()){
            m3_file_paren.mkdirs();
        }
        try {
            inputStream = new FileInputStream(m_file);
            outputStream = new FileOutputStream(m3_file);
            Key k = new SecretKeySpec(key.getBytes(), "AES");
            byte[] keyBytes = k.getEncoded();
            Security.addProvider(new BouncyCastleProvider());// 添加BC库
            IvParameterSpec iv = new IvParameterSpec(key.substring(0, 16).getBytes());// 设置偏移量
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec, iv);
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);

            byte[] buffer = new byte[1024];
            int r;
            while ((r = inputStream.read(buffer)) != -1) {
                cipherOutputStream.write(buffer, 0, r);
                cipherOutputStream.flush();
            }

            // Closing the CipherOutputStream finishes the cipher, which checks and strips the
            // padding and writes the last block; without it the tail of the plaintext would be
            // missing.
            cipherOutputStream.close();
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError("dds_test",e.toString());
            return "";
        }
        return m3_file.getAbsolutePath();
    }

    /**
     * Initialises the cipher in DECRYPT_MODE and decrypts file f entirely into memory. It returns
     * the plaintext as a ByteArrayInputStream, or null if f is missing or anything throws.
     */
    @Override
    public InputStream encryptStream(String f, String key, int mode) {
        InputStream in;
        File m_file = new File(f);
        if (!m_file.exists()) {
            return null;
        }
        // mode is rewritten to the effective key length so the substring below can use it
        // directly.
        mode = mode < 0 ? keyLength : mode;
        // The whole result is buffered in memory, so memory use grows with the size of the file.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        key = key.substring(0, mode);
        try {

            in = new FileInputStream(m_file);

            Key k = new SecretKeySpec(key.getBytes(), "AES");
            byte[] keyBytes = k.getEncoded();
            Security.addProvider(new BouncyCastleProvider());// 添加BC库
            IvParameterSpec iv = new IvParameterSpec(key.substring(0, 16).getBytes());// 设置偏移量
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec, iv);
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);

            byte[] buffer = new byte[1024];
            int r;
            while ((r = in.read(buffer)) != -1) {
                cipherOutputStream.write(buffer, 0, r);
                cipherOutputStream.flush();
            }

            cipherOutputStream.close();
            outputStream.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError("dds_test",e.toString());
            // Nulling the buffer marks the failure for the check below.
            outputStream = null;
        }
        if (outputStream != null) {
            // The buffer is complete here because closing the cipher stream flushed the final
            // block into it.
            return new ByteArrayInputStream(outputStream.toByteArray());
        }
        return null;
    }

    /**
     * Passes key and flag straight through untrimmed, unlike encrypt, and returns raw bytes with
     * no Base64 step.
     */
    @Override
    public byte[] encryptBytes(String key, byte[] data, int flag) {
        byte[] datas = data;
        com.android.mobi.Cipher cipher =  com.android.mobi.Cipher.getInstance();
        datas = cipher.AesEncryptByte(key,datas,flag);
        return datas;
    }

    /**
     * Produces a random string of keyLength (32) characters, which matches the default trimming
     * used by the other methods.
     */
    @Override
    public String generateKey() {
        return GenerateRandomUtils.generateRandomString(keyLength);
    }
}
