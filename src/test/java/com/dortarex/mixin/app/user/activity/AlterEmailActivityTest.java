/*
 * Drives AlterEmailActivity the way a user reaches it: log in through registeredAndLoggedIn, open
 * MyInfoActivity, tap its e-mail row and build the screen from the intent that row started. Both
 * tests share the MixinServer from the StandIn rule, so assertions read the bound address straight
 * from the server's account store, while waitUntil pumps the main looper until background replies
 * are posted back. One test binds an address, first with a wrong code and then with the code the
 * server recorded. The other writes an address into the server, syncs it into the app, and unbinds
 * it through the confirm dialog.
 */
package com.dortarex.mixin.app.user.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.server.MixinServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.support.v7.app.AlertDialog;

import static com.dortarex.mixin.app.user.activity.MyInfoActivityTest.registeredAndLoggedIn;
import static com.dortarex.mixin.app.user.activity.MyInfoActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Binding and unbinding the e-mail address: AlterEmailActivity opened from MyInfoActivity
 * (sendEmailCaptcha, bindEmail with the mailed code, unbindEmail).
 */
@RunWith(RobolectricTestRunner.class)
public class AlterEmailActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    private MixinServer server;
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        server = standIn.server;
        // Every test starts logged in as dave01 with no address bound; the helper returns only
        // after the setting info has been synced locally.
        app = registeredAndLoggedIn(server, "dave01", "secret123");
    }

    /**
     * Builds the screen from the exact intent MyInfoActivity passed to startActivityForResult, so
     * any extras MyInfoActivity adds reach AlterEmailActivity as they would in the app.
     */
    private AlterEmailActivity openFromMyInfo() throws Exception {
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        // A filled nickname shows that MyInfoActivity has loaded the user, so its e-mail row is
        // tapped only after that.
        waitUntil(() -> ((TextView) info.findViewById(R.id.tv_nick_name)).getText().length() > 0);
        info.findViewById(R.id.rl_email).performClick();
        Intent intent = shadowOf(info).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AlterEmailActivity.class, intent).setup().get();
    }

    @Test
    public void wrongCodeIsRefusedAndTheMailedCodeBindsTheAddress() throws Exception {
        AlterEmailActivity screen = openFromMyInfo();
        EditText email = screen.findViewById(R.id.et_email);
        EditText captcha = screen.findViewById(R.id.et_captcha);
        // nothing bound yet: the field is empty (not some other stored text)
        assertEquals("", email.getText().toString());

        email.setText("dave01@example.com");
        screen.findViewById(R.id.btn_send_captcha).performClick();
        // The server keeps the last code per address; seeing one means the send request has been
        // handled.
        waitUntil(() -> server.lastCaptcha("dave01@example.com") != null);
        // A code the server is expected to refuse, leaving the address unbound.
        captcha.setText("000000");
        screen.findViewById(R.id.btn_toolbar).performClick();
        // getTextOfLatestToast is null until any toast shows, hence the null check before looking
        // for the word wrong.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("wrong"));
        assertEquals("", server.store().byName("dave01").email);

        // Now the code the server actually recorded for this address, submitted with the same
        // toolbar button.
        captcha.setText(server.lastCaptcha("dave01@example.com"));
        screen.findViewById(R.id.btn_toolbar).performClick();
        waitUntil(() -> !server.store().byName("dave01").email.isEmpty());
        // After binding, the toolbar button shows the unbind label; waiting on it lets the UI
        // catch up with the server change.
        waitUntil(() -> app.getString(R.string.alter_email_unbind_email).equals(
                ((TextView) screen.findViewById(R.id.btn_toolbar)).getText().toString()));
        assertEquals("dave01@example.com", server.store().byName("dave01").email);
        // Once bound, the address field can no longer be edited.
        assertFalse(email.isFocusable());

        // opened again, the screen still knows the address is bound
        AlterEmailActivity again = openFromMyInfo();
        assertEquals(app.getString(R.string.alter_email_unbind_email),
                ((TextView) again.findViewById(R.id.btn_toolbar)).getText().toString());
    }

    @Test
    public void boundAddressShowsAndUnbindClearsIt() throws Exception {
        // Writes the address straight into the server account, skipping the code flow, then syncs
        // so the app learns of it.
        server.store().byName("dave01").email = "dave01@example.com";
        com.dortarex.mixin.app.user.PersonalService.getInstance(app).syncSettingInfo();
        // Waits until the synced value is in UserDataDB, so it is available to the screen built
        // next.
        waitUntil(() -> "dave01@example.com".equals(new com.dortarex.mixin.dbhelper.UserDataDB(app)
                .getIntegralInfo(app.getUserId()).getLevelName()));

        AlterEmailActivity screen = openFromMyInfo();
        EditText email = screen.findViewById(R.id.et_email);
        assertEquals("dave01@example.com", email.getText().toString());

        screen.findViewById(R.id.btn_toolbar).performClick();
        // The condition holds at once, so the loop body never runs and only the final idle()
        // executes, letting the confirm dialog appear.
        waitUntil(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the server record and the field must clear; the field changes only when the reply
        // is posted back to the main looper.
        waitUntil(() -> server.store().byName("dave01").email.isEmpty() && email.getText().length() == 0);
        assertEquals("", server.store().byName("dave01").email);
        assertEquals("", email.getText().toString());
    }
}
