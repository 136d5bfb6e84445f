/*
 * Writes a 200 by 120 green PNG to a temporary folder and opens ImageCropActivity on it through
 * the "extraPath" extra. It clicks done, then decodes the JPEG whose path comes back as
 * "outputPath". Native graphics mode makes Robolectric encode and decode real pixels, so a broken
 * file fails the decode instead of passing silently.
 */
package com.dortarex.mixin.base.album;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.AppStatusManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The avatar crop: ImageCropActivity saves the cropped picture as a JPEG and hands its path back
 * as "outputPath" (what ImageSelectActivity2 passes on to MyInfoActivity for the upload).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCropActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void doneSavesTheCroppedPictureAndReturnsItsPath() throws Exception {
        // The status and the mounted storage state are set before the activity is built, so both
        // are in place while it starts.
        AppStatusManager.getInstance().setStatus(2);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picture = tmp.newFile("face.png");
        // The source size sets the upper bound for the crop: whatever region the crop view picks,
        // the result can't be larger than 200 by 120.
        Bitmap bitmap = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The path is passed under "extraPath", the key the activity reads its input from.
        Intent intent = new Intent().putExtra("extraPath", picture.getPath());
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, intent).setup().get();

        crop.findViewById(R.id.done_text).performClick();

        assertTrue(crop.isFinishing());
        // Checked after finishing: the result code and intent are the ones set by the done click.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        File saved = new File(shadowOf(crop).getResultIntent().getStringExtra("outputPath"));
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        Bitmap cropped = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(cropped);
        // The crop region depends on the view's default frame, so only the bounds are checked: at
        // least one pixel wide and no larger than the source.
        assertTrue(cropped.getWidth() > 0 && cropped.getWidth() <= 200 && cropped.getHeight() <= 120);
    }
}
