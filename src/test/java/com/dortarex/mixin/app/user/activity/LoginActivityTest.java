package com.dortarex.mixin.app.user.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.base.AppStatusManager;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.server.MixinServer;
import com.dortarex.mixin.utils.CertUtil;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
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
 * Job 3, logging in: LoginActivity with LoginPresenterImpl and UserModelImpl against the server stand-in
 * (getSCert with a CSR, getECert, login), and the offline fallback against the local password hash.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MixinServer server;
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        app = AppContext.getInstance();
        // the app was started from its launcher (else BaseActivity sends it through AppStartActivity again)
        AppStatusManager.getInstance().setStatus(2);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        server = MixinServer.start(tmp.getRoot(), "127.0.0.1", 0, 0);
        // What Urls.saveServerHosts writes, into this test's application.
        SPConfig.saveServerConfig(app, SPConfig.oneWayHostKey, server.oneWayUrl());
        SPConfig.saveServerConfig(app, SPConfig.twoWayHostKey, server.twoWayUrl());
        // An account made through the server's own register call, with the password hash the app sends.
        OkGoUtils.initHttpClient(app);
        HttpParams params = new HttpParams();
        params.put("username", "alice01");
        params.put("pwd", EncDecUtil.md5Hex("secret123"));
        String reply = OkGoUtils.postRequestSync(server.oneWayUrl() + "v1/user/register", params, false);
        assertTrue(reply, reply.contains("\"errCode\":\"0\""));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginOpensMainScreenKeepsSessionAndSavesClientCertificate() throws Exception {
        LoginActivity activity = logIn("alice01", "secret123");

        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(SPConfig.isLoggedIn(app));
        long userId = server.store().byName("alice01").userID;
        assertEquals(userId, app.getUserId());
        // the client P12 that getSCert's certificate went into, under the password the HTTP client opens it with
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(CertUtil.getCertDir(app, String.valueOf(userId)))) {
            p12.load(in, "123456".toCharArray());
        }
        X509Certificate cert = (X509Certificate) p12.getCertificate(p12.aliases().nextElement());
        assertTrue(cert.getSubjectX500Principal().getName().contains("CN=alice01"));
        // the session kept: a later two-way call is answered as this user
        assertFalse(SPConfig.getMixinSessionId(app).isEmpty());
        assertEquals("0", new UserModelImpl().getSettingInfo().toBlocking().single().getErrorCode());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStays() throws Exception {
        LoginActivity activity = logIn("alice01", "wrong-password");

        assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertFalse(SPConfig.isLoggedIn(app));
        assertEquals("", SPConfig.getMixinSessionId(app));
    }

    @Test
    public void emptyAccountOrPasswordIsRefusedBeforeAnyCall() throws Exception {
        logIn("", "secret123");
        assertEquals(app.getString(R.string.account_not_null_tips), ShadowToast.getTextOfLatestToast());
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
        shadowOf(connectivity).setActiveNetworkInfo(null);

        LoginActivity refused = logIn("alice01", "wrong-password");
        assertEquals(app.getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(refused).getNextStartedActivity());

        LoginActivity accepted = logIn("alice01", "secret123");
        assertEquals(MainActivity.class.getName(),
                shadowOf(accepted).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SPConfig.isLoggedIn(app));
    }

    /** Types the account and password and taps the login button; waits (up to 20 s) for the presenter's answer. */
    private LoginActivity logIn(String account, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        ((EditText) activity.findViewById(R.id.et_login_account)).setText(account);
        ((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
        assertTrue(activity.findViewById(R.id.bt_user_login_confim).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // the progress dialog stays up while the presenter works (none for a field it refuses)
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !activity.isFinishing()
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return activity;
    }
}
