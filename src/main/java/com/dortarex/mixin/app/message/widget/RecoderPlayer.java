/*
 * Plays audio files through one MediaPlayer held in a static field, so every instance and the
 * static controls act on the same player. play creates the player on first use or resets the
 * existing one, then loads, prepares and starts the file synchronously. stop and release drop the
 * player so the next play builds a new one, while pause keeps it.
 */
package com.dortarex.mixin.app.message.widget;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class RecoderPlayer {

    private static MediaPlayer player;

    private static boolean paused;

    /**
     * 播放
     *
     * @param filePath 文件路径
     */
    public void play(String filePath) {
        if (player == null) {
            player = new MediaPlayer();
            // On a playback error the player is reset to idle; returning false makes MediaPlayer
            // also call its completion listener.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    player.reset();
                    return false;
                }
            });
        } else {
            // reset returns a reused player to the idle state, the only state in which a new data
            // source may be set.
            player.reset();
        }
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(filePath);
            player.prepare();
            player.start();
        } catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException e) {
            // Failures are only printed and play returns normally, leaving the player in whatever
            // state the failing call left it.
            e.printStackTrace();
        }

    }

    /**
     * 暂停播放
     */
    public static void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            paused = true;
        }
    }

    /**
     * 释放播放器
     */
    public static void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public static void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public static boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public static void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        // The player must already exist, so this needs a play call since the last stop or release.
        player.setOnCompletionListener(completionListener);
    }

}
