/*
 * Copies one asset into a file using buffered streams, and logs errors instead of throwing them.
 */
package com.dortarex.mixin.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {

    private final static String logTag = Util.class.getSimpleName();

    /***
     * 拷贝asset里的文件到指定的file
     * @param context
     * @param source asset里的源文件
     * @param dest 目标文件
     */
    public static void copyAssetToFile(Context context, String source, File dest) {
        // A null or empty asset name returns at once and touches no file.
        if (TextUtils.isEmpty(source)) {
            return;
        }
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(context.getResources().getAssets().open(source));
            out = new BufferedOutputStream(new FileOutputStream(dest));
            // The buffer holds 4096 bytes (1024 shifted left by 2); each loop writes only the
            // count that read returned, until read returns -1.
            byte[] buffer = new byte[1024 << 2];
            int readBytes = -1;
            while ((readBytes = in.read(buffer)) != -1) {
                out.write(buffer, 0, readBytes);
            }
            out.flush();
        } catch (Exception e) {
            Log.e(logTag, e.toString());
        } finally {
            // Each stream is closed in its own try, so a failing close on one still lets the other
            // close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(logTag, e.toString());
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(logTag, e.toString());
                }
            }
        }
    }
}
