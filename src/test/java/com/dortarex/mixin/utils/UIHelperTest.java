/*
 * Drives UIHelper's logout, expiration and forced-update calls under Robolectric and reads the
 * DialogActivity intent each one starts. Each test begins logged in as user 1001.
 * deliverAndTakeStarted() idles the main looper so that work queued there runs, then takes the
 * next started activity, or null if there is none.
 */
package com.dortarex.mixin.utils;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.main.DialogActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UIHelperTest {

    private AppContext app;
    private ShadowApplication shadowApp;

    @Before
    public void loggedIn() {
        app = (AppContext) RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        app.setUserId(1001);
        // Without this stored login state, the second logout below shows that nothing would be
        // started.
        SPConfig.setLoginState(app, EnumType.IsExit.LOGIN.code);
    }

    private Intent deliverAndTakeStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowApp.getNextStartedActivity();
    }

    @Test
    public void logoutEndsTheSessionAndShowsTheReloginDialogOnce() {
        UIHelper.logout(app);
        Intent dialog = deliverAndTakeStarted();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The dialog kind travels as the int extra type, and each caller must use its own: 1 here,
        // 3 for expiration and 2 for update.
        assertEquals(1, dialog.getIntExtra("type", 0));
        assertEquals(app.getString(R.string.client_account_error_please_relogin), dialog.getStringExtra("content"));
        // The dialog is started from the application, not from an activity, so the intent must
        // carry FLAG_ACTIVITY_NEW_TASK; the mask isolates that bit.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, dialog.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertFalse(SPConfig.isLoggedIn(app));

        // already logged out: a second remote-login notice does nothing
        UIHelper.logout(app);
        // Null means the second call started nothing, because the login state was already cleared.
        assertNull(deliverAndTakeStarted());
    }

    @Test
    public void expirationAndForcedUpdateShowTheirDialogs() {
        UIHelper.handleExpiration(app, "expired 2024-01-01");
        Intent expired = deliverAndTakeStarted();
        assertEquals(DialogActivity.class.getName(), expired.getComponent().getClassName());
        assertEquals(3, expired.getIntExtra("type", 0));
        assertEquals("expired 2024-01-01", expired.getStringExtra("content"));
        // Expiration also ends the login, and its message passes through unchanged as content.
        assertFalse(SPConfig.isLoggedIn(app));

        // forced update needs no login
        UIHelper.forceUpdate(app);
        Intent update = deliverAndTakeStarted();
        assertEquals(DialogActivity.class.getName(), update.getComponent().getClassName());
        assertEquals(2, update.getIntExtra("type", 0));

        // only its OK leaves the dialog: a touch outside it does not close it
        DialogActivity shown = Robolectric.buildActivity(DialogActivity.class, update).setup().get();
        // ACTION_OUTSIDE at a point beyond the window is what a touch beside a dialog-style
        // activity delivers; the activity must not finish on it.
        shown.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        assertFalse(shown.isFinishing());
    }
}
