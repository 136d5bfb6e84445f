/*
 * Tests AppStartActivity's routing at launch. It is the package's launcher entry, and without a
 * saved login it opens LoginPreActivity. With saved login state, a user id and a client
 * certificate file, it opens MainActivity. When the intent carries a "launch" extra with group
 * extras, it opens MessageGroupDetail and passes those extras on. Without the certificate file it
 * falls back to LoginPreActivity. saveLogin writes these pieces straight into SPConfig, AppContext
 * and the certificate path before each activity is built.
 */
package com.dortarex.mixin.app.main;

import android.content.Intent;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.activity.MessageGroupDetail;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.utils.CertUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.security.KeyStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartActivityTest {

    @Test
    public void launcherWithoutSavedLoginRoutesToLoginEntry() {
        // Resolving the launch intent through the package manager checks that the manifest
        // declares AppStartActivity as the launcher activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(AppStartActivity.class.getName(), launch.getComponent().getClassName());

        AppStartActivity activity = Robolectric.buildActivity(AppStartActivity.class, launch).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginPreActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void savedLoginOpensMainScreenOrTheNotificationsTarget() throws Exception {
        saveLogin(true);
        AppStartActivity plain = Robolectric.buildActivity(AppStartActivity.class, new Intent()).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
        assertTrue(plain.isFinishing());

        // A launch value of 3 together with groupId and groupName sends the start to the group
        // chat, carrying both extras over unchanged.
        Intent fromGroupMessage = new Intent().putExtra("launch", 3).putExtra("groupId", 42L).putExtra("groupName", "team");
        AppStartActivity routed = Robolectric.buildActivity(AppStartActivity.class, fromGroupMessage).setup().get();
        Intent next = shadowOf(routed).getNextStartedActivity();
        assertEquals(MessageGroupDetail.class.getName(), next.getComponent().getClassName());
        assertEquals(42L, next.getLongExtra("groupId", 0));
        assertEquals("team", next.getStringExtra("groupName"));
    }

    @Test
    public void savedLoginWithoutItsClientCertificateGoesBackToLoginEntry() throws Exception {
        saveLogin(false);
        AppStartActivity activity = Robolectric.buildActivity(AppStartActivity.class, new Intent()).setup().get();
        assertEquals(LoginPreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** What a login leaves: the login state, the user id and (when asked) the user's client P12. */
    private static void saveLogin(boolean withCertificate) throws Exception {
        // The same id, 10001, is used as the user id and as the name passed to
        // CertUtil.getCertDir, so both must match for the certificate to be found. The keystore is
        // loaded from null, so an empty PKCS12 file is written at that path.
        AppContext app = AppContext.getInstance();
        SPConfig.setLoginState(app, EnumType.IsExit.LOGIN.code);
        app.setUserId(10001);
        if (withCertificate) {
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            p12.load(null, null);
            try (FileOutputStream out = new FileOutputStream(CertUtil.getCertDir(app, "10001"))) {
                p12.store(out, "123456".toCharArray());
            }
        }
    }
}
