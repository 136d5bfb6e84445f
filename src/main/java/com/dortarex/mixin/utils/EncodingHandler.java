/*
 * Renders text as a square QR code bitmap using ZXing. The encoder's bit matrix is copied row by
 * row into an ARGB pixel array, and each set module is drawn opaque black.
 */
package com.dortarex.mixin.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

/**
 * 二维码
 */
public final class EncodingHandler {
    /**
     * 生成指定大小的二维码
     *
     * @param content 编码内容
     * @param widthAndHeight 二维码大小
     * @return BitMap
     */
    public static Bitmap createQrBitmap(String content, int widthAndHeight) throws WriterException {
        Hashtable<EncodeHintType, String> hints = new Hashtable<>();
        // The UTF-8 hint lets non-ASCII text such as Chinese be encoded; a WriterException from
        // the encoder is passed on to the caller.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE,
                widthAndHeight, widthAndHeight, hints);
        // The matrix size is read back rather than assumed to equal widthAndHeight.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // 二维矩阵转为一维像素数组,也就是一直横着排了
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // Index y * width + x flattens the grid; with width 200, module (3, 2) lands
                    // at 403. Unset pixels stay 0, which is fully transparent, not white.
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
