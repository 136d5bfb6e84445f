package com.dortarex.mixin.utils;

import android.content.Context;

import com.android.mobi.Cipher;
import com.orhanobut.logger.Logger;
import com.dortarex.mixin.utils.aes.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CertUtil {
    /**
     * Holds the asset stream opened most recently by prepareHttpsCert.
     */
    public static InputStream certStream;

    /**
     * copy https server CA .crt file from assets if it does not exist yet
     * @param context
     * @return https crt file
     */
    public static File prepareHttpsCert(Context context) {
        File certDir = context.getDir("Cert2", Context.MODE_PRIVATE);
        File certFile = new File(certDir, "cacert.crt");
        // Copies only when the file is missing, so an existing file is kept even if the asset
        // changes. resetCerts forces a fresh copy.
        if (!certFile.exists()) {
            // 拷贝证书
            try {
                certStream = context.getAssets().open("cacert130.crt");
            } catch (IOException e) {
                e.printStackTrace();
            }
            FilesUtil.writeStreamToFile(certStream, certFile);
        }
        LogUtil.logInfo("dds_info", "getHttpsCertPath：file exists:" + certFile.exists());
        // The same path is returned whether or not the copy succeeded. Callers should check
        // exists().
        return new File(certDir, "cacert.crt");
    }

    /**
     * mkdir /Cert2/server/ and return the cert.p12 file in it
     *
     * @param context
     * @param userServer
     * @return /Cert2/server/cacert.p12
     */
    public static File getCertDir(Context context, String userServer) {
        // Per-server subdirectory under the app-private Cert2 directory, created on demand. The
        // returned cacert.p12 may not exist yet.
        File certDir = context.getDir("Cert2", Context.MODE_PRIVATE);
        File serverCertDir = new File(certDir, userServer);
        if (!serverCertDir.exists()) {
            serverCertDir.mkdirs();
        }
        return new File(serverCertDir, "cacert.p12");
    }

    /**
     * build user cert.p12
     *
     * @param certCrt client certs&keys PEM file
     * @param certKey as above
     * @return byte[] certRP12, null on failure
     */
    public static byte[] buildP12Cert(String certCrt, String certKey) {
        byte[] certRP12;
        try {

            Cipher mainCipher = Cipher.getInstance();
            // CombineP12Cert returns Base64 text, which is decoded here into raw PKCS#12 bytes.
            // Any exception gives null.
            certRP12 = Base64.decode(mainCipher.CombineP12Cert(certKey, "123456", certCrt).getBytes());

        } catch (Exception e) {
            Logger.e(e.toString());
            certRP12 = null;
        }
        return certRP12;
    }

    /**
     * write cert.p12
     *
     * @param context
     * @param serverCrt
     * @param userServer
     */
    public static void saveP12Cert(Context context, byte[] serverCrt, String userServer) {
        File certDir = context.getDir("Cert2", Context.MODE_PRIVATE);
        File serverCertDir = new File(certDir, userServer);
        if (!serverCertDir.exists()) {
            serverCertDir.mkdirs();
        }
        // Same path as getCertDir returns, so the two always agree.
        File certFile = new File(serverCertDir, "cacert.p12");
        FilesUtil.writeStreamToFile(new ByteArrayInputStream(serverCrt), certFile);
    }

    /**
     * delete user mail account cert directory
     *
     * @param context
     * @param userServer
     */
    public static void deleteCertDir(Context context, String userServer) {
        File certDir = context.getDir("Cert2", Context.MODE_PRIVATE);
        File serverCertDir = new File(certDir, userServer);
        // Removes the whole per-server directory, including its cacert.p12.
        FilesUtil.deleteFileTree(serverCertDir);
    }

    /**
     * delete the https cert and copy it again
     *
     * @param context
     */
    public static void resetCerts(Context context) {
        // Delete must come first, because prepareHttpsCert skips the copy while the file exists.
        deleteHttpsCert(context);
        prepareHttpsCert(context);
    }

    /***
     * 删除文件：Cert2/cacert.crt
     * @param context
     */
    public static void deleteHttpsCert(Context context) {
        File certDir = context.getDir("Cert2", Context.MODE_PRIVATE);
        File certFile = new File(certDir, "cacert.crt");
        FilesUtil.deleteFileTree(certFile);
    }
}
