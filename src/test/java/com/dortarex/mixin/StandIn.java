/*
 * JUnit rule built on TemporaryFolder that gives each test a fresh in-process MixinServer inside
 * its temporary folder and writes that server's addresses into the application's stored server
 * settings. It also holds the steps tests repeat: resetting singletons by reflection, registering
 * and befriending accounts, logging in through the real LoginActivity, and pumping the main looper
 * and started services until a condition holds. One static list tracks the opened screens for
 * tapLogin, open, logIn, home and closeScreens. after() closes those screens and waits for the
 * app's background pool to drain before it stops the server.
 */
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
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.utils.DecryptGroupManager;
import com.dortarex.mixin.app.message.utils.DecryptManager;
import com.dortarex.mixin.app.message.utils.SendGroupManager;
import com.dortarex.mixin.app.message.utils.SendPersonManager;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.activity.LoginActivity;
import com.dortarex.mixin.base.AbstractActivityLifecycleCallback;
import com.dortarex.mixin.base.AppManager;
import com.dortarex.mixin.base.AppStatusManager;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.dbhelper.DBHelper;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.lib.okserver.download.DownloadManager;
import com.dortarex.mixin.server.MixinServer;
import com.dortarex.mixin.server.ServerStore;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.NotificationUtil;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test set-up shared by the tests: as a rule, a temporary folder with the server stand-in running on it
 * in-process (free ports) and the current application pointed at it; and the steps the tests repeat.
 */
public class StandIn extends TemporaryFolder {

    /**
     * The current test's server, made in before() and stopped in after().
     */
    public MixinServer server;
    /** The screens tapLogin, logIn and open opened, resumed until home() or the next logIn. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        // super.before() must come first: it creates the folder that getRoot() returns and the
        // server stores its data in.
        super.before();
        // The list is static and outlives a test, so it is emptied before each one.
        opened.clear();
        // The addresses the server actually bound are read back from it below instead of being
        // fixed numbers.
        server = MixinServer.start(getRoot(), "127.0.0.1", 0, 0);
        // What Urls.saveServerHosts writes, into this test's application (the Urls singleton keeps the first one).
        Context app = RuntimeEnvironment.getApplication();
        SPConfig.saveServerConfig(app, SPConfig.oneWayHostKey, server.oneWayUrl());
        SPConfig.saveServerConfig(app, SPConfig.twoWayHostKey, server.twoWayUrl());
        // taianHostKey reuses the one-way URL, so both settings reach the same server.
        SPConfig.saveServerConfig(app, SPConfig.taianHostKey, server.oneWayUrl());
        SPConfig.saveServerConfig(app, SPConfig.pushHostKey, server.pushHost());
        SPConfig.saveServerConfig(app, SPConfig.tpnHostKey, server.tpnHost());
        SPConfig.saveServerConfig(app, SPConfig.webrtcHostKey, server.webrtcHost());
    }

    @Override
    protected void after() {
        // the app's work in the background ends against this server: the next test's server answers the
        // session it carries with "not logged in", which logs that test's user out
        closeScreens();
        // waitFor declares Exception but after() cannot throw checked exceptions, so a failure is
        // rethrown as an AssertionError.
        try {
            waitFor(StandIn::backgroundDone);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Order of teardown: screens closed, background pool drained, services shut down, server
        // stopped, and then super.after() deletes the folder the server used.
        AppContext.getInstance().shutdownServices();
        server.stop();
        super.after();
    }

    /** Sets a private field by reflection (target null for a static one). */
    public static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones;
        // setAccessible opens private fields, but a static final field still throws
        // IllegalAccessException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Drops process-wide singletons, which keep the application and database of an earlier test. */
    public static void reset(Class<?>... singletons) throws Exception {
        for (Class<?> singleton : singletons) {
            // Every class passed must have a static field named instance; a class without one
            // throws NoSuchFieldException and the remaining classes are left as they were.
            setField(singleton, null, "instance", null);
        }
    }

    /** A new database and message service for the current application, with the given user's id set. */
    public static MessageService freshMessages(long userId) throws Exception {
        // DBHelper is reset together with MessageService so the new service does not reach a
        // database held for an earlier test's application.
        reset(DBHelper.class, MessageService.class);
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        // The user id is set before getInstance, which builds the new service.
        app.setUserId(userId);
        return MessageService.getInstance(app);
    }

    /** The app as started from its launcher, with none of the state an earlier test left (database, services, sending, decrypting, downloads, screens, groups). */
    public static AppContext launchedAfresh() throws Exception {
        reset(DBHelper.class, PersonalService.class, AppService.class, AppManager.class, BusinessService.class,
                MessageService.class, SendPersonManager.class, DecryptManager.class, DownloadManager.class, GroupService.class,
                SendGroupManager.class, DecryptGroupManager.class);
        // the lifecycle counters are static and count the screens earlier tests left open
        for (String name : new String[]{"resumeCount", "pauseCount", "startCount", "stopCount"}) {
            // Field.set unboxes the Integer 0, so these counters must be int fields.
            setField(AbstractActivityLifecycleCallback.class, null, name, 0);
        }
        // and the time of the last notification, which holds the next one back for 1.5 s
        setField(NotificationUtil.class, null, "lastNotifyTime", 0L);
        // and the accounts' files, kept in the first test's files folder (PathConfig holds it) under names the next test reuses
        FilesUtil.deleteFileOrDir(PathConfig.internalRootDir);
        // Clearing only affects state; the launch itself is the same as launched().
        return launched();
    }

    /** The app as started from its launcher (else BaseActivity sends it through AppStartActivity again). */
    public static AppContext launched() {
        AppContext app = AppContext.getInstance();
        AppStatusManager.getInstance().setStatus(2);
        // Granted on the shadow application, so permission checks for these two return granted and
        // no request is started.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        return app;
    }

    /** Registers an account through the server's own register call, with the password hash the app sends. */
    public static String register(MixinServer server, String account, String password) throws Exception {
        OkGoUtils.initHttpClient(AppContext.getInstance());
        HttpParams params = new HttpParams();
        params.put("username", account);
        params.put("pwd", EncDecUtil.md5Hex(password));
        // The server's reply text is returned without being checked, so the caller decides whether
        // registration worked.
        return OkGoUtils.postRequestSync(server.oneWayUrl() + "v1/user/register", params, false);
    }

    /** Opens LoginActivity, types the account and password and taps the login button. */
    public static LoginActivity tapLogin(String account, String password) {
        // setup() runs create, start, post-create, resume and visible, so the views exist before
        // they are filled in.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
        // Tracked before the click, so closeScreens reaches this screen even if the click finishes
        // it.
        opened.add(screen);
        LoginActivity login = screen.get();
        ((EditText) login.findViewById(R.id.et_login_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        // performClick returns false when the button has no click listener, so this asserts that
        // the button is wired.
        assertTrue(login.findViewById(R.id.bt_user_login_confim).performClick());
        return login;
    }

    /** Opens a screen as a test's own step; logIn closes it with the others. */
    public static <T extends Activity> T open(ActivityController<T> screen) {
        // setup() returns the same controller, so the tracked entry and the returned activity
        // match.
        opened.add(screen.setup());
        return screen.get();
    }

    public ServerStore.Account account(String name) {
        return server.store().byName(name);
    }

    /** Registers the accounts (password secret123) and makes the first a friend of each other one, as accepted requests leave them. */
    public void friends(String first, String... others) throws Exception {
        // The first account is registered once, and each other account is registered and linked in
        // both directions.
        register(server, first, "secret123");
        for (String other : others) {
            register(server, other, "secret123");
            befriendOneWay(account(first), account(other));
            befriendOneWay(account(other), account(first));
        }
    }

    private void befriendOneWay(ServerStore.Account owner, ServerStore.Account friend) {
        ServerStore.ContactRecord record = new ServerStore.ContactRecord();
        // The contact id combines both ids: owner 7 and friend 123 give 7 * 100 + 23 = 723,
        // because only the friend's last two digits are kept, so two friends whose ids end the
        // same way share one id for the same owner.
        record.contactID = owner.userID * 100 + friend.userID % 100;
        record.userID = owner.userID;
        record.friendID = friend.userID;
        record.updateTime = System.currentTimeMillis();
        server.store().contacts().add(record);
        // The store's contact list and the account's own friend set are separate, so both are
        // updated.
        owner.friends.add(friend.userID);
    }

    /** Logs out (as Settings does), logs in and opens the main screen, which starts the long connection. */
    public MainActivity logIn(String name) throws Exception {
        AppContext app = AppContext.getInstance();
        // the last user's work in the background (a pull of messages) is done before the user logs out,
        // else it stores what it pulled under the next user
        waitFor(StandIn::backgroundDone);
        app.shutdownServices();
        // and closes every screen, which the next user's messages would reach otherwise
        closeScreens();
        LoginActivity login = tapLogin(name, "secret123");
        // waitFor returns after its round limit even when the condition never held, so the user-id
        // assertion below is what reports a failed login.
        waitFor(login::isFinishing);
        assertEquals(account(name).userID, app.getUserId());
        BusinessService.getInstance(app).syncContacts(app.getUserId(), true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(main);
        // logIn returns once the server's long connection lists the user as online, or when
        // waitFor's rounds run out.
        waitFor(() -> server.longConn.isOnline(account(name).userID));
        return main.get();
    }

    /** Closes the screens tapLogin, logIn and open opened. */
    private static void closeScreens() {
        // Each screen goes through pause, stop and destroy in the order Android tears down a
        // resumed screen.
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        opened.clear();
    }

    /** Home: the screens tapLogin and logIn opened leave the foreground. */
    public static void home() {
        // Screens are paused and stopped but not destroyed, and they are forgotten, so a later
        // closeScreens or after() no longer reaches them.
        for (ActivityController<?> screen : opened) screen.pause().stop();
        opened.clear();
    }

    /** Runs the main looper and the services the app starts (HandleMsgService) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        // Each round gives the main looper 50 ms of looper time, runs at most one service the app
        // asked for, and sleeps 50 ms of real time for background threads; after 300 rounds (about
        // 15 s) it returns without failing.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                // Robolectric only records startService calls, so each recorded service is built
                // and run here.
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                // Flags 0 and start id 1 are passed on every start.
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            }
            Thread.sleep(50);
        }
        // A last idle runs whatever the final round posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the app's background pool (ThreadPoolManager.execute) has no task running or waiting. */
    public static boolean backgroundDone() {
        try {
            // Reads ThreadPoolManager's private static pool; the field must hold a
            // ThreadPoolExecutor, or the cast throws.
            Field field = ThreadPoolManager.class.getDeclaredField("pool");
            field.setAccessible(true);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
            // Both checks must pass: a task still queued or running keeps this false.
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
