/*
 * Exercises ForgetPwdActivity's two ways of resetting a password against the MixinServer from the
 * StandIn rule. Accounts are made through UserModelImpl.register with the hash of oldpass1. The
 * ServerStore.Account that comes back is the live server record, so a test can set its mobile or
 * friends directly and later read its pwd. submit fills both password fields, clears earlier
 * toasts and waits for the next toast, which every outcome shows. A reset counts as accepted when
 * the screen finishes and the stored hash equals md5Hex of the new password; after a refusal the
 * oldpass1 hash is still there.
 */
package com.dortarex.mixin.app.user.activity;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.server.MixinServer;
import com.dortarex.mixin.server.ServerStore;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import static com.dortarex.mixin.app.user.activity.Register1ActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A new password by a code sent to the bound mobile, or by picking out the account's contacts. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPwdActivityTest {

    @Rule
    public StandIn standIn = new StandIn();
    private MixinServer server;
    private ForgetPwdActivity screen;

    @Before
    public void setUp() throws Exception {
        // Points the instance returned by Urls.getInstance() at this test's application context,
        // since that instance can still hold one from an earlier test.
        StandIn.setField(Urls.class, Urls.getInstance(), "appContext", AppContext.getInstance());
        server = standIn.server;
        // Built once per test here, so each test works on a fresh screen.
        screen = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
    }

    /** An account registered through the app's model (no code needed without mobile or e-mail). */
    private ServerStore.Account register(String name) {
        // toBlocking().first() waits for the server's reply, so byName on the next line finds the
        // new account.
        new UserModelImpl().register(AppContext.getInstance(), name, EncDecUtil.md5Hex("oldpass1"), "", name,
                null, null, null, "").toBlocking().first();
        return server.store().byName(name);
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Both password fields get the same text, so only the code or the chosen contacts decide the
     * outcome.
     */
    private void submit(String password) throws InterruptedException {
        type(R.id.et_forget_password, password);
        type(R.id.et_forget_password_confirm, password);
        // Clearing the toast first makes the wait below end on this submit's toast, not on one
        // left from an earlier step.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_forget_submit).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void theCodeSentToTheBoundMobileResetsThePasswordAndAWrongOneDoesNot() throws Exception {
        ServerStore.Account account = register("frank_01");
        // The mobile is bound by editing the server record; the form then names the account and
        // that same number.
        account.mobile = "13900000003";
        type(R.id.et_forget_account, "frank_01");
        type(R.id.et_forget_target, "13900000003");
        screen.findViewById(R.id.btn_forget_send_captcha).performClick();
        waitUntil(() -> server.lastCaptcha("13900000003") != null);
        String code = server.lastCaptcha("13900000003");

        // Picks a code that cannot match: 111111 if the server happened to send 000000, otherwise
        // 000000.
        type(R.id.et_forget_captcha, "000000".equals(code) ? "111111" : "000000");
        submit("newpass2");
        assertEquals("The verification code is wrong or has expired", ShadowToast.getTextOfLatestToast());
        // The refused attempt must leave the stored hash at oldpass1.
        assertEquals(EncDecUtil.md5Hex("oldpass1"), account.pwd);

        // The same screen accepts a second try, now with the real code.
        type(R.id.et_forget_captcha, code);
        submit("newpass2");
        assertTrue(screen.isFinishing());
        assertEquals(EncDecUtil.md5Hex("newpass2"), account.pwd);
    }

    @Test
    public void pickingOutTheContactsResetsThePassword() throws Exception {
        ServerStore.Account account = register("gina_001");
        // hank_001 becomes gina_001's only friend; ivan_001 is registered only as an unrelated
        // user.
        long friend = register("hank_001").userID;
        register("ivan_001");
        account.friends.add(friend);
        // Switches the form to picking contacts before the list is loaded.
        screen.findViewById(R.id.rb_forget_guess).performClick();
        type(R.id.et_forget_account, "gina_001");
        screen.findViewById(R.id.btn_forget_load_guess).performClick();
        ViewGroup list = screen.findViewById(R.id.ll_forget_guess_list);
        waitUntil(() -> list.getChildCount() > 0);
        // the server offers the contact and the other user, the user ticks the contact
        assertEquals(2, list.getChildCount());
        // Ticks hank_001 and explicitly unticks every other box; contentEquals compares the
        // CheckBox's CharSequence text without converting it.
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = (CheckBox) list.getChildAt(i);
            box.setChecked("hank_001".contentEquals(box.getText()));
        }
        submit("newpass3");
        assertTrue(screen.isFinishing());
        assertEquals(EncDecUtil.md5Hex("newpass3"), account.pwd);
    }

    @Test
    public void aWrongPickIsRefused() throws Exception {
        ServerStore.Account account = register("jack_001");
        // kate_001 is the right pick, but the test ticks nothing.
        account.friends.add(register("kate_001").userID);
        screen.findViewById(R.id.rb_forget_guess).performClick();
        type(R.id.et_forget_account, "jack_001");
        screen.findViewById(R.id.btn_forget_load_guess).performClick();
        ViewGroup list = screen.findViewById(R.id.ll_forget_guess_list);
        waitUntil(() -> list.getChildCount() > 0);
        // nothing ticked
        submit("newpass4");
        assertEquals("The contacts chosen are not right", ShadowToast.getTextOfLatestToast());
        // A refused pick keeps the screen open for another try.
        assertFalse(screen.isFinishing());
        assertEquals(EncDecUtil.md5Hex("oldpass1"), account.pwd);
    }
}
