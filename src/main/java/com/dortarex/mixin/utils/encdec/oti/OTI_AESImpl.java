/*
 * Wraps AES behind the AES interface using two engines: the shared card object from EncDecUtil for
 * ECB string work, and a Cipher singleton for byte arrays and files. String methods hex-encode
 * plaintext before encrypting and hex-decode the result after decrypting. File methods create the
 * destination's parent directories, then read the source in 1 MB chunks through a
 * RandomAccessFile. Each full chunk goes to the cipher with flag 0 and the remainder with flag 1,
 * and every result is written to the destination in order.
 */
package com.dortarex.mixin.utils.encdec.oti;

import com.dortarex.mixin.utils.GenerateRandomUtils;
import com.dortarex.mixin.utils.encdec.AES;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class OTI_AESImpl implements AES {

    /**
     * Key length used by generateKey, and by decryptWithMode when its mode is negative.
     */
    private int defaultKeyLength = 32;

    @Override
    public String encrypt(String message, String key) {
        // ret[0] holds a status where "0" means success, and ret[1] holds the output; any other
        // status makes the method return null.
        String[] ret = EncDecUtil.card.AESEncryptECB(toHex(message), key, 0);
        if ("0".equals(ret[0])){
            return ret[1];
        }
        return null;
    }

    @Override
    public String decryptMode(String message, String key, int mode) {
        // The ciphertext is passed as given, and the recovered hex is decoded back to text by
        // fromHex.
        String[] ret = EncDecUtil.card.AESDecryptECB(message,key, 0);
        if ("0".equals(ret[0])){
            return fromHex(ret[1]);
        }
        return null;
    }

    @Override
    public long computeCheck(String src, String dst, String key) {
        // Returns -1 when src is missing; otherwise returns the size of dst after writing, or 0 if
        // dst was never created.
        com.android.mobi.Cipher cipher = com.android.mobi.Cipher.getInstance();

        File file = new File(src);
        if (!file.exists()) {
            return -1;
        }
        File parent = new File(dst).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        RandomAccessFile raf = null;
        FileOutputStream fos = null;
        try {
            int fileSize = (int) file.length();
            int size = 1024 * 1024;
            // Example: a 2,621,440-byte file gives Length 2 and leaveLength 524,288. A file under
            // 1 MB gives Length 0 and takes the single-block else branch.
            int Length = (int) Math.floor(fileSize / size);
            int leaveLength = fileSize % size;
            raf = new RandomAccessFile(file, "r");
            fos = new FileOutputStream(new File(dst));

            // 按1MB分块加密，最后一块带结束标志
            if (Length > 0) {
                long offset = 0;
                for(int i=0; i<Length; i++){
                    byte[] bytes = new byte[size];
                    raf.seek(offset);
                    raf.read(bytes);
                    byte[] ret = cipher.AesEncryptByte(key,bytes,0);
                    fos.write(ret);
                    fos.flush();
                    offset += size;
                }

                // When the size is an exact multiple of 1 MB, this is an empty array that still
                // carries the final flag.
                byte[] bytes = new byte[leaveLength];

                raf.seek(Length * size);
                raf.read(bytes);
                byte[] ret = cipher.AesEncryptByte(key,bytes,1);
                fos.write(ret);
                fos.flush();
            } else {
                byte[] bytes = new byte[(int) file.length()];
                raf.seek(0);
                raf.read(bytes);
                byte[] ret = cipher.AesEncryptByte(key,bytes,1);
                fos.write(ret);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // IOExceptions are only printed, so the returned size is the only sign of a partial write.
        file = new File(dst);
        if (file.exists()){
            return file.length();
        } else {
            return 0;
        }
    }

    @Override
    public String decryptWithMode(String inFile, String outFile, String inKey, int mode){

        com.android.mobi.Cipher cipher = com.android.mobi.Cipher.getInstance();

        File m_file = new File(inFile);
        if (!m_file.exists()) {
            return "";
        }

        // A non-negative mode is the number of key characters to keep. A key shorter than that
        // length makes substring throw here, before any file is opened.
        inKey = inKey.substring(0, mode < 0 ? defaultKeyLength : mode);

        File m3_file = new File(outFile);
        File m3_file_paren = m3_file.getParentFile();
        if(m3_file_paren != null && !m3_file_paren.exists()){
            m3_file_paren.mkdirs();
        }

        FileOutputStream fos = null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(m_file, "r");
            fos = new FileOutputStream(m3_file);

            long fLength = m_file.length();
            int size = 1024 * 1024;
            int Length = (int) Math.floor(fLength / size);
            // The int cast binds to fLength before the modulo, so for files of 2 GB or more the
            // remainder can come out wrong.
            int leaveLength = (int) fLength % size;

            if (Length > 0) {
                long offset = 0;
                for(int i=0; i<Length; i++){
                    byte[] bytes = new byte[size];
                    raf.seek(offset);
                    raf.read(bytes);
                    byte[] ret = cipher.AesDecryptByte(inKey,bytes,0);
                    fos.write(ret);
                    fos.flush();
                    offset += size;
                }

                byte[] bytes = new byte[leaveLength];

                raf.seek(Length * size);
                raf.read(bytes);
                byte[] ret = cipher.AesDecryptByte(inKey,bytes,1);
                fos.write(ret);
                fos.flush();
            } else {
                // Files smaller than 1 MB are decrypted in one call with the final flag set.
                byte[] bytes = new byte[(int) m_file.length()];
                raf.seek(0);
                raf.read(bytes);
                byte[] ret = cipher.AesDecryptByte(inKey,bytes,1);
                fos.write(ret);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The path is returned even when decryption failed partway, because exceptions are only
        // printed.
        return m3_file.getAbsolutePath();
    }

    @Override
    public InputStream encryptStream(String f, String key, int mode) {
        return null;
    }

    @Override
    public byte[] encryptBytes(String key, byte[] message, int mode) {
        com.android.mobi.Cipher cipher =  com.android.mobi.Cipher.getInstance();
        return cipher.AesEncryptByte(key,message,mode);
    }

    @Override
    public String generateKey() {
        // The key is a random string of defaultKeyLength characters, so a generated key fits the
        // length that decryptWithMode keeps by default.
        return GenerateRandomUtils.generateRandomString(defaultKeyLength);
    }

    public static String toHex(String s) {
        String str = "0123456789ABCDEF";
        char[] hexs = str.toCharArray();
        StringBuilder sb = new StringBuilder("");
        // Uses the platform default charset. Each byte becomes two uppercase digits and a space,
        // so "AB" gives "41 42"; trim drops the trailing space.
        byte[] bs = s.getBytes();
        int bit;
        for (int i = 0; i < bs.length; i++) {
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(hexs[bit]);
            bit = bs[i] & 0x0f;
            sb.append(hexs[bit]);
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    public static String fromHex(String hex) {
        String str = "0123456789ABCDEF";
        char[] hexs = hex.toCharArray();
        // Each output byte takes two consecutive digits: "4142" gives bytes 0x41 and 0x42. Digits
        // must be uppercase to match the table, and an odd final character is ignored.
        byte[] bytes = new byte[hex.length() / 2];
        int n;
        for (int i = 0; i < bytes.length; i++) {
            n = str.indexOf(hexs[2 * i]) * 16;
            n += str.indexOf(hexs[2 * i + 1]);
            bytes[i] = (byte) (n & 0xff);
        }
        return new String(bytes);
    }

}
