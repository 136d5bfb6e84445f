/*
 * Records microphone audio into AMR narrow-band files inside one directory, through a single
 * shared instance whose directory is fixed by the first getInstance call. start builds a new
 * MediaRecorder and a new randomly named file, remembers the file's path, and then notifies the
 * listener. stop ends and releases the recorder, and cancel stops it and deletes the file.
 * getVolume samples the live amplitude while recording, and getFilePath reports the last file
 * started.
 */
package com.dortarex.mixin.app.message.widget;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class RecoderManager {

    private MediaRecorder recorder;
    private String directory;
    private static RecoderManager instance;
    private String outputPath;

    private RecoderManagerListener listener;


    private RecoderManager(String directory) {

        this.directory = directory;
    }

    /**
     * Later calls return the first instance and ignore their argument, so the directory cannot
     * change after the first call; the second null check inside the lock stops two racing threads
     * from each creating one.
     */
    static RecoderManager getInstance(String record_dir) {
        if (instance == null) {
            synchronized (RecoderManager.class) {
                if (instance == null) {
                    instance = new RecoderManager(record_dir);
                }
            }
        }
        return instance;
    }

    /**
     * 开始录制
     */
    void start() throws IOException{
        // Missing parent folders are created so the recorder has somewhere to write its output
        // file.
        File dir = new File(directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // A random UUID name gives every recording its own file, so a new start never overwrites
        // an earlier recording.
        String fileName = generateFileName();
        File file = new File(dir, fileName);
        outputPath = file.getAbsolutePath();
        recorder = new MediaRecorder();
        recorder.setOutputFile(file.getAbsolutePath());
        // The audio source is set before the output format, the encoder after it, and prepare runs
        // before start, the order MediaRecorder's state machine requires.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.prepare();
        recorder.start();

        //开始的回调
        if (listener != null) {
            // The listener runs only after start succeeded; if prepare or start throws, the
            // exception leaves this method and no callback happens.
            listener.onRecordStart();
        }

    }

    private String generateFileName(){
        return UUID.randomUUID().toString() + ".amr";
    }

    /**
     * 获取音量等级
     */
    int getVolume(int maxLevel) {
        if (recorder != null) {
            //获取声音的振幅（0到32767）
            int volume;
            try {
                // Scales the amplitude from 0..32767 to 0..maxLevel-1, and the +1 below gives
                // 1..maxLevel; for example maxLevel 7 and amplitude 16384 give 7*16384/32768 = 3,
                // returned as 4.
                volume = (maxLevel * recorder.getMaxAmplitude()) / 32768;
            } catch (IllegalStateException e) {
                // Reading the amplitude fails when the recorder is not in a recording state; the
                // lowest level 1 is returned, as when there is no recorder.
                return 1;
            }
            return volume + 1;
        }
        return 1;
    }

    /**
     * 停止录制
     */
    public void stop() {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * 取消录制
     */
    public void cancel() {
        stop();
        // The path is cleared only when the file existed and was deleted; after that getFilePath
        // returns null.
        if (outputPath != null) {
            File file = new File(outputPath);
            if (file.exists()) {
                file.delete();
                outputPath = null;
            }
        }
    }

    /**
     * 获取文件路径
     */
    public String getFilePath() {
        // The path survives stop, so callers can read the finished recording; it is null before
        // the first start and after a cancel that removed the file.
        return outputPath;
    }

    /**
     * 设置回调
     */
    void setListener(RecoderManagerListener listener) {
        this.listener = listener;
    }

    /**
     * 移除监听
     */
    void removeListener() {
        if (listener != null) {
            listener = null;
        }
    }

    /**
     * 回调接口
     */
    interface RecoderManagerListener {

        void onRecordStart();

    }

}
