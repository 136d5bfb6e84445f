/*
 * Returns an audio file's duration in milliseconds as MediaPlayer reports it, or 0 when the name
 * is null or blank or the file is missing.
 */
package com.dortarex.mixin.utils;

import android.media.MediaPlayer;
import android.net.Uri;

import com.dortarex.mixin.AppContext;

import java.io.File;

/**
 * MediaPlayer获取总时长方法
 *
 */
public class VoiceUtils {

    public static long getAudioDuration(String fileName) {
        long duration = 0;
        if (fileName == null || "".equals(fileName.trim())) {
            return duration;
        }
        if (!(new File(fileName)).exists()) {
            return duration;
        }

        MediaPlayer mediaPlayer = null;
        try {
            //使用MediaPlayer来获取多媒体文件的时长
            Uri uri = Uri.fromFile(new File(fileName));
            // MediaPlayer.create returns null when the file can't be opened; the exception that
            // follows is caught and 0 is returned.
            mediaPlayer = MediaPlayer.create(AppContext.getInstance(), uri);
            duration = mediaPlayer.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaPlayer != null) {
                // Released on every path because each player holds native resources until
                // released.
                mediaPlayer.release();
            }
            System.gc();
        }

        return duration;
    }
}
