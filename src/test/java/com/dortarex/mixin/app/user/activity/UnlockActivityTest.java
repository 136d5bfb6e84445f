/*
 * Checks the app lock with real activities under Robolectric, starting each test from a logged-in
 * user whose password is stored as an MD5 hash. The public static helpers are meant for other
 * tests as well. loggedIn resets the singletons and lifecycle counters and saves the user. lockNow
 * picks a lock time through the settings dialog. backgroundAndBack pauses and resumes a screen and
 * reports what the app started in between. waitUntil pumps the main looper until the view state
 * catches up. A lock screen appears only after lockNow has run, so the order of these calls
 * matters.
 */
package com.dortarex.mixin.app.user.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.AppService;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.setting.activity.AboutUsActivity;
import com.dortarex.mixin.app.setting.activity.SettingActivity;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.AbstractActivityLifecycleCallback;
import com.dortarex.mixin.base.AppManager;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.dbhelper.DBHelper;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnlockActivityTest {

    /**
     * The same id goes on the saved UserBean and on AppContext, so the unlock screen's user lookup
     * finds the stored row, including the nickname "Alice".
     */
    static final long USER_ID = 10001;

    /** The logged-in state as LoginPresenterImpl.saveLoginData leaves it (the lock time stays "never"). */
    public static AppContext loggedIn(String password) throws Exception {
        // Process-wide singletons keep the app and database of the previous test (each test has a new data dir).
        StandIn.reset(DBHelper.class, PersonalService.class, AppService.class, AppManager.class);
        AppContext app = AppContext.getInstance();
        UserBean user = new UserBean();
        user.setUserId(USER_ID);
        user.setUsername("alice");
        user.setNickname("Alice");
        // Only the MD5 hex of the password is stored; later the test types the plain text and
        // expects "secret1" to be accepted and "wrong" to be refused.
        user.setPassword(EncDecUtil.md5Hex(password));
        PersonalService.getInstance(app).saveUser(user);
        app.setUserId(USER_ID);
        app.setAccount("alice");
        SPConfig.setLoginPasswordType(app, EnumType.PasswordType.BASE_PASSWORD.code);
        SPConfig.setLoginState(app, EnumType.IsExit.LOGIN.code);
        // Called after the password type and login state are written, so it runs against the
        // logged-in preferences.
        app.syncLockState();
        // The lifecycle counters are static and outlive the activities earlier tests left open.
        for (String name : new String[]{"resumeCount", "pauseCount", "startCount", "stopCount"}) {
            // The target is null because these are static fields; all four counters restart at
            // zero, so one pause and stop of the test's own screen is counted from a clean start.
            StandIn.setField(AbstractActivityLifecycleCallback.class, null, name, 0);
        }
        return app;
    }

    /** Picks "Now" in the settings' lock time list. */
    public static void lockNow() {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        settings.get().findViewById(R.id.rl_lock_time).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The settings screen is closed fully so it is no longer open when the test brings its own
        // screen back from the background.
        settings.pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 200 rounds of about 10 ms each, roughly two seconds, without failing; the
        // caller's assertion then reports the timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs anything posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends an opened activity to the background and back; returns what the app started then. */
    public static Intent backgroundAndBack(ActivityController<?> controller, AppContext app) {
        // Clearing first means the result is only what the round trip started, or null when
        // nothing was started.
        shadowOf(app).clearNextStartedActivities();
        // Pause and stop, then restart and resume: the same order the platform uses when the user
        // leaves the app and comes back.
        controller.pause().stop();
        controller.restart().resume();
        return shadowOf(app).getNextStartedActivity();
    }

    private AppContext app;

    @Before
    public void setUp() throws Exception {
        app = loggedIn("secret1");
    }

    @Test
    public void backFromBackgroundLocksAndOnlyTheRightPasswordUnlocks() throws Exception {
        lockNow();
        ActivityController<AboutUsActivity> screen = Robolectric.buildActivity(AboutUsActivity.class).setup();
        Intent lock = backgroundAndBack(screen, app);
        // The lock screen is the one activity the app started on return.
        assertEquals(UnlockActivity.class.getName(), lock.getComponent().getClassName());

        // Built from the exact intent the app sent, so any extras it carries reach the lock
        // screen.
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class, lock).setup().get();
        TextView nickname = unlock.findViewById(R.id.tv_nick_name);
        // The nickname is filled in after background work posts back, so it is empty right after
        // setup.
        waitUntil(() -> nickname.getText().length() > 0);
        assertEquals("Alice", nickname.getText().toString());

        EditText pwd = unlock.findViewById(R.id.et_pwd);
        pwd.setText("wrong");
        unlock.findViewById(R.id.btn_unlock).performClick();
        assertEquals(app.getString(R.string.unlock_label_password_err), ShadowToast.getTextOfLatestToast());
        // A wrong password shows the error toast and leaves the lock screen open.
        assertFalse(unlock.isFinishing());

        pwd.setText("secret1");
        unlock.findViewById(R.id.btn_unlock).performClick();
        assertTrue(unlock.isFinishing());
        assertFalse(app.isDisguisePassword());
    }

    @Test
    public void noLockByDefault() throws Exception {
        ActivityController<AboutUsActivity> screen = Robolectric.buildActivity(AboutUsActivity.class).setup();
        // Without lockNow the lock time stays "never", so coming back starts nothing.
        assertNull(backgroundAndBack(screen, app));
    }

    @Test
    public void fingerprintWithoutHardwareLeavesThePasswordEntry() throws Exception {
        SPConfig.setFingerprintEnabled(app, true);
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        // the fingerprint check runs 100 ms after resume
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Robolectric has no fingerprint hardware, so the screen stays open and the password field
        // is still shown.
        assertFalse(unlock.isFinishing());
        assertTrue(unlock.findViewById(R.id.et_pwd).isShown());
    }

    @Test
    public void switchAccountLogsOutToTheLoginScreen() throws Exception {
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        // Cleared after setup so that only the activities started by the click are drained below.
        shadowOf(app).clearNextStartedActivities();
        unlock.findViewById(R.id.btn_switch_account).performClick();
        assertFalse(SPConfig.isLoggedIn(app));
        assertTrue(unlock.isFinishing());
        Intent next;
        String login = null;
        // Drains every started intent and keeps the class name of the last one that has a
        // component; the login screen must be that last one.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) login = next.getComponent().getClassName();
        }
        assertEquals(LoginActivity.class.getName(), login);
    }
}
