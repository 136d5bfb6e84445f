package com.dortarex.mixin.app.setting.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.activity.LoginActivity;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.base.AppStatusManager;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.server.MixinServer;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11, settings against the server stand-in after a real login: feedback reaches the server,
 * about shows the app's version, logout ends the session on the server and opens the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MixinServer server;
    private AppContext app;

    @Before
    public void logIn() throws Exception {
        app = AppContext.getInstance();
        AppStatusManager.getInstance().setStatus(2);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        server = MixinServer.start(tmp.getRoot(), "127.0.0.1", 0, 0);
        SPConfig.saveServerConfig(app, SPConfig.oneWayHostKey, server.oneWayUrl());
        SPConfig.saveServerConfig(app, SPConfig.twoWayHostKey, server.twoWayUrl());
        OkGoUtils.initHttpClient(app);
        HttpParams params = new HttpParams();
        params.put("username", "carol01");
        params.put("pwd", EncDecUtil.md5Hex("secret123"));
        OkGoUtils.postRequestSync(server.oneWayUrl() + "v1/user/register", params, false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        ((EditText) login.findViewById(R.id.et_login_account)).setText("carol01");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret123");
        login.findViewById(R.id.bt_user_login_confim).performClick();
        waitFor(login::isFinishing);
        assertTrue(SPConfig.isLoggedIn(app));
    }

    /** Runs the main looper until the condition holds, up to 20 s (the calls to the stand-in run in the background). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void feedbackReachesTheServerAndEmptyFeedbackIsNotSent() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        File received = new File(tmp.getRoot(), "feedback.txt");
        feedback.findViewById(R.id.btn_toolbar).performClick();
        assertEquals(app.getString(R.string.input_null_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(received.exists());

        ((EditText) feedback.findViewById(R.id.et_feedback_content)).setText("Works well");
        feedback.findViewById(R.id.btn_toolbar).performClick();
        waitFor(feedback::isFinishing);
        assertEquals(app.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("carol01\tWorks well\n", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aboutShowsTheInstalledVersion() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals(app.getString(R.string.about_us_version, "1.0"),
                ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndOpensLogin() throws Exception {
        String session = SPConfig.getMixinSessionId(app);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        settings.findViewById(R.id.rl_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(settings::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SPConfig.isLoggedIn(app));
        assertEquals("", SPConfig.getMixinSessionId(app));
        // the old session is no longer accepted by the server
        SPConfig.setMixinSessionId(app, session);
        assertEquals("1003", new UserModelImpl().getSettingInfo().toBlocking().single().getErrorCode());
    }
}
