package com.dortarex.mixin.app.user.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.server.MixinServer;
import com.dortarex.mixin.utils.CertUtil;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging in: LoginActivity with LoginPresenterImpl and UserModelImpl against the server stand-in
 * (getSCert with a CSR, getECert, login), and the offline fallback against the local password hash.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    private MixinServer server;
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        app = StandIn.launched();
        server = standIn.server;
        // An account made through the server's own register call, with the password hash the app sends.
        String reply = StandIn.register(server, "alice01", "secret123");
        // The raw reply is the failure message, so a failed registration shows the server's own
        // text.
        assertTrue(reply, reply.contains("\"errCode\":\"0\""));
    }

    @Test
    public void loginOpensMainScreenKeepsSessionAndSavesClientCertificate() throws Exception {
        LoginActivity activity = logIn("alice01", "secret123");

        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(SPConfig.isLoggedIn(app));
        long userId = server.store().byName("alice01").userID;
        // The app's user id must be the one the server's store assigned to the account.
        assertEquals(userId, app.getUserId());
        // the client P12 that getSCert's certificate went into, under the password the HTTP client opens it with
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(CertUtil.getCertDir(app, String.valueOf(userId)))) {
            p12.load(in, "123456".toCharArray());
        }
        // Only the first alias is read, so the test relies on the P12 holding a single certificate
        // entry.
        X509Certificate cert = (X509Certificate) p12.getCertificate(p12.aliases().nextElement());
        assertTrue(cert.getSubjectX500Principal().getName().contains("CN=alice01"));
        // the session kept: a later two-way call is answered as this user
        assertFalse(SPConfig.getMixinSessionId(app).isEmpty());
        // toBlocking().single() waits for the Rx call's one result before its code is compared.
        assertEquals("0", new UserModelImpl().getSettingInfo().toBlocking().single().getErrorCode());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStays() throws Exception {
        LoginActivity activity = logIn("alice01", "wrong-password");

        assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast());
        // A rejected login starts no activity and does not finish the screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertFalse(SPConfig.isLoggedIn(app));
        assertEquals("", SPConfig.getMixinSessionId(app));
    }

    @Test
    public void aServerSwitchNamingTwoHostsMovesBothBasesAndKeepsTheOthers() throws Exception {
        // Urls is made once a process and keeps the application of the test that made it
        StandIn.setField(Urls.class, Urls.getInstance(), "appContext", app);
        // The push host is read beforehand so the test can show the switch leaves it unchanged.
        String push = SPConfig.getServerConfig(app, SPConfig.pushHostKey);
        // The first entry of data becomes the one-way host and the second the two-way host.
        UserBean.fromJson(app, "{\"errCode\":\"1019\",\"errMessage\":\"\",\"data\":[\"https://one.test/\",\"https://two.test/\"]}");
        assertEquals("https://one.test/", SPConfig.getServerConfig(app, SPConfig.oneWayHostKey));
        assertEquals("https://two.test/", SPConfig.getServerConfig(app, SPConfig.twoWayHostKey));
        assertEquals(push, SPConfig.getServerConfig(app, SPConfig.pushHostKey));
    }

    @Test
    public void emptyAccountOrPasswordIsRefusedBeforeAnyCall() throws Exception {
        logIn("", "secret123");
        assertEquals(app.getString(R.string.account_not_null_tips), ShadowToast.getTextOfLatestToast());
        // A password made only of spaces is refused like an empty one, so the check looks past
        // blanks.
        LoginActivity activity = logIn("alice01", "  ");
        assertEquals(app.getString(R.string.password_not_null_tips), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineLoginChecksTheLocalPasswordHash() throws Exception {
        UserBean saved = new UserBean();
        saved.setUserId(server.store().byName("alice01").userID);
        saved.setUsername("alice01");
        saved.setPassword(EncDecUtil.md5Hex("secret123"));
        PersonalService.getInstance(app).saveUser(saved);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the presenter takes the offline path and checks the locally saved
        // MD5 hash.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        LoginActivity refused = logIn("alice01", "wrong-password");
        // The refusal comes from the app's own string resource, not from the server.
        assertEquals(app.getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(refused).getNextStartedActivity());

        LoginActivity accepted = logIn("alice01", "secret123");
        assertEquals(MainActivity.class.getName(),
                shadowOf(accepted).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SPConfig.isLoggedIn(app));
    }

    /** Types the account and password and taps the login button; waits (up to 20 s) for the presenter's answer. */
    private LoginActivity logIn(String account, String password) throws Exception {
        LoginActivity activity = StandIn.tapLogin(account, password);
        // Runs the click's posted work so the progress dialog exists before the loop checks it.
        shadowOf(Looper.getMainLooper()).idle();
        // the progress dialog stays up while the presenter works (none for a field it refuses)
        long end = System.currentTimeMillis() + 20000;
        // The loop ends when the screen finishes, when the dialog has closed, or after 20 s; on a
        // timeout the activity is returned as it stands and the caller's asserts decide.
        while (System.currentTimeMillis() < end && !activity.isFinishing()
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            // Each round advances the main looper by 50 ms and also sleeps 50 ms of real time, so
            // background work can post its result and have it run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return activity;
    }
}
