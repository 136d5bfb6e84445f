/*
 * Checks the QR code that QRCodeActivity writes for the logged-in account by decoding the saved
 * image with zxing. The test logs in as erin01, marks external storage as mounted, builds the
 * screen and waits until the image file has content and the nickname shows. It then reads the PNG
 * into an ARGB pixel array, flattens see-through pixels onto white and decodes the result with
 * QRCodeReader. The text must be the scanner's prefix followed by the account encrypted with
 * EncDecUtil under YOUR_QR_CODE_KEY. NATIVE graphics mode gives the bitmaps real pixel data to
 * decode.
 */
package com.dortarex.mixin.app.user.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.Md5Util;
import com.dortarex.mixin.utils.encdec.EncDecUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static com.dortarex.mixin.app.user.activity.MyInfoActivityTest.registeredAndLoggedIn;
import static com.dortarex.mixin.app.user.activity.MyInfoActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * My QR code: QRCodeActivity (from MyInfoActivity) draws a code that zxing reads back as what
 * the scanner side (CaptureActivity) looks for: its user prefix and the account encrypted under its key.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    private AppContext app;

    @Before
    public void setUp() throws Exception {
        app = registeredAndLoggedIn(standIn.server, "erin01", "secret123");
    }

    @Test
    public void myCodeDecodesToTheScannersUserPrefixAndAccount() throws Exception {
        // Storage is marked mounted before the screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        QRCodeActivity screen = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        TextView nickname = screen.findViewById(R.id.tv_nick_name);
        // The file name is the MD5 hex of the account name, inside a Scanner folder under the
        // account's directory.
        File image = new File(PathConfig.internalRootDir + app.getAccount() + "/Scanner/" + Md5Util.md5Hex("erin01"));
        waitUntil(() -> image.length() > 0 && nickname.getText().length() > 0);
        assertEquals("erin01", nickname.getText().toString());

        byte[] png = java.nio.file.Files.readAllBytes(image.toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull(bitmap);
        // One int per pixel; getPixels uses the width as the row stride.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // shown on the screen's white background, as a camera sees it
        for (int i = 0; i < pixels.length; i++) {
            // RGBLuminanceSource reads only the colour channels, so a transparent pixel would
            // count by its hidden colour; any pixel under half opacity becomes white.
            if (Color.alpha(pixels[i]) < 128) pixels[i] = Color.WHITE;
        }
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();

        assertTrue(text, text.startsWith("Example_SecretSMS_ID_"));
        // replaceAll takes the prefix as a regular expression; it has no special characters, so
        // every occurrence is removed.
        String sealed = text.replaceAll("Example_SecretSMS_ID_", "");
        // The key's length is passed as the third argument.
        assertEquals("erin01", EncDecUtil.decrypt(sealed, "YOUR_QR_CODE_KEY", "YOUR_QR_CODE_KEY".length()));
    }
}
