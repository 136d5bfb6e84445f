/*
 * Decodes, scales, rotates and saves image files, and computes display sizes and layout offsets
 * for chat and preview screens. In resizeImageFile, bounds are read first; calcScaledSize then
 * gives the target size and calcInSampleSize the sampling factor. The image is then decoded,
 * turned by the EXIF angle from readExifRotation through rotateBitmap, and written by
 * saveBitmapCompressed, which steps quality down until a size target is met. decodeStreamToFile
 * instead decodes fully, scales and rotates with one matrix in scaleBitmap, and writes with
 * saveBitmapJpeg. saveBitmapCompressed and saveBitmapJpeg recycle the bitmap they are given, so
 * callers must not reuse it.
 */
package com.dortarex.mixin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片相关操作工具类（工具类）
 */
public class ImageUtils {

    /**
     * 图片宽高处理
     * 处理原则 宽度不得超过给定值；
     * 宽度以低于给定值为准，给定值优先给定宽度，无给定宽度则会按照原图宽度处理
     * @param context
     * @param sourceFilePath
     * @param resizedFilePath
     * @param width
     * @param degreeQ 压缩目标大小（KB），0 为不进行压缩
     * @return 处理之后的图片宽度 width,(高度 int[0] 为width, int[1] 为 Height; null 为错误状态)
     */
    public static int[] resizeImageFile(Context context, String sourceFilePath, String resizedFilePath, int width, int degreeQ) {
        // Stays null unless every step succeeds, so any exception or OutOfMemoryError caught below
        // makes the method return null.
        int[] rsWidthHeight = null;

        Bitmap bitmapSource = null;
        Bitmap bitmapResized = null;
        try {
            // Creates the output's parent directory if needed and removes an earlier output, so
            // the new file starts empty.
            String resizedFilePathPare = FilesUtil.getParentPath(resizedFilePath);
            File resizedFileDir = new File(resizedFilePathPare);
            if (!resizedFileDir.exists()) {
                resizedFileDir.mkdirs();
            }
            File resizedFile = new File(resizedFilePath);
            if (resizedFile.exists()) {
                resizedFile.delete();
            }
            File sourceFile = new File(sourceFilePath);
            // A missing source goes through the same null-returning catch as other failures.
            if (!sourceFile.exists()) {
                throw new FileNotFoundException();
            }

            // A negative size target is treated as 0, which saveBitmapCompressed reads as no size
            // limit.
            if(degreeQ < 0){
                degreeQ = 0;
            }
            // 只解码大小而非实际图片
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels; when
            // the file can't be read these are not positive.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sourceFilePath, options);
            int[] widthHeightSource = new int[]{options.outWidth, options.outHeight};

            // A width of 0 or less means keep the source width; if the source width is unknown
            // too, the requested width is kept as is. E.g. width 0 with a 3000-pixel source gives
            // 3000, and the next line caps any width at 5000.
            width = (width > 0 || widthHeightSource[0] <=0) ? width : widthHeightSource[0];
            width = width > 5000 ? 5000 : width; //宽度上限5000

            // E.g. a 4000x3000 source with width 1080 gives a target of 1080x810.
            int[] widthHeightResize = calcScaledSize(widthHeightSource, width);

            // 计算图片缩放比例和开始采样
            int srcWidth = widthHeightResize[0];
            int srcHeight = widthHeightResize[1];
            // For 4000x3000 and a 1080x810 target both ratios round to 4, so the decoder
            // subsamples by that factor; no further scaling is done before saving.
            options.inSampleSize = calcInSampleSize(options, srcWidth, srcHeight);
            // The second decode reuses these options, so bounds-only mode must be switched off
            // first or no pixels would be decoded.
            options.inJustDecodeBounds = false;

            options.inInputShareable = true;
            options.inPurgeable = true;

            // Read from the same path before decoding; any EXIF failure gives 0, meaning no
            // rotation.
            int bitmapDegree = readExifRotation(sourceFilePath);

            bitmapSource = BitmapFactory.decodeFile(sourceFilePath, options);
            // A failed decode becomes an IOException, so it ends in the catch and the method
            // returns null.
            if (bitmapSource == null) {
                throw new IOException();
            }

            // 旋转
            bitmapResized = rotateBitmap(bitmapSource, bitmapDegree);
            // The reported width and height are swapped only for a quarter turn.
            if (bitmapDegree == 90 || bitmapDegree == 270) {
                // The returned target size follows the rotated image, so 1080x810 with a 90 degree
                // EXIF angle is reported as 810x1080.
                int templeW = widthHeightResize[0];
                widthHeightResize[0] = widthHeightResize[1];
                widthHeightResize[1] = templeW;
            }

            // 保存处理后的图片
            saveBitmapCompressed(resizedFilePath, bitmapResized, degreeQ);
            // Set only after the save returned without throwing.
            rsWidthHeight = widthHeightResize;
        }catch(OutOfMemoryError error){
        }catch(Exception e){
        }finally {
            // saveBitmapCompressed has already recycled bitmapResized when it wrote the file, so
            // the isRecycled checks keep a bitmap from being recycled twice.
            if (bitmapSource != null && !bitmapSource.isRecycled()) {
                bitmapSource.recycle();
            }
            if (bitmapResized != null && !bitmapResized.isRecycled()) {
                bitmapResized.recycle();
            }
            System.gc();
        }
        return rsWidthHeight;
    }


    /**
     * 计算图片缩放后的宽高
     * @param widthHeight 缩放前的宽高
     * @param width
     * @return
     */
    public static int[] calcScaledSize(int[] widthHeight, int width){
        // Only shrinks. A wider image gets the given width and a height scaled with integer
        // division, e.g. {4000, 3000} with 1080 gives {1080, 810}. Otherwise the same array object
        // is returned, so a caller that swaps its entries also changes the input array.
        return widthHeight[0] > width ? new int[]{width, width * widthHeight[1] / widthHeight[0]} : widthHeight;
    }

    /**
     * 计算图片的缩放值
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static int calcInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // No sampling when the source already fits; otherwise the larger of the two rounded ratios
        // is used, e.g. 3000/800 rounds to 4 and 2000/600 rounds to 3, giving 4.
        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = Math.max(heightRatio, widthRatio);
        }
        return inSampleSize;
    }

    /**
     * 读取图片相关信息（旋转角度）
     * @param srcPath
     * @return
     */
    public static int readExifRotation(String srcPath) {
        int rotation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(srcPath);
            // 读取图片中相机方向信息
            int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotation tags map to angles; normal, mirrored and transposed
            // orientations and a missing tag all give 0.
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                default:
                    rotation = 0;
                    break;
            }
        } catch (Exception e) {}
        // Any exception while reading, such as an unreadable file, leaves rotation at 0.
        return rotation;
    }

    /**
     * 对图片进行旋转
     * @param bitmap
     * @param bitmapDegree
     * @return
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int bitmapDegree){
        Bitmap rotateBmp = null;
        // A null bitmap returns null; otherwise createBitmap, with filtering on, draws the full
        // source through the rotation matrix.
        if (bitmap != null) {
            int sourceWidth = bitmap.getWidth();
            int sourceHeight = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(bitmapDegree);
            rotateBmp = Bitmap.createBitmap(bitmap, 0, 0, sourceWidth, sourceHeight, matrix, true);
        }
        return rotateBmp;
    }

    /**
     * 对图片进行缩放
     * @param bitmap
     * @param dstWidth
     * @param dstHeight
     * @param bitmapDegree
     * @return
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int dstWidth, int dstHeight, int bitmapDegree){
        Bitmap rsBmp = null;
        if (bitmap != null) {
            int sourceWidth = bitmap.getWidth();
            int sourceHeight = bitmap.getHeight();
            Matrix matrix = new Matrix();
            // The rotation is added to the matrix first and the scale after it, with scale factors
            // taken from the unrotated source width and height.
            matrix.postRotate(bitmapDegree);
            matrix.postScale(((float) dstWidth) / sourceWidth, ((float) dstHeight) / sourceHeight);
            rsBmp = Bitmap.createBitmap(bitmap, 0, 0, sourceWidth, sourceHeight, matrix, true);
        }
        return rsBmp;
    }

    /**
     * 文件质量压缩
     * (根据压缩后数据大小按比例或分别按25、12、6、3、1下调压缩质量)
     * 压缩至目标大小，如果降低压缩质量也无法满足的情况下，压缩至0质量
     * @param toPath
     * @param bitmap
     * @param destKBMax 目标大小 0则不判定
     */
    public static void saveBitmapCompressed(String toPath,Bitmap bitmap, int destKBMax) throws IOException {
        // Does nothing for a null bitmap. Otherwise the output stream is opened before the loop,
        // so an existing file is truncated before any compression is tried.
        if (bitmap != null){
            File file= new File(toPath);
            if(!file.exists()){
                file.createNewFile();
            }
            FileOutputStream fos= new FileOutputStream(toPath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality starts at 100 and only goes down; the format follows the path, PNG for a
            // .png ending and JPEG otherwise.
            int options = 100;
            while (true) {
                baos.reset();
                if (toPath.toLowerCase().endsWith(".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, options, baos);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                }
                // Size of this attempt in bytes; each pass resets the buffer, so only the last
                // attempt is kept.
                int length = baos.toByteArray().length;
                // Stops at once when there is no target, or after the pass made at quality 0,
                // which bounds the loop.
                if(options <= 0 || destKBMax <= 0) { //0为不判定;
                    break;
                }
                if(length / 1024 <= destKBMax) {
                    break;
                }
                // For outputs of 10 MB or more, quality jumps by the size ratio: 12288 KB against
                // a 500 KB target gives ratio 24 and quality min(99, floor(100 / 24)) = 4. A ratio
                // of 100 or more goes straight to 0. The ratio is at least 1 here because the size
                // already exceeds the target.
                if(length >= (10 * 1024 * 1024)){ //10MB
                    int sizeKB = length / 1024;
                    int ratio = sizeKB / destKBMax;
                    if(ratio < 100){
                        options = Math.min(options - 1, (int)Math.floor(100.0 / ratio));
                    }else{
                        options = 0;
                    }
                }else if(length >= (5 * 1024 * 1024)){
                    // Smaller outputs step down by a fixed amount per band: 25 from 5 MB, 12 from
                    // 3 MB, 6 from 1 MB, 3 from 512 KB and 1 below that, clamping to 0 when a step
                    // would go negative.
                    if (options >= 25) {
                        options = options - 25;
                    } else {
                        options = 0;
                    }
                }else if(length >= (3 * 1024 * 1024)){
                    if (options >= 12) {
                        options = options - 12;
                    } else {
                        options = 0;
                    }
                }else if(length >= (1 * 1024 * 1024)){ //1MB
                    if (options >= 6) {
                        options = options - 6;
                    } else {
                        options = 0;
                    }
                }else if(length >= (512 * 1024)){ //0.5MB
                    if (options >= 3) {
                        options = options - 3;
                    } else {
                        options = 0;
                    }
                }else {
                    if (options >= 1) {
                        options = options - 1;
                    } else {
                        options = 0;
                    }
                }
            }
            // Writes the last attempt even when quality 0 still exceeds the target.
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
            baos.close();

            // Recycles the caller's bitmap, so it can't be used after this call.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                System.gc();
            }
        }
    }


    /**
     *
     * @param inputStream
     * @param fromPath
     * @param toPath
     * @param width
     * @return
     */
    public static int[] decodeStreamToFile(InputStream inputStream, String fromPath, String toPath, int width, int quality)throws IOException {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and drops alpha, halving memory compared with
        // ARGB_8888.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        // 获取资源图片
        Bitmap bitmap = null;
        File file = new File(fromPath);
        // The file at fromPath is preferred when it exists; otherwise the caller's stream is
        // decoded.
        InputStream is = file.exists() ? new FileInputStream(fromPath) : inputStream ;
        try {
            bitmap = BitmapFactory.decodeStream(is, null, opts);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only a stream opened here is closed; the caller's stream is left open.
            if (is != inputStream) {
                is.close();
            }
        }
        // A failed decode returns an empty array, where resizeImageFile returns null.
        if (bitmap == null) {
            return new int[0];
        }

        int[] widthHeightSource = new int[]{bitmap.getWidth(), bitmap.getHeight()};
        // Unlike resizeImageFile, there is no 5000 cap and no fallback for a width of 0 or less.
        int[] widthHeightResize = ImageUtils.calcScaledSize(widthHeightSource, width);

        // 图像旋转角度, 跟实际一致
        int bitmapDegree = ImageUtils.readExifRotation(fromPath);
        // 缩放并旋转图片
        Bitmap rsBitmap = ImageUtils.scaleBitmap(bitmap, widthHeightResize[0], widthHeightResize[1], bitmapDegree);

        // 交换宽高
        if(bitmapDegree == 90 || bitmapDegree == 270) {
            // Width and height are swapped only for a quarter turn.
            int temp = widthHeightResize[0];
            widthHeightResize[0] = widthHeightResize[1];
            widthHeightResize[1] = temp;
        }

        // saveBitmapJpeg recycles rsBitmap after writing it.
        saveBitmapJpeg(toPath, rsBitmap, quality);

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            System.gc();
        }
        return widthHeightResize;
    }

    //保存图片
    public static void saveBitmapJpeg(String toPath,Bitmap bitmap, int quality) throws IOException {
        if (bitmap != null){
            File file= new File(toPath);
            if(!file.exists()){
                file.createNewFile();
            }
            FileOutputStream fos= new FileOutputStream(toPath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality is passed through as given in a single pass, with no size target.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();

            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                System.gc();
            }
        }
    }

    /**
     * 保存png文件
     * @param bitmap
     * @param url
     * @return
     */
    public static boolean saveBitmapPng(Bitmap bitmap, String url){
        // Writes at full PNG quality and returns the compress result; a path that can't be opened
        // gives false, and the bitmap is not recycled.
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(url);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取图片的大小
     * @param url
     * @return
     */
    public static int[] getImageSize(String url) {
        // 只解码大小而非实际图片
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Returns the bounds without decoding pixels; a file that can't be read gives values that
        // are not positive.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, options);
        int[] widthHeightResize = new int[]{options.outWidth, options.outHeight};
        return widthHeightResize;
    }

    /**
     *
     * @param top  卡片上边框距离屏幕顶部的距离
     * @param height 预览状态栏高度
     */
    public static int computeTopOffset(Context context, int height, int top, int bottom){
        int offset = 0;

        // A quarter of bottom via a right shift, e.g. 800 gives 200; it is the base offset in
        // every branch.
        int offset2Parts = bottom >> 2;

        // When top is at most height, a top below height minus a quarter of top keeps the base:
        // height 100 and top 50 (50 < 88) gives the base, while top 90 (90 < 78 fails) adds 10 dp.
        if(top <= height){
            if ((top < height - (top >>2))){
                offset = offset2Parts;
            } else {
                offset = offset2Parts + WindowUtils.dip2px(context, 10.0F);
            }
        }else {
            offset = offset2Parts + WindowUtils.dip2px(context, 50.0F);
            // Shift binds tighter than the comparison, so top is compared with (2 * height) >> 2,
            // which is half of height.
            if (!(top > (height + height) >> 2)){
                offset = offset2Parts;
            }
        }

        return offset;
    }

    /**
     *
     * @param top  卡片上边框距离屏幕顶部的距离
     * @param height 预览状态栏高度
     */
    public static int computeBottomOffset(Context context, int height, int top, int bottom){
        int offset = 0;

        int offset2Parts = bottom >> 2;

        // With height at most top, a height under top minus a quarter of height adds 60 dp, e.g.
        // height 100 and top 200 (100 < 175), while top 110 (100 < 85 fails) keeps the base. When
        // height exceeds top, both assignments give the base.
        if(height <= top){
            if ((height < top - (height >>2))){
                offset = offset2Parts + WindowUtils.dip2px(context, 60.0F);
            } else {
                offset = offset2Parts;
            }
        }else {
            offset = offset2Parts;
            if (height > (top + top) >> 2){
                offset = offset2Parts;
            }
        }

        return offset;
    }

    /**
     * 聊天里图片的显示宽度: 长边为屏幕宽度的 2/5, 短边按比例缩放但不小于长边的 1/3;
     * 宽高未知时显示为正方形
     */
    public static int getShowWidth(Context context, int height, int width, int screenWidth) {
        // Takes height before width, the reverse of getShowHeight; both pass the values on to
        // getShowSize as (width, height).
        return getShowSize(width, height, screenWidth)[0];
    }

    /**
     * 聊天里图片的显示高度, 规则同 getShowWidth
     */
    public static int getShowHeight(Context context, int width, int height, int screenWidth) {
        return getShowSize(width, height, screenWidth)[1];
    }

    private static int[] getShowSize(int width, int height, int screenWidth) {
        // For a 1080 screen, max is 432 and min 144. 4000x3000 shows as 432x324, 4000x500 as
        // 432x144 because 54 is raised to the minimum, and unknown sizes as 432x432. The long cast
        // keeps the product from overflowing int.
        int max = screenWidth * 2 / 5;
        int min = max / 3;
        if (width <= 0 || height <= 0) {
            return new int[]{max, max};
        }
        if (width >= height) {
            return new int[]{max, Math.max(min, (int) ((long) height * max / width))};
        }
        return new int[]{Math.max(min, (int) ((long) width * max / height)), max};
    }
}
