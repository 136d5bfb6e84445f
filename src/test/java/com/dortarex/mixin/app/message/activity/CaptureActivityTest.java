/*
 * Runs CaptureActivity's own decoding against pictures fed through ShadowFrameCamera. The IMAGE
 * system property names the picture the camera shows. scan opens the scanner, creates its surfaces
 * and waits until the scanner finishes after reading a code. The started activity and the toast
 * then show how each kind of content was handled. NATIVE graphics mode gives Robolectric real
 * bitmap drawing, which generating and decoding the codes depend on.
 */
package com.dortarex.mixin.app.message.activity;

import android.content.Intent;
import android.os.Environment;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.user.activity.WebViewActivity;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.device.ShadowFrameCamera;
import com.dortarex.mixin.utils.QRCodeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.dortarex.mixin.app.setting.activity.SettingActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scanner (CaptureActivity) reads what the camera stand-in shows it through its own
 * decoding and acts on the code: a friend's code (as QRCodeActivity makes it), a web address, other text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

    private AppContext app;

    @Before
    public void setUp() {
        app = StandIn.launched();
        // External storage is reported as mounted before each test, so the code generation and
        // scanning run with storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // The property lives for the whole JVM, so it is cleared to keep one test's image from
        // reaching the next.
        System.clearProperty(ShadowFrameCamera.IMAGE);
    }

    /** Shows the camera the image and opens the scanner; returns it once it has finished. */
    private CaptureActivity scan(String image) throws Exception {
        System.setProperty(ShadowFrameCamera.IMAGE, image);
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // The surfaces are created under the decor view after setup, once the view tree exists.
        ShadowFrameCamera.createSurfaces(scanner.getWindow().getDecorView());
        waitFor(scanner::isFinishing);
        return scanner;
    }

    @Test
    public void aFriendsCodeOpensAddFriendWithTheAccount() throws Exception {
        UserBean friend = new UserBean();
        friend.setUsername("frank01");
        assertTrue(QRCodeUtil.generateUserQrCode(friend, false));

        // The code generated for frank01 is scanned through the value getSessionToken returns, and
        // the add-friend screen receives "frank01" as accountId.
        CaptureActivity scanner = scan(friend.getSessionToken());

        Intent next = shadowOf(scanner).getNextStartedActivity();
        assertEquals(AddFriendActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("frank01", next.getStringExtra("accountId"));
    }

    @Test
    public void aWebAddressOpensThePageAndOtherTextIsRefused() throws Exception {
        // The web-address picture decodes to a URL, which is handed to WebViewActivity as webUrl.
        Intent page = shadowOf(scan("start/codes/web.png")).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.example.com/", page.getStringExtra("webUrl"));

        CaptureActivity other = scan("start/codes/note.png");
        // Plain text starts nothing and shows the scanner error toast, yet the scanner still
        // finishes, since scan waited for that.
        assertNull(shadowOf(other).getNextStartedActivity());
        assertEquals(app.getString(R.string.scanner_result_error), ShadowToast.getTextOfLatestToast());
    }
}
