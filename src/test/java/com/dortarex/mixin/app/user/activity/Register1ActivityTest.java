/*
 * Tests Register1Activity's registration paths against the MixinServer of the StandIn rule. Under
 * the zh-rCN qualifier the form asks the server for a mobile code and shows the captcha page, and
 * registration completes only with the code the server recorded. Without that qualifier the
 * account is registered as soon as the form passes its own checks. After success the screen
 * finishes and the account is read back from the server store; the first test also follows the
 * LoginActivity intent that was started through to MainActivity. This class's own waitUntil polls
 * every 10 ms, and ForgetPwdActivityTest imports it.
 */
package com.dortarex.mixin.app.user.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.AppService;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.album.ImageSelectActivity2;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.dbhelper.DBHelper;
import com.dortarex.mixin.server.MixinServer;
import com.dortarex.mixin.server.ServerStore;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering against the server stand-in (mobile code in China, none elsewhere), then logging in. */
@RunWith(RobolectricTestRunner.class)
public class Register1ActivityTest {

    @Rule
    public StandIn standIn = new StandIn();
    private MixinServer server;
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        // Process-wide singletons keep the app of the previous test.
        StandIn.reset(DBHelper.class, PersonalService.class, AppService.class);
        // getInstance() is used rather than StandIn.launched(); the Urls instance is then pointed
        // at this context.
        app = AppContext.getInstance();
        StandIn.setField(Urls.class, Urls.getInstance(), "appContext", app);
        server = standIn.server;
    }

    /**
     * At most 1500 rounds of 10 ms, about 15 s, ending with one more idle whether or not the
     * condition held.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills the form and asks for the code; the captcha page shows once the server sent it. */
    private Register1Activity requestCode(String account, String mobile, String password) throws Exception {
        Register1Activity screen = Robolectric.buildActivity(Register1Activity.class).setup().get();
        type(screen, R.id.et_register_account, account);
        type(screen, R.id.et_register_tel, mobile);
        type(screen, R.id.et_register_password, password);
        screen.findViewById(R.id.btn_register_submit).performClick();
        // The captcha page is a view inside the same activity, not a new screen.
        View captchaPage = screen.findViewById(R.id.content_register2);
        waitUntil(captchaPage::isShown);
        // The message is the latest toast, so a server refusal shows up in the failed assertion.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), captchaPage.isShown());
        return screen;
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void registersWithTheMobileCodeAndAvatarThenLogsIn() throws Exception {
        // The camera permission is granted before the photo is tapped, and the tap must then open
        // ImageSelectActivity2.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Register1Activity screen = requestCode("carol_01", "13800000001", "secret123");

        // the avatar picked from the album
        screen.findViewById(R.id.iv_register_photo).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ImageSelectActivity2.class.getName(), picker.getComponent().getClassName());
        File photo = standIn.newFile("me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("outputList", picked));

        // Submits the exact code the server recorded for the number.
        type(screen, R.id.et_captcha_code, server.lastCaptcha("13800000001"));
        screen.findViewById(R.id.btn_captcha_submit).performClick();
        waitUntil(screen::isFinishing);
        ServerStore.Account account = server.store().byName("carol_01");
        assertEquals(EncDecUtil.md5Hex("secret123"), account.pwd);
        assertEquals("13800000001", account.mobile);
        // The avatar can arrive after the screen finishes, so it gets its own wait.
        waitUntil(() -> !account.avatar.isEmpty());
        assertFalse(account.avatar.isEmpty());

        // the login screen opens with the new account filled in, and the account logs in
        Intent loginIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // The login screen opens with the new account name already filled in.
        assertEquals("carol_01", ((EditText) login.findViewById(R.id.et_login_account)).getText().toString());
        type(login, R.id.et_login_password, "secret123");
        login.findViewById(R.id.bt_user_login_confim).performClick();
        waitUntil(login::isFinishing);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void aWrongCodeIsRefusedAndTheRightOneRegistersThePasswordTyped() throws Exception {
        Register1Activity screen = requestCode("dave_001", "13800000002", "secret123");
        // Picks a code that cannot match: 111111 if the server sent 000000, otherwise 000000.
        type(screen, R.id.et_captcha_code, "000000".equals(server.lastCaptcha("13800000002")) ? "111111" : "000000");
        screen.findViewById(R.id.btn_captcha_submit).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The verification code is wrong or has expired", ShadowToast.getTextOfLatestToast());
        // No account exists after a refused code, so byName returns null.
        assertNull(server.store().byName("dave_001"));

        type(screen, R.id.et_captcha_code, server.lastCaptcha("13800000002"));
        screen.findViewById(R.id.btn_captcha_submit).performClick();
        waitUntil(screen::isFinishing);
        assertEquals(EncDecUtil.md5Hex("secret123"), server.store().byName("dave_001").pwd);
    }

    @Test
    public void formChecksAndATakenNameWithoutCode() throws Exception {
        // Built without the zh-rCN qualifier, so no code is asked for.
        Register1Activity screen = Robolectric.buildActivity(Register1Activity.class).setup().get();
        View submit = screen.findViewById(R.id.btn_register_submit);
        type(screen, R.id.et_register_account, "abc");
        submit.performClick();
        // abc has 3 characters, under the 6 to 16 that the error text names.
        assertEquals(app.getString(R.string.register_account_error, 6, 16), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_register_account, "erin_001");
        // The account now passes, so the 3-character password is what gets refused.
        type(screen, R.id.et_register_password, "123");
        submit.performClick();
        assertEquals(app.getString(R.string.register_password_length_error, 6, 16), ShadowToast.getTextOfLatestToast());
        // outside China no code is asked for: the account is registered at once
        type(screen, R.id.et_register_password, "secret123");
        submit.performClick();
        waitUntil(screen::isFinishing);
        assertEquals(EncDecUtil.md5Hex("secret123"), server.store().byName("erin_001").pwd);

        // leaving the account field checks the name with the server
        Register1Activity again = Robolectric.buildActivity(Register1Activity.class).setup().get();
        EditText account = again.findViewById(R.id.et_register_account);
        account.setText("erin_001");
        // Focus moves from the account field to the password field; losing focus starts the server
        // check of the name.
        account.requestFocus();
        again.findViewById(R.id.et_register_password).requestFocus();
        View error = again.findViewById(R.id.iv_register_account_error);
        // The error icon appears only after the server has answered.
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("This account name is taken", ShadowToast.getTextOfLatestToast());
    }
}
