/*
 * Opens SettingActivity and taps check-update twice. The first time, with no update folder on the
 * server, it expects the latest-version dialog. The second time, after placing a version 2 APK of
 * random bytes and an update.properties there, it expects an offer whose confirm button starts a
 * download. waitForNewDialog() tells the second dialog from the first by identity, and waitFor
 * polls because the check and the download run off the test thread. At the end, the file must have
 * been rejected: an error toast, neither the .tmp nor the .apk left, and no install started.
 */
package com.dortarex.mixin.utils;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.setting.activity.SettingActivity;
import com.dortarex.mixin.base.AppStatusManager;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.lib.okgo.OkGoUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import static com.dortarex.mixin.app.user.activity.UnlockActivityTest.loggedIn;
import static com.dortarex.mixin.app.setting.activity.SettingActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Update from the settings: UpdateManager asks the stand-in's version/index, offers a newer
 * build only when the stand-in has one, downloads it through the app's own TLS setup and refuses an
 * APK not signed like the installed app.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    @Rule
    public StandIn standIn = new StandIn();

    private AppContext app;

    @Before
    public void setUp() throws Exception {
        app = loggedIn("secret1");
        AppStatusManager.getInstance().setStatus(2);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The manager keeps the application and activity list of the test that made it.
        StandIn.reset(UpdateManager.class);
        // Initialised after the reset, so requests use a client set up for this test's
        // application.
        OkGoUtils.initHttpClient(app);
    }

    @Test
    public void newerVersionOfferedOnlyWhenTheServerHasOneAndAForeignApkIsRefused() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_check_update).performClick();
        // A null previous accepts any dialog that is showing.
        Dialog latest = waitForNewDialog(null);
        assertEquals(app.getString(R.string.app_is_latest_version),
                ((TextView) latest.findViewById(android.R.id.message)).getText().toString());
        latest.dismiss();

        // version 2 in the stand-in's update folder, its APK not signed with the app's key
        File updateDir = new File(standIn.getRoot(), "update");
        updateDir.mkdirs();
        // 300 KB of seeded random bytes: never a validly signed APK, and the same bytes on every
        // run.
        byte[] apk = new byte[300 * 1024];
        new Random(7).nextBytes(apk);
        Files.write(new File(updateDir, "mixin-2.apk").toPath(), apk);
        // The properties name the APK inside the folder; versionCode 2 has to be newer than the
        // installed build for an offer to appear.
        Files.write(new File(updateDir, "update.properties").toPath(),
                "versionCode=2\nversionName=2.0\nupdateLog=Fixes\napk=mixin-2.apk\n".getBytes(StandardCharsets.UTF_8));
        File saved = new File(PathConfig.apkDir, "sample_app_2.0.apk");
        File partial = new File(PathConfig.apkDir, "sample_app_2.0.tmp");
        // Removing files left by earlier runs keeps the exists() checks at the end meaningful.
        saved.delete();
        partial.delete();

        settings.findViewById(R.id.rl_check_update).performClick();
        Dialog offer = waitForNewDialog(latest);
        // button1 is the dialog's positive button, which starts the download.
        offer.findViewById(android.R.id.button1).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        // downloaded in full (the .tmp became the .apk), then refused and deleted: nothing is installed
        assertEquals(app.getString(R.string.app_down_error), ShadowToast.getTextOfLatestToast());
        assertFalse(partial.exists());
        assertFalse(saved.exists());
        Intent started = shadowOf(app).getNextStartedActivity();
        // An unexpected start fails with its action as the message; null means no activity was
        // started at all.
        assertNull(started == null ? null : started.getAction(), started);
    }

    /**
     * The latest dialog has to be a different object from previous and also showing, so an earlier
     * dialog is never taken a second time.
     */
    private static Dialog waitForNewDialog(Dialog previous) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        assertNotSame(previous, ShadowDialog.getLatestDialog());
        return ShadowDialog.getLatestDialog();
    }
}
