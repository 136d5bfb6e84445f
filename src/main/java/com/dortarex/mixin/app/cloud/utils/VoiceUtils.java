/*
 * Reads an audio file's length in milliseconds by opening it with MediaPlayer; each failure path
 * shown returns 0 rather than throwing.
 */
package com.dortarex.mixin.app.cloud.utils;

import android.media.MediaPlayer;
import android.net.Uri;

import com.dortarex.mixin.AppContext;

import java.io.File;

public class VoiceUtils {

    /**
     * 获取音乐长度
     * @return 时长，单位毫秒
     */
    public static long getAudioDuration(String path) {
        // Null, empty or whitespace-only paths return 0 before the file system is touched.
        if (path==null||"".equals(path.trim())){
            return 0;
        }
        File file=new File(path);
        if (!file.exists()){
            return 0;
        }
        long duration=0;
        MediaPlayer mediaPlayer=null;
        // If MediaPlayer.create cannot open the file it returns null, so getDuration throws, the
        // catch absorbs it and duration stays 0.
        try {
            Uri uri=Uri.fromFile(new File(path));
            mediaPlayer=MediaPlayer.create(AppContext.getInstance(), uri);
            duration = mediaPlayer.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // The release sits in finally so the player is freed on success and on failure alike.
            if (mediaPlayer!=null){
                mediaPlayer.release();
            }
            System.gc();
        }
        return duration;
    }

}
