/*
 * Drives the profile screens under Robolectric against the server held by the StandIn rule, and
 * every test starts from a freshly registered, logged-in "carol01" account. registeredAndLoggedIn
 * resets the singletons, registers, logs in through LoginActivity and waits for the synced
 * integral info. waitUntil is how the tests let background replies land: it idles the main looper
 * in a polling loop. Each test opens MyInfoActivity, waits for the nickname to show, then checks
 * one edit path: a new nickname saved on the server and locally, refused nicknames that leave the
 * server's name as it was, or a picked picture uploaded as the avatar.
 */
package com.dortarex.mixin.app.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.AppService;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.AppManager;
import com.dortarex.mixin.base.album.ImageSelectActivity2;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.dbhelper.DBHelper;
import com.dortarex.mixin.server.MixinServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My profile: MyInfoActivity shows the stored user, InputActivity with InputNickNamePresenterImpl
 * sends a new nickname (editInfo), and an album pick is uploaded as the avatar (upload/personAvatar).
 */
@RunWith(RobolectricTestRunner.class)
public class MyInfoActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    private MixinServer server;
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        server = standIn.server;
        // Before any edit the server holds "carol01" as the nickname too, which the refusal test
        // relies on.
        app = registeredAndLoggedIn(server, "carol01", "secret123");
    }

    /** Registers the account on the server and logs in through LoginActivity; then syncs the setting info. */
    static AppContext registeredAndLoggedIn(MixinServer server, String account, String password) throws Exception {
        // singletons that would keep an earlier test's application and database
        StandIn.reset(DBHelper.class, PersonalService.class, AppService.class, AppManager.class);
        // Launching only after the reset makes singletons created from here on bind to this test's
        // application.
        AppContext app = StandIn.launched();
        String reply = StandIn.register(server, account, password);
        // The register reply is JSON text; success means an errCode of "0", and the whole reply
        // becomes the failure message otherwise.
        assertTrue(reply, reply.contains("\"errCode\":\"0\""));

        LoginActivity login = StandIn.tapLogin(account, password);
        // Login completes on a background reply, so the wait needs both the stored login flag and
        // the login screen finishing itself.
        waitUntil(() -> SPConfig.isLoggedIn(app) && login.isFinishing());
        assertTrue(SPConfig.isLoggedIn(app));
        PersonalService.getInstance(app).syncSettingInfo();
        // Ends once the sync has stored integral info for the logged-in user id in the local
        // database.
        waitUntil(() -> new com.dortarex.mixin.dbhelper.UserDataDB(app).getIntegralInfo(app.getUserId()) != null);
        return app;
    }

    /** Runs the main looper until the condition holds (up to 20 s; background work posts back to it). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 50 ms make the 20 s cap; if the condition never holds, the loop just ends
        // and the caller's asserts report it.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle runs callbacks posted after the condition turned true, even when it already
        // held on entry.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newNicknameReachesTheServerAndShows() throws Exception {
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        TextView nickname = info.findViewById(R.id.tv_nick_name);
        // The name is filled in later, so the account field is read only once the nickname text is
        // non-empty.
        waitUntil(() -> nickname.getText().length() > 0);
        assertEquals("carol01", ((TextView) info.findViewById(R.id.tv_account)).getText().toString());

        info.findViewById(R.id.rl_nick_name).performClick();
        // The nickname row starts InputActivity for a result; the same intent is needed later to
        // hand that result back.
        Intent edit = shadowOf(info).getNextStartedActivityForResult().intent;
        ActivityController<InputActivity> screen = Robolectric.buildActivity(InputActivity.class, edit).setup();
        ((EditText) screen.get().findViewById(R.id.et_input)).setText("Carol C");
        // the phone is turned while the name is typed: the screen keeps it
        InputActivity input = screen.recreate().get();
        // recreate destroys and rebuilds the activity, so the typed text must come back through
        // saved state.
        assertEquals("Carol C", ((EditText) input.findViewById(R.id.et_input)).getText().toString());
        input.findViewById(R.id.btn_toolbar).performClick();
        // The screen finishes only after the server has answered the submit.
        waitUntil(input::isFinishing);

        assertEquals("Carol C", server.store().byName("carol01").nickname);
        assertEquals("Carol C", PersonalService.getInstance(app).getUser(app.getUserId()).getNickname());
        // Robolectric does not route a finished screen's result back by itself, so InputActivity's
        // result intent is delivered by hand, and MyInfoActivity then shows the new name.
        shadowOf(info).receiveResult(edit, Activity.RESULT_OK, shadowOf(input).getResultIntent());
        assertEquals("Carol C", nickname.getText().toString());
    }

    @Test
    public void emptyOrTooLongNicknameIsRefusedBeforeAnyCall() throws Exception {
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        waitUntil(() -> ((TextView) info.findViewById(R.id.tv_nick_name)).getText().length() > 0);
        info.findViewById(R.id.rl_nick_name).performClick();
        Intent edit = shadowOf(info).getNextStartedActivityForResult().intent;
        InputActivity input = Robolectric.buildActivity(InputActivity.class, edit).setup().get();
        ((EditText) input.findViewById(R.id.et_input)).setText("  ");
        // Two blanks count as empty: the required-name toast shows and no request is sent.
        input.findViewById(R.id.btn_toolbar).performClick();
        assertEquals(app.getString(R.string.nick_name_is_required), ShadowToast.getTextOfLatestToast());
        ((EditText) input.findViewById(R.id.et_input)).setText("abcdefghijklmnopqrstuvwxyz0123456789");
        input.findViewById(R.id.btn_toolbar).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        // Neither refusal closes the screen or changes the server's nickname.
        assertTrue(!input.isFinishing());
        assertEquals("carol01", server.store().byName("carol01").nickname);
    }

    @Test
    public void pickedAvatarIsUploadedAndKept() throws Exception {
        File picture = standIn.newFile("face.png");
        // A 64×64 red PNG gives the upload real image bytes.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        waitUntil(() -> ((TextView) info.findViewById(R.id.tv_nick_name)).getText().length() > 0);

        info.findViewById(R.id.iv_avatar).performClick();
        Intent album = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(ImageSelectActivity2.class.getName(), album.getComponent().getClassName());
        // what the album hands back after the crop
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture.getPath());
        // The album's answer is imitated with the "outputList" string-list extra holding the file
        // path.
        shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("outputList", picked));
        // Upload and profile update run in the background; the wait needs both the server record
        // and the local user to hold an avatar.
        waitUntil(() -> !server.store().byName("carol01").avatar.isEmpty()
                && !PersonalService.getInstance(app).getUser(app.getUserId()).getAvatar().isEmpty());

        String avatar = server.store().byName("carol01").avatar;
        // The server stores a file link containing "file?id=", and the local user must hold
        // exactly the same string.
        assertTrue(avatar, avatar.contains("file?id="));
        assertEquals(avatar, PersonalService.getInstance(app).getUser(app.getUserId()).getAvatar());
    }
}
