/*
 * Feeds raw JSON replies to Result.fromJsonMap and checks which activity the application started
 * after the main looper runs. A code outside the three session codes must start nothing. Each
 * session code must open DialogActivity with its type in the "type" extra. The user is logged in
 * again before the 1006 reply, so each session code is seen from a logged-in state.
 */
package com.dortarex.mixin.base.bean;

import android.content.Intent;
import android.os.Looper;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.main.DialogActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A reply carrying errCode 1003 (logged out), 1006 (expired) or 1009 (forced update) opens
 * DialogActivity of type 1, 3 or 2 through RemoteloginReceiver, whatever the caller does with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    private AppContext app;

    @Before
    public void loggedIn() {
        // Under Robolectric the test application is the app's own AppContext, so the cast holds.
        app = (AppContext) RuntimeEnvironment.getApplication();
        logIn();
    }

    private void logIn() {
        app.setUserId(1001);
        SPConfig.setLoginState(app, EnumType.IsExit.LOGIN.code);
    }

    @Test
    public void eachSessionCodeOpensItsDialogAndOtherCodesNone() {
        Result.fromJsonMap(app, "{\"errCode\":\"1001\",\"errMessage\":\"Missing field\",\"data\":[]}");
        // 1001 is not a session code: the reply is parsed and nothing is started.
        assertNull(nextStarted());

        Result.fromJsonMap(app, "{\"errCode\":\"1003\",\"errMessage\":\"Not logged in\",\"data\":[]}");
        assertEquals(1, dialogType(nextStarted()));

        logIn();
        Result.fromJsonMap(app, "{\"errCode\":\"1006\",\"errMessage\":\"Expired on 2024-01-01\",\"data\":[]}");
        Intent expired = nextStarted();
        assertEquals(3, dialogType(expired));
        // errMessage reaches the dialog unchanged as the "content" extra.
        assertEquals("Expired on 2024-01-01", expired.getStringExtra("content"));

        // An empty errMessage still opens the forced-update dialog; only the code decides.
        Result.fromJsonMap(app, "{\"errCode\":\"1009\",\"errMessage\":\"\",\"data\":[]}");
        assertEquals(2, dialogType(nextStarted()));
    }

    private Intent nextStarted() {
        // The dialog is started from a receiver, so the main looper must run before the start is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static int dialogType(Intent dialog) {
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The default 0 matches none of the expected types 1, 2 and 3, so a missing extra fails
        // the assertion.
        return dialog.getIntExtra("type", 0);
    }
}
