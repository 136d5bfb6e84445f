/*
 * Tests the emoticon store against standIn.server for a freshly registered, unpaid user, emoji01.
 * The store lists two packages. Tapping a row's button asks about mobile data, and after that
 * either a download starts or a refusal dialog appears. Removing an installed package from
 * MyEmojiActivity deletes its faces. Results are checked through the per-user face counts in
 * FacesDetailsDb and through the download manager. tapRow reports whether a second dialog followed
 * the question, and that is what separates a refused package from a started one.
 */
package com.dortarex.mixin.app.emoticon;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.user.activity.LoginActivity;
import com.dortarex.mixin.dbhelper.DBHelper;
import com.dortarex.mixin.dbhelper.FacesDetailsDb;
import com.dortarex.mixin.lib.okserver.download.DownloadService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.dortarex.mixin.app.setting.activity.SettingActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The emoticon store against the server stand-in: the free package downloads and installs
 * its faces, the VIP package is refused for an unpaid user, removing a package deletes its faces.
 */
@RunWith(RobolectricTestRunner.class)
public class EmojiStoreActivityTest {
    /**
     * The package ids that standIn.server serves; FACES_IN_PACKAGE is the number of faces the free
     * package must install.
     */
    private static final long FREE = 2, VIP = 1;
    private static final int FACES_IN_PACKAGE = 16;

    @Rule
    public StandIn standIn = new StandIn();

    private AppContext app;

    @Before
    public void logIn() throws Exception {
        // FacesDataPageUtil is reset along with DBHelper so that state kept from an earlier test
        // does not carry over.
        StandIn.reset(DBHelper.class, FacesDataPageUtil.class);
        app = StandIn.launched();
        StandIn.register(standIn.server, "emoji01", "secret123");
        LoginActivity login = StandIn.tapLogin("emoji01", "secret123");
        waitFor(login::isFinishing);
    }

    private int faces(long packageId) {
        // Counts for the logged-in user only; the package id is narrowed to int because countFaces
        // takes an int.
        return new FacesDetailsDb(app).countFaces(app.getUserId(), (int) packageId);
    }

    /** Taps a row's button, accepts the mobile-data question and returns the dialog that follows, if any. */
    private static android.app.Dialog tapRow(RecyclerView list, int position) throws InterruptedException {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_emoji_operate).performClick();
        waitFor(() -> true);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        android.app.Dialog next = ShadowDialog.getLatestDialog();
        // When nothing new opened, getLatestDialog still returns the question itself. The identity
        // check plus isShowing therefore returns a refusal dialog only when one is actually on
        // screen, and returns null otherwise.
        return next != question && next.isShowing() ? next : null;
    }

    @Test
    public void freePackageInstallsAndRemovesVipPackageIsRefused() throws Exception {
        EmojiStoreActivity store = Robolectric.buildActivity(EmojiStoreActivity.class).setup().get();
        RecyclerView list = store.findViewById(R.id.rv_emoji);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        // row 1 is the VIP package: an unpaid user gets the VIP message and no download starts
        String vipUrl = standIn.server.oneWayUrl() + "faces/" + VIP + "/package.zip";
        android.app.Dialog vipMessage = tapRow(list, 1);
        assertTrue(vipMessage != null);
        vipMessage.dismiss();
        // vipUrl is built the same way the server names package archives, so a null entry means
        // the download manager never queued the VIP package.
        assertNull(DownloadService.getDownloadManager().getDownloadInfo(vipUrl));
        assertEquals(0, faces(VIP));

        // For the free package no dialog follows the question; the download then runs in the
        // background until all FACES_IN_PACKAGE faces are stored.
        assertNull(tapRow(list, 0));
        waitFor(() -> faces(FREE) == FACES_IN_PACKAGE);
        assertEquals(FACES_IN_PACKAGE, faces(FREE));

        MyEmojiActivity mine = Robolectric.buildActivity(MyEmojiActivity.class).setup().get();
        RecyclerView installed = mine.findViewById(R.id.rv_emoji);
        waitFor(() -> installed.getAdapter().getItemCount() == 1);
        View remove = installed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_emoji_operate);
        // performClick returns true only when a click listener ran. Afterwards the free package's
        // faces drop to zero and its row leaves the installed list.
        assertTrue(remove.performClick());
        waitFor(() -> faces(FREE) == 0);
        assertEquals(0, faces(FREE));
        assertEquals(0, installed.getAdapter().getItemCount());
    }
}
