/*
 * Copies files in 1 MiB chunks and creates the destination's parent directories as needed.
 * copyFileWithMark also appends a trailer: the UUID bytes, their length in two little-endian
 * bytes, then a three-byte marker, so the tag can be read back from the end of the file. Both
 * methods return false when the source is missing or a copy step throws.
 */
package com.dortarex.mixin.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ExportUtils {
    /**
     * Returns true even if closing the streams fails, because that error is only logged.
     */
    public static boolean copyFileWithMark(String srcPath, String uuid, String destPath) {
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            return false;
        }
        File dstFile = new File(destPath);
        File parentFile = dstFile.getParentFile();
        // getParentFile is null for a bare file name, so destPath is expected to include a
        // directory.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        FileOutputStream ot;
        FileInputStream is;
        try {
            ot = new FileOutputStream(dstFile);
            is = new FileInputStream(srcFile);
            byte[] buf = new byte[1048576];
            int b;
            // The loop stops when read returns -1 at the end of the stream; each chunk is flushed
            // before the next read.
            while ((b = is.read(buf)) > 0) {
                ot.write(buf, 0, b);
                ot.flush();
            }
            //在文件尾部增加UUID
            byte[] idByte = uuid.getBytes();
            int count = idByte.length;
            // The trailer holds the uuid bytes, the length's low byte, its second byte, then the
            // marker. A 36-byte UUID string gives a 41-byte buffer with 36 and 0 at positions 36
            // and 37. Only the low 16 bits of the length are stored.
            byte[] buffer = new byte[count + 5];
            for (int i = 0; i < count; i++) {
                buffer[i] = idByte[i];
            }
            //增加尾部标识MLF
            byte[] iCountByte = intToBytes(count);
            //第一个字节
            buffer[count+0] = iCountByte[0];
            //第二个字节
            buffer[count+1] = iCountByte[1];
            //第三个M
            buffer[count+2] = (byte)77;
            //第四个L
            buffer[count+3] = (byte)76;
            //第五个F
            buffer[count+4] = (byte)70;
            ot.write(buffer);
        } catch (Exception e) {
            LogUtil.logError("ExportUtils", e.toString());
            return false;
        }
        try {
            is.close();
            ot.close();
        } catch (Exception e) {
            LogUtil.logError("ExportUtils", e.toString());
        }
        return true;
    }

    /**
     * Same copy as above without the trailer; it returns true once the data is written, even if a
     * later close throws.
     */
    public static boolean copyFile(String srcPath, String destPath) {
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            return false;
        }
        File dstFile = new File(destPath);
        File parentFile = dstFile.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        boolean copied = false;
        try {
            FileOutputStream ot = new FileOutputStream(dstFile);
            FileInputStream is = new FileInputStream(srcFile);
            byte[] buf = new byte[1048576];
            int b;
            while ((b = is.read(buf)) > 0) {
                ot.write(buf, 0, b);
                ot.flush();
            }
            copied = true;
            is.close();
            ot.close();
        } catch (Exception e) {
            LogUtil.logError("ExportUtils", e.toString());
        }
        return copied;
    }

    /**
     * Little-endian, so index 0 holds the lowest byte; 300 gives 44, 1, 0, 0.
     */
    private static byte[] intToBytes( int value )
    {
        byte[] src = new byte[4];
        src[3] =  (byte) ((value>>24) & 0xFF);
        src[2] =  (byte) ((value>>16) & 0xFF);
        src[1] =  (byte) ((value>>8)  & 0xFF);
        src[0] =  (byte) (value & 0xFF);
        return src;
    }
}
