/*
 * Checks the settings screens against the server from StandIn. Every test first registers and logs
 * in an account through the real login screen. Background calls are awaited with waitFor, which
 * other test classes also use. The tests cover feedback, the about screen's version, logout, and
 * how forced updates and expired authorization open DialogActivity.
 */
package com.dortarex.mixin.app.setting.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.main.DialogActivity;
import com.dortarex.mixin.app.user.activity.LoginActivity;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.config.SPConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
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
 * Settings against the server stand-in after a real login: feedback reaches the server,
 * about shows the app's version, logout ends the session on the server and opens the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    private AppContext app;

    @Before
    public void logIn() throws Exception {
        app = StandIn.launched();
        StandIn.register(standIn.server, "carol01", "secret123");
        LoginActivity login = StandIn.tapLogin("carol01", "secret123");
        waitFor(login::isFinishing);
        assertTrue(SPConfig.isLoggedIn(app));
    }

    /** Runs the main looper until the condition holds, up to 20 s (the calls to the stand-in run in the background). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass advances the looper clock 50 ms so delayed posts run, then sleeps 50 ms for
        // background threads. A timeout ends the loop without failing, so the caller's assertions
        // report it. The final idle runs anything posted just as the condition became true.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedbackReachesTheServerAndEmptyFeedbackIsNotSent() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        File received = new File(standIn.getRoot(), "feedback.txt");
        // Sending with an empty field must only show the input-empty toast and write nothing on
        // the server.
        feedback.findViewById(R.id.btn_toolbar).performClick();
        assertEquals(app.getString(R.string.input_null_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(received.exists());

        ((EditText) feedback.findViewById(R.id.et_feedback_content)).setText("Works well");
        feedback.findViewById(R.id.btn_toolbar).performClick();
        waitFor(feedback::isFinishing);
        assertEquals(app.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        // The server writes one line per feedback: the user name, a tab, the content and a
        // newline.
        assertEquals("carol01\tWorks well\n", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aboutShowsTheInstalledVersion() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // The version is formatted into the about string; the test expects "1.0".
        assertEquals(app.getString(R.string.about_us_version, "1.0"),
                ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndOpensLogin() throws Exception {
        // The session id is kept before logout so it can be sent again afterwards.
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

    /**
     * A call of an app older than a forced build the server offers is answered 1009, one of an
     * account whose authorization the server ended 1006, and each opens its dialog (BaseBean.checkResult,
     * RemoteloginReceiver); a build offered without force leaves the calls answered.
     */
    @Test
    public void forcedUpdateAndEndedAuthorizationOpenTheirDialogs() throws Exception {
        File build = standIn.newFile("build.apk");
        Files.write(build.toPath(), new byte[1024]);
        shadowOf(app).clearNextStartedActivities();
        // Offering a build with a file path and no force word leaves calls answered normally with
        // "0".
        standIn.server.console("update 2 " + build);
        assertEquals("0", new UserModelImpl().getSettingInfo().toBlocking().single().getErrorCode());

        standIn.server.console("update 2 forced");
        assertEquals("1009", new UserModelImpl().getSettingInfo().toBlocking().single().getErrorCode());
        assertDialog(2, app.getString(R.string.system_forced_update_content));

        // The build is offered again without the forced word, so the following 1006 comes from the
        // expiry rather than the update.
        standIn.server.console("update 2");
        standIn.server.console("expire carol01");
        assertEquals("1006", new UserModelImpl().getSettingInfo().toBlocking().single().getErrorCode());
        assertDialog(3, "The authorization of this account has expired");
        assertFalse(SPConfig.isLoggedIn(app));
    }

    /**
     * Idles so the dialog start is recorded, then checks that the next started activity is
     * DialogActivity with the expected type and content extras.
     */
    private void assertDialog(int type, String content) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(type, dialog.getIntExtra("type", 0));
        assertEquals(content, dialog.getStringExtra("content"));
    }
}
