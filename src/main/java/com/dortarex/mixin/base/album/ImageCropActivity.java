/*
 * Lets the user crop a local image file and returns the crop as a JPEG file path. The caller
 * starts this screen for a result with a source path. onCreate turns the path into a Uri, and
 * refresh decodes a downscaled, EXIF-rotated bitmap into the crop view. hideEmpty then wires the
 * done button. Each tap creates a fresh cache-file Uri, compresses the cropped bitmap into it,
 * sets the path as the result and closes the screen.
 */
package com.dortarex.mixin.base.album;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.album.utils.CropUtil;
import com.dortarex.mixin.base.album.widget.CropImageView;
import com.dortarex.mixin.config.PathConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ImageCropActivity extends BaseActivity {

    private Toolbar toolbar4;
    private TextView doneText;
    private CropImageView cropImageView;
    private Uri sourceUri;
    private Uri outputUri;
    private final Handler handler = new Handler();

    /**
     * The caller sees request code 69 in onActivityResult. The path travels under the extra key
     * that onCreate reads back, and a successful crop comes back under outputPath.
     */
    public static void launch(Activity activity,String path) {
        Intent intent = new Intent(activity, ImageCropActivity.class);
        intent.putExtra("extraPath", path);
        activity.startActivityForResult(intent, 69);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        toolbar4 = (Toolbar) findViewById(R.id.toolbar);
        toolbar4.setTitle("");
        setSupportActionBar(toolbar4);

        // The path must be non-null because new File throws on null, so callers need launch or an
        // equivalent intent.
        String path = getIntent().getStringExtra("extraPath");
        sourceUri = Uri.fromFile(new File(path));

        refresh();
        // This must run after refresh, because refresh is where doneText is looked up; in the
        // reverse order the listener would be set on a null field.
        hideEmpty();

    }

    public void refresh() {
        doneText = (TextView) findViewById(R.id.done_text);
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        cropImageView.setHandleSizeInDp(10);

        // Rotation is read from the file's EXIF data before decoding, since BitmapFactory does not
        // apply orientation tags itself.
        int exifRotation = CropUtil.getExifRotation(CropUtil
                .getFileFromUri(this, getContentResolver(), sourceUri));

        InputStream is = null;
        try {
            // The bounds-only pass consumes its own stream, so a second stream is opened for the
            // real decode.
            int sampleSize = calculateSampleSize(sourceUri);

            is = getContentResolver().openInputStream(sourceUri);
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, option);
            // If decoding yields nothing, the crop view is left without an image.
            if (bitmap == null) {
                return;
            }
            // The % 360 folds a value such as 450 to 90; a result of 0 gives an identity matrix.
            Matrix matrix = createRotateMatrix(bitmap, exifRotation % 360);
            Bitmap adjustedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            cropImageView.setImageBitmap(adjustedBitmap);
        } catch (IOException | OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            CropUtil.closeQuietly(is);
        }


    }

    public void hideEmpty() {
        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new UUID-named file is chosen on each tap, so repeated taps write to different
                // files; the Uri is null when storage is not mounted.
                outputUri = createTempOutputUri();
                try {
                    saveBitmap(cropImageView.getCroppedBitmap());

                }catch (Exception e){
                    Logger.e(e.toString());
                    Toast.makeText(ImageCropActivity.this, "error,null path", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    private Uri createTempOutputUri() {
        Uri imageUri = null;
        String state = Environment.getExternalStorageState();

        // Files go in a Cache/ folder under the configured root, which is created on demand. The
        // external storage state decides whether any Uri is returned.
        String   ProfilePath=PathConfig.internalRootDir+"Cache/";

        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            File tempPath = new File(ProfilePath);
            if (!tempPath.exists()) tempPath.mkdirs();

            String filename = UUID.randomUUID()+"temp_photo_mobi_crop.jpg";
            String tempFilePath = ProfilePath + filename;

            imageUri = Uri.fromFile(new File(tempFilePath));
            return imageUri;
        } else
        {
            Toast.makeText(this, R.string.media_error_sdcard_not_ok, Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * For a rotation of 90 on a 400x300 bitmap, the center (200,150) is moved to the origin,
     * rotated, then moved back. createBitmap then re-bounds the result to 300x400.
     */
    public Matrix createRotateMatrix(Bitmap srcBitmap, int exifRotation) {
        Matrix matrix = new Matrix();

        if (srcBitmap != null && exifRotation != 0) {
            int cx = srcBitmap.getWidth() / 2;
            int cy = srcBitmap.getHeight() / 2;

            // 把图像中心移到原即(0,0),并旋转exifRotation度
            matrix.preTranslate(-cx, -cy);
            matrix.postRotate(exifRotation);
            //把图像中心移回原来位置
            matrix.postTranslate(cx, cy);
        }
        return matrix;
    }

    /**
     * The sample size doubles until both dimensions fit the max size. For example, a 5000x3000
     * image against 4096 exceeds it at 1, so the size goes to 2; 2500 and 1500 then fit, and 2 is
     * returned.
     */
    private int calculateSampleSize(Uri uri) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled; no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        InputStream is = null;

        try {
            is = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
        } finally {
            CropUtil.closeQuietly(is);
        }
        int maxSize = getMaxBitmapSize();
        int sampleSize = 1;
        while (options.outHeight / sampleSize > maxSize
                || options.outWidth / sampleSize > maxSize) {
            sampleSize = sampleSize << 1;
        }
        return sampleSize;
    }


    private int getMaxBitmapSize() {
        int maxTextureSize = queryMaxTextureSize();
        // A 0 answer from the GL query falls back to 2048; any other answer is capped at 4096.
        return maxTextureSize == 0 ? 2048 : Math.min(maxTextureSize, 4096);
    }


    private int queryMaxTextureSize() {
        int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    /**
     * Writes the crop as JPEG at quality 90 and sets RESULT_OK with the path only when compress
     * reports success. With a null outputUri or a failed write, the activity still finishes, with
     * no result set.
     */
    private void saveBitmap(final Bitmap bitmap) {
        if (outputUri != null) {
            OutputStream os = null;
            boolean saved = false;
            try {
                os = getContentResolver().openOutputStream(outputUri);
                if (os != null)
                        saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                CropUtil.closeQuietly(os);
            }
            String path=outputUri.getPath();

            if (saved)
                setResult(RESULT_OK, new Intent().putExtra("outputPath",path));
        }

        // Recycling is deferred to a later main-thread message instead of being done inline.
        handler.post(new Runnable() {
            @Override
            public void run() {
                bitmap.recycle();
            }
        });

        finish();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
