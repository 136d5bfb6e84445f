/*
 * Writes the fixed 44-byte header of a 16-bit PCM WAVE file to an output stream. The caller
 * supplies the RIFF size, data size, sample rate, channel count and byte rate, then writes the raw
 * sample bytes after it.
 */
package com.dortarex.mixin.app.safebox.util;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 音频转换
 */
public class AmrToWave {

    /**
     * Description:amr文件转wav文件需要用到的函数
     *
     * @param writeOut:writeOut
     * @param dataSize:dataSize
     * @param totalSize:totalSize
     * @param sampleRate:sampleRate
     * @param channels:channels
     * @param byteRate:byteRate
     * @throws IOException
     */
    public static void writeWavHeader(FileOutputStream writeOut, long dataSize, long totalSize, long sampleRate, int channels,
                                      long byteRate) throws IOException {
        // Builds the 44-byte RIFF/WAVE header, with multi-byte fields little-endian.
        byte[] wavHeader = new byte[44];
        wavHeader[0] = 'R'; // RIFF
        wavHeader[1] = 'I';
        wavHeader[2] = 'F';
        wavHeader[3] = 'F';
        // Each 4-byte field takes the low 32 bits of the long, lowest byte first; 0x12345 becomes
        // 45 23 01 00.
        wavHeader[4] = (byte) (totalSize & 0xff);// 数据大小
        wavHeader[5] = (byte) ((totalSize >> 8) & 0xff);
        wavHeader[6] = (byte) ((totalSize >> 16) & 0xff);
        wavHeader[7] = (byte) ((totalSize >> 24) & 0xff);
        wavHeader[8] = 'W';// WAVE
        wavHeader[9] = 'A';
        wavHeader[10] = 'V';
        wavHeader[11] = 'E';
        // 'fmt ' chunk
        wavHeader[12] = 'f';// 'fmt '
        wavHeader[13] = 'm';
        wavHeader[14] = 't';
        wavHeader[15] = ' ';
        // 4 bytes: size of 'fmt ' chunk
        wavHeader[16] = 16;
        wavHeader[17] = 0;
        wavHeader[18] = 0;
        wavHeader[19] = 0;
        // format = 1
        wavHeader[20] = 1;
        wavHeader[21] = 0;
        // Only one byte is written for channels, and byte 23 is always 0, so values above 255 do
        // not fit.
        wavHeader[22] = (byte) channels;
        wavHeader[23] = 0;
        // A rate of 8000 (0x1F40) is stored as 40 1F 00 00.
        wavHeader[24] = (byte) (sampleRate & 0xff);
        wavHeader[25] = (byte) ((sampleRate >> 8) & 0xff);
        wavHeader[26] = (byte) ((sampleRate >> 16) & 0xff);
        wavHeader[27] = (byte) ((sampleRate >> 24) & 0xff);
        // A byte rate of 16000 (0x3E80) is stored as 80 3E 00 00.
        wavHeader[28] = (byte) (byteRate & 0xff);
        wavHeader[29] = (byte) ((byteRate >> 8) & 0xff);
        wavHeader[30] = (byte) ((byteRate >> 16) & 0xff);
        wavHeader[31] = (byte) ((byteRate >> 24) & 0xff);
        // channels × 16 bits / 8.
        wavHeader[32] = (byte) (channels * 16 / 8); // block align
        wavHeader[33] = 0;
        wavHeader[34] = 16; // bits per sample
        wavHeader[35] = 0;
        wavHeader[36] = 'd';// data
        wavHeader[37] = 'a';
        wavHeader[38] = 't';
        wavHeader[39] = 'a';
        // Data sizes of 4 GiB or more keep only their low 32 bits.
        wavHeader[40] = (byte) (dataSize & 0xff);
        wavHeader[41] = (byte) ((dataSize >> 8) & 0xff);
        wavHeader[42] = (byte) ((dataSize >> 16) & 0xff);
        wavHeader[43] = (byte) ((dataSize >> 24) & 0xff);
        // Only the header is written here, so the stream is left positioned for the sample data.
        writeOut.write(wavHeader, 0, 44);
    }
}
