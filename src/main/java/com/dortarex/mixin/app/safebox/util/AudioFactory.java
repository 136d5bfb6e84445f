/*
 * Records 16-bit mono PCM at 8000 Hz from the microphone and appends the raw little-endian samples
 * to a file on a pool thread. After every read it sends the loudness to the handler as message
 * 301. It stops by itself and sends 300 when none of the first ten reads had any signal. The
 * recording flag is static and volatile, so stopRecord on any instance ends a running worker, and
 * the worker then stops and releases the AudioRecord and closes the file. convertToWave then
 * copies the raw file behind a WAVE header.
 */
package com.dortarex.mixin.app.safebox.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.utils.ThreadPoolManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 录音机
 */
public class AudioFactory {
    private int audioSource = MediaRecorder.AudioSource.MIC;// 音频源 ：麦克风
    private static int sampleRate = 8000;// 录音的采样率(Hz)
    private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;// 录音的声道，单声道
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;// 量化的精度

    private AudioRecord recorder;
    /**
     * Static, so every instance shares one flag and one stop request.
     */
    private static volatile boolean recording = false;// 记录是否正在录音

    /**
     * Size in bytes, so samplesPerRead is half of it because each 16-bit sample takes two bytes; a
     * 640-byte buffer gives 320 shorts per read.
     */
    private int bufferSize = 0;// 缓存的大小：
    private int samplesPerRead = 0;// 统计一次的数据
    private Handler handler;

    private RandomAccessFile randomAccessFile;

    public AudioFactory(String filePath, Handler handler) {
        this.handler = handler;
        // 获得缓冲区字节大小
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        samplesPerRead = bufferSize / 2;

        if (null == this.recorder) {
            recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
        }

        try {
            File file = new File(filePath);
            if (!file.exists()) {
                // Missing parent directories are created before the file. Any failure is only
                // logged, and randomAccessFile is then left null.
                if (!file.getParentFile().exists()) {// 可以在任何一级父目录调用Mkdirs
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
            }
            // "rw" does not truncate, and each write seeks to the end, so data already in the file
            // is kept and the new samples are appended.
            randomAccessFile = new RandomAccessFile(file, "rw");
        } catch (Exception e) {
            Log.e("captain", "mRandomAccessFile:" + e.toString());
        }
    }

    /**
     * 开始录音
     */
    public void startRecord() {
        try {
            // A new AudioRecord is made on every start. If making or starting it throws, a
            // permission toast is shown and no worker is started.
            recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
            recorder.startRecording();
        } catch (Exception e) {
            Toast.makeText(AppContext.getInstance(), R.string.permission_tips, Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before the task is queued, so the loop sees true on its first check.
        recording = true;
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                writeAudioData();
            }
        });
    }

    /**
     * 停止录音
     */
    public void stopRecord() {
        if (recorder != null) {
            System.out.println("stopRecord");
            // Only clears the flag. The worker finishes its current read, then stops, releases and
            // closes the file.
            recording = false;
        }
    }

    /**
     * 将声音数据写入文件
     */
    private void writeAudioData() {
        // Local copy, so the loop and the cleanup use the recorder this run started even if the
        // field is replaced.
        AudioRecord rec = recorder;
        short[] buffer = new short[samplesPerRead];
        byte[] src = new byte[bufferSize];
        // Becomes true once any of the first ten reads has a nonzero sample.
        boolean isNomal = false;
        int i = 1;
        while (recording) {
            int bufferReadResult = rec.read(buffer, 0, buffer.length);
            byte[] tmpBuf = shortsToBytes(buffer);

            long v = 0;
            // 将 buffer 内容取出，进行平方和运算
            for (int j = 0; j < buffer.length; j++) {
                // Int product; even -32768 squared is 2^30, so it fits before being added to the
                // long.
                v += buffer[j] * buffer[j];
            }
            // 平方和除以数据总长度，得到音量大小。(专业采样为[0~90])
            double mean = (double) v / bufferReadResult;
            double volume = 0;
            // A zero mean keeps volume at 0 instead of taking log10(0), which is negative
            // infinity.
            if (mean != 0) {
                volume = 10 * Math.log10(mean);
            }
            double realDxiV = adjustDecibel(volume);
            // 通知音量
            handler.obtainMessage(301, realDxiV).sendToTarget();

            // Reads 1 to 10 are checked for signal. On read 11, if none had any, the loop stops
            // and that read is neither reported further nor written.
            if (i <= 10) {
                long m = 0;
                for (int j = 0; j < buffer.length; j++) {
                    m += buffer[j] * buffer[j];
                }
                isNomal |= m > 0;
                i++;
            } else if (isNomal == false) {
                // 前10次读取均无声音，停止录音
                recording = false;
                handler.sendEmptyMessage(300);
                break;
            }

            // tmpBuf always holds every short in buffer, whatever count read returned.
            if (AudioRecord.ERROR_INVALID_OPERATION != bufferReadResult) {
                Log.e("captain", "write:" + bufferReadResult);
                try {
                    randomAccessFile.seek(randomAccessFile.length());//将文件记录指针移动到最后
                    randomAccessFile.write(tmpBuf, 0, tmpBuf.length);
                } catch (Exception e) {
                    Log.e("captain", "写入数据" + e.toString());
                    e.printStackTrace();
                }
            }
        }

        rec.stop();
        rec.release();
        // The field is cleared only if it still holds this recorder, so a recorder made by a later
        // startRecord is kept.
        if (recorder == rec) {
            recorder = null;
        }

        try {
            randomAccessFile.close();// 关闭随机访问文件
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将short数组转换为byte数组（原始音频数据为short类型数据）
     *
     * @param data
     * @return
     */
    public byte[] shortsToBytes(short[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(data.length * 2);
        // The order must be set before asShortBuffer, because the view takes the byte order at
        // creation; 0x1234 becomes 34 12, as WAVE expects.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(data);
        byte[] result = buffer.array();
        return result;
    }

    /**
     * 转换为wave
     *
     * @param rawFilePath
     * @param newFilePath
     */
    public void convertToWave(String rawFilePath, String newFilePath) {
        // The header fields come out as 1 channel, 8000 Hz sample rate, 16000 bytes per second
        // and block align 2.
        long totalAudioLen = 0;// 数据总长度 fileAmount
        long longSampleRate = sampleRate; // 采样率 RATE
        int channels = 1; // 声道数 channel
        // The RIFF size is the data length plus the 36 header bytes after the size field; 16000
        // audio bytes give 16036.
        long totalDataLen = totalAudioLen + 36;
        long byteRate = sampleRate * 16 * channels / 8; // BPF

        byte[] data = new byte[bufferSize];
        FileInputStream in;
        FileOutputStream out;

        try {
            in = new FileInputStream(rawFilePath);
            out = new FileOutputStream(newFilePath);
            totalAudioLen = in.getChannel().size();
            totalDataLen = totalAudioLen + 36;
            AmrToWave.writeWavHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);
            // Copies in bufferSize chunks after the header. Any IOException is only printed.
            while (in.read(data) != -1) {
                out.write(data);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isRecording() {
        // Reads the static flag, so it reflects whichever instance last changed it.
        return recording;
    }

    /**
     * 调整分贝
     *
     * @param v
     * @return
     */
    public double adjustDecibel(double v) {
        // Values above 30 are shifted down and stretched, and others pass unchanged: 50 gives 26,
        // 30 stays 30 and 31 gives 1.3.
        if (v > 30) {
            return (v - 30) * 1.3;
        }
        return v;
    }
}
