package com.dortarex.mixin;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.user.activity.LoginActivity;
import com.dortarex.mixin.base.AppStatusManager;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.dbhelper.DBHelper;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.server.MixinServer;
import com.dortarex.mixin.server.ServerStore;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test set-up shared by the tests: as a rule, a temporary folder with the server stand-in running on it
 * in-process (free ports) and the current application pointed at it; and the steps the tests repeat.
 */
public class StandIn extends TemporaryFolder {

    public MixinServer server;

    @Override
    protected void before() throws Throwable {
        super.before();
        server = MixinServer.start(getRoot(), "127.0.0.1", 0, 0);
        // What Urls.saveServerHosts writes, into this test's application (the Urls singleton keeps the first one).
        Context app = RuntimeEnvironment.getApplication();
        SPConfig.saveServerConfig(app, SPConfig.oneWayHostKey, server.oneWayUrl());
        SPConfig.saveServerConfig(app, SPConfig.twoWayHostKey, server.twoWayUrl());
        SPConfig.saveServerConfig(app, SPConfig.taianHostKey, server.oneWayUrl());
        SPConfig.saveServerConfig(app, SPConfig.pushHostKey, server.pushHost());
    }

    @Override
    protected void after() {
        server.stop();
        super.after();
    }

    /** Sets a private field by reflection (target null for a static one). */
    public static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Drops process-wide singletons, which keep the application and database of an earlier test. */
    public static void reset(Class<?>... singletons) throws Exception {
        for (Class<?> singleton : singletons) {
            setField(singleton, null, "instance", null);
        }
    }

    /** A new database and message service for the current application, with the given user's id set. */
    public static MessageService freshMessages(long userId) throws Exception {
        reset(DBHelper.class, MessageService.class);
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        app.setUserId(userId);
        return MessageService.getInstance(app);
    }

    /** The app as started from its launcher (else BaseActivity sends it through AppStartActivity again). */
    public static AppContext launched() {
        AppContext app = AppContext.getInstance();
        AppStatusManager.getInstance().setStatus(2);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        return app;
    }

    /** Registers an account through the server's own register call, with the password hash the app sends. */
    public static String register(MixinServer server, String account, String password) throws Exception {
        OkGoUtils.initHttpClient(AppContext.getInstance());
        HttpParams params = new HttpParams();
        params.put("username", account);
        params.put("pwd", EncDecUtil.md5Hex(password));
        return OkGoUtils.postRequestSync(server.oneWayUrl() + "v1/user/register", params, false);
    }

    /** Opens LoginActivity, types the account and password and taps the login button. */
    public static LoginActivity tapLogin(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        ((EditText) login.findViewById(R.id.et_login_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        assertTrue(login.findViewById(R.id.bt_user_login_confim).performClick());
        return login;
    }

    /** Makes the two accounts each other's contacts on the server, as an accepted friend request does. */
    public static void befriend(ServerStore store, ServerStore.Account one, ServerStore.Account other) {
        for (ServerStore.Account[] pair : new ServerStore.Account[][]{{one, other}, {other, one}}) {
            ServerStore.ContactRecord record = new ServerStore.ContactRecord();
            record.contactID = pair[0].userID * 100 + pair[1].userID % 100;
            record.userID = pair[0].userID;
            record.friendID = pair[1].userID;
            record.updateTime = System.currentTimeMillis();
            store.contacts().add(record);
            pair[0].friends.add(pair[1].userID);
        }
    }

    /** Logs out (as Settings does), logs in, syncs the contacts and opens the main screen, which starts the long connection. */
    public static MainActivity logIn(MixinServer server, String name) throws Exception {
        AppContext app = AppContext.getInstance();
        app.shutdownServices();
        LoginActivity login = tapLogin(name, "secret123");
        waitFor(login::isFinishing);
        long userId = server.store().byName(name).userID;
        assertEquals(userId, app.getUserId());
        BusinessService.getInstance(app).syncContacts(userId, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> server.longConn.isOnline(userId));
        return main;
    }

    /** Runs the main looper and the services the app starts (HandleMsgService) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start an activity of this type and opens it with the intent it gave. */
    public static <T extends Activity> T started(Class<T> type) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) found[0] = intent;
            }
            return found[0] != null;
        });
        if (found[0] == null) throw new AssertionError("the app started no " + type.getSimpleName());
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }
}
