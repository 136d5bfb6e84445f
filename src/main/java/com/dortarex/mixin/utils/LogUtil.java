/*
 * Sends tagged messages to Android Log at a priority chosen from the requested level and the fixed
 * logLevel. When a file name is given, it also appends the message to a text file under
 * logDirectory. File logging is switched on by the presence of a flag file on external storage,
 * checked on every call, and only runs while external storage is mounted.
 */
package com.dortarex.mixin.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.config.PathConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * 日志工具类
 */
public class LogUtil {

    /**
     * Fixed at 'w': warnings go to Log.w, while error, debug and info messages all fail their
     * tests and fall through to Log.v.
     */
    private static char logLevel = 'w';

    public static String logDirectory = PathConfig.externalRootDir + "Log"; // 日志文件在sdcard中的路径

    /**
     * The existence of this file alone enables file logging.
     */
    public static String flagFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/applog.flag";

    public static void logError(String tag, Object msg) {
        // Calls toString on msg, so a null message throws NullPointerException.
        log(tag, msg.toString(), 'e', "");
    }

    public static void logDebug(String tag, Object msg) {
        log(tag, msg.toString(), 'd', "");
    }

    public static void logError(String tag, String msg) {
        log(tag, msg, 'e', "");
    }

    public static void logDebug(String tag, String msg) {
        log(tag, msg, 'd', "");
    }

    public static void logInfo(String tag, String msg) {
        log(tag, msg, 'i', "");
    }

    public static void logWarn(String tag, String msg) {
        log(tag, msg, 'w', "");
    }

    public static void logVerbose(String tag, String msg) {
        log(tag, msg, 'v', "");
    }

    public static void logError(String tag, String msg, String fileName) {
        log(tag, msg, 'e', fileName);
    }

    public static void logDebug(String tag, String msg, String fileName) {
        log(tag, msg, 'd', fileName);
    }

    public static void logInfo(String tag, String msg, String fileName) {
        log(tag, msg, 'i', fileName);
    }

    /**
     * 根据tag, msg和等级，输出日志，是否打印到本地日志文件
     *  @param tag
     * @param msg
     * @param level
     * @param fileName
     */
    private static void log(String tag, String msg, char level, String fileName) {
        // 'e' and 'w' print at their own priority only when logLevel matches or is 'v', and 'i'
        // needs 'd' or 'v'. Everything else, including unknown levels, goes to Log.v.
        if ('e' == level && ('e' == logLevel || 'v' == logLevel)) {
            Log.e(tag, msg);
        } else if ('w' == level && ('w' == logLevel || 'v' == logLevel)) {
            Log.w(tag, msg);
        } else if ('d' == level && ('d' == logLevel || 'v' == logLevel)) {
            Log.d(tag, msg);
        } else if ('i' == level && ('d' == logLevel || 'v' == logLevel)) {
            Log.i(tag, msg);
        } else {
            Log.v(tag, msg);
        }
        // The console line is always written; the file copy also needs a non-empty name and the
        // flag file.
        if(fileName != null && !fileName.isEmpty() && isFileLoggingEnabled()){
            writeLogToFile(String.valueOf(level), tag, msg, fileName);
        }
    }

    public static boolean isFileLoggingEnabled(){
        return new File(flagFilePath).exists();
    }

    /**
     * 打开日志文件并写入日志
     */
    private static void writeLogToFile(String mylogtype, String tag, String text, String fileName) {
        if(!TextUtils.isEmpty(fileName)) {// 新建或打开日志文件
            String needWriteFiel = "";
            try {
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    File dirDir = new File(logDirectory + "/");
                    if (!dirDir.exists()) {
                        dirDir.mkdirs();
                    }

                    needWriteFiel = logDirectory + "/" + fileName + ".txt";
                }
                // Unmounted external storage leaves the path empty, and nothing is written.
                if (needWriteFiel.isEmpty()) return;

                File file = new File(needWriteFiel);
                if (!file.exists()) {
                    file.createNewFile();
                }

                // Opened in append mode, so each call adds to the same per-name file.
                FileWriter filerWriter = new FileWriter(file, true);//后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖
                PrintWriter printWriter = new PrintWriter(filerWriter);
                Date today = new Date();
                // Only a local timestamp, the epoch milliseconds and the text are written, not the
                // tag or level. The text ends with "--" and CRLF before println adds its own line
                // end.
                printWriter.println("--" + today.toLocaleString() + "("+ System.currentTimeMillis() +")--" + text + "--\r\n");
                printWriter.close();
                filerWriter.close();
            } catch (IOException e) {
                // IO failures are reported through the Logger library instead of being thrown.
                Logger.e(e.toString());
            }
        }
    }
}
