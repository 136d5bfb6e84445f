/*
 * Each test starts by resetting the listed service classes, launching the app, and logging in. It
 * then drains the activities that the login started, so later checks only see what the cloud
 * screens start. The helpers open a folder screen and wait until it is listed and the cloud space
 * is known. They also pick rows from the "+" popup and fill in input dialogs. For uploads, they
 * answer the album pick and run UploadService by hand, because Robolectric only records started
 * services and does not run them. Results are read back from the list, from CloudService's stored
 * entries, and from the files on disk.
 */
package com.dortarex.mixin.app.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.app.message.activity.ForwardActivity;
import com.dortarex.mixin.app.message.bean.ForwardMessage;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.activity.LoginActivity;
import com.dortarex.mixin.base.openfile.XFileReaderActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.dbhelper.DBHelper;
import com.dortarex.mixin.dbhelper.cloud.CloudToSafe;
import com.dortarex.mixin.dbhelper.safe.SafeDb;
import com.dortarex.mixin.dbhelper.upload.UploadService;
import com.dortarex.mixin.lib.okserver.download.DownloadManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static com.dortarex.mixin.app.setting.activity.SettingActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud drive against the server stand-in: folders made, renamed, moved and listed;
 * a file picked for upload goes up in chunks and comes back byte for byte when downloaded and opened.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    private AppContext app;

    @Before
    public void logIn() throws Exception {
        // This runs before launched(), so the app starts with these classes reset rather than
        // carrying state over from an earlier test in the same run.
        StandIn.reset(DBHelper.class, PersonalService.class, CloudService.class, CloudToSafe.class,
                DownloadManager.class, UploadService.class);
        app = StandIn.launched();
        StandIn.register(standIn.server, "cloud01", "secret123");
        LoginActivity login = StandIn.tapLogin("cloud01", "secret123");
        // Login finishing means the main screen's start is already recorded, and the loop below
        // discards it together with any other recorded starts.
        waitFor(login::isFinishing);
        // the main screen that the login opens is not under test
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /** The newest entry of the folder as the app keeps it. */
    private CloudBaseInfo stored(long folderId) {
        // The folder id is passed as a string. Index 0 is the newest entry, and an empty folder
        // makes get(0) throw.
        return CloudService.getInstance(app).getFileList(app.getUserId(), Long.toString(folderId)).get(0);
    }

    private static CloudActivity open(long folderId, String name) throws InterruptedException {
        // The root folder is id 0 and has a null name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudActivity.class)
                .putExtra("folderId", folderId).putExtra("folderName", name);
        // The wait below needs the list refresh to have ended and the second entry of
        // getCloudSpace to be positive, because the upload refuses to start without known space.
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class, intent).setup().get();
        SwipeRefreshLayout refresh = cloud.findViewById(R.id.swipe_refresh);
        // the folder is listed and the space (which the upload checks) is known
        waitFor(() -> !refresh.isRefreshing() && PersonalService.getInstance(AppContext.getInstance())
                .getCloudSpace(AppContext.getInstance().getUserId())[1] > 0);
        return cloud;
    }

    private static RecyclerView list(Activity cloud) {
        return cloud.findViewById(R.id.cloud_list);
    }

    /** A row of the list, once the list has laid out its latest rows. */
    private static View row(RecyclerView list, int position) throws InterruptedException {
        // findViewHolderForAdapterPosition stays null until the RecyclerView has laid out that
        // position.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(RecyclerView list, int position) throws InterruptedException {
        return ((TextView) row(list, position).findViewById(R.id.tv_cloud_file_name)).getText().toString();
    }

    /** The dialog just shown, once its buttons have their listeners (set when the show is handled). */
    private static Dialog shownDialog() {
        // Idling the main looper runs the posted show, and that is when the dialog's buttons get
        // their listeners.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the showing dialog's field, presses its OK and waits until the list has that many rows. */
    private static void answer(String text, RecyclerView list, int rows) throws InterruptedException {
        Dialog dialog = shownDialog();
        ((EditText) dialog.findViewById(R.id.etDialogInput)).setText(text);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for both the row count and the dismissal ensures the OK handler and the list
        // refresh have both finished.
        waitFor(() -> list.getAdapter().getItemCount() == rows && !dialog.isShowing());
    }

    /** Picks a row of the "+" menu. */
    private static void operate(CloudActivity cloud, int item) {
        // Clicking the toolbar item shows a popup, and the item id picks one of its tv_menu_ rows.
        // tv_menu_1 makes a folder and tv_menu_3 uploads a picture.
        shadowOf(cloud).clickMenuItem(R.id.action_cloud_operate);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(item).performClick();
    }

    /** Picks the file in the album that the "+" menu's "Upload picture" opens, and waits until the folder lists it. */
    private static void upload(CloudActivity cloud, File picked, int rows) throws InterruptedException {
        // the download service the screen started is not the upload's
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        operate(cloud, R.id.tv_menu_3);
        // The album screen is answered as if one file had been picked, with its path as the only
        // entry in "outputList".
        shadowOf(cloud).receiveResult(shadowOf(cloud).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("outputList", new ArrayList<>(Arrays.asList(picked.getPath()))));
        // the upload service the app starts
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The recorded intent is run through a real UploadService with onStartCommand, using flags
        // 0 and start id 1.
        Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
        // The new row appears only after the upload has finished and the folder has been
        // re-listed.
        waitFor(() -> list(cloud).getAdapter().getItemCount() == rows);
    }

    @Test
    public void foldersAreMadeRenamedMovedAndListed() throws Exception {
        // Folder 0 is the root, which starts empty for a freshly registered account.
        CloudActivity cloud = open(0, null);
        RecyclerView list = list(cloud);
        operate(cloud, R.id.tv_menu_1);
        answer("Reports", list, 1);
        operate(cloud, R.id.tv_menu_1);
        answer("Photos", list, 2);
        assertEquals(2, list.getAdapter().getItemCount());
        // newest first
        assertEquals("Photos", name(list, 0));

        // rename the selected folder; an empty name is refused before anything is sent
        assertTrue(row(list, 0).performLongClick());
        // A long press selects the row and shows the choice bar that holds rename, move, share and
        // delete.
        cloud.findViewById(R.id.tv_cloud_choice_rename).performClick();
        Dialog rename = shownDialog();
        ((EditText) rename.findViewById(R.id.etDialogInput)).setText("");
        ((AlertDialog) rename).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty name leaves the dialog open and shows a toast, and nothing is sent.
        assertTrue(rename.isShowing());
        assertEquals(app.getString(R.string.safe_folder_name_is_required), ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.etDialogInput)).setText("Holiday photos");
        ((AlertDialog) rename).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Holiday photos".equals(stored(0).getFileName()));
        assertEquals("Holiday photos", name(list, 0));
        // The renamed folder's id becomes the target of the move below.
        long holiday = stored(0).getFileId();

        // move "Reports" into it, as the folder picker answers; the root stays with one folder
        row(list, 1).performLongClick();
        cloud.findViewById(R.id.tv_cloud_choice_move).performClick();
        // The folder picker's result carries the target folder id as "newFolderId".
        shadowOf(cloud).receiveResult(shadowOf(cloud).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("newFolderId", holiday));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());

        // the server lists each folder where it now is
        RecyclerView inside = list(open(holiday, "Holiday photos"));
        assertEquals(1, inside.getAdapter().getItemCount());
        assertEquals("Reports", name(inside, 0));
        RecyclerView root = list(open(0, null));
        assertEquals(1, root.getAdapter().getItemCount());
        assertEquals("Holiday photos", name(root, 0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fileUploadedInChunksComesBackByteForByte() throws Exception {
        // three chunks of the app's 128 KiB
        byte[] bytes = new byte[300000];
        // 300000 bytes in 131072-byte chunks gives 131072 + 131072 + 37856, which is three chunks.
        // The fixed seed makes the content the same on every run.
        new Random(7).nextBytes(bytes);
        // The file lives in Robolectric's external storage directory, whose parent folder may not
        // exist yet.
        File picked = new File(Environment.getExternalStorageDirectory(), "report.pdf");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), bytes);

        CloudActivity cloud = open(0, null);
        RecyclerView list = list(cloud);
        upload(cloud, picked, 1);
        assertEquals("report.pdf", name(list, 0));
        // The success toast is read right after the row appears, so it has to be the latest toast
        // at that point.
        assertEquals(app.getString(R.string.cloud_upload_success), ShadowToast.getTextOfLatestToast());

        // open: not yet here, so the file's screen downloads it (kept encrypted, and saved to the
        // safebox), decrypts it into the cloud's decrypt folder and shows it in the file viewer
        row(list, 0).performClick();
        // Tapping a file row opens its detail screen. Robolectric only records that start, so the
        // activity is built from the recorded intent.
        Intent detail = shadowOf(cloud).getNextStartedActivity();
        assertEquals(CloudFileDetailActivity.class.getName(), detail.getComponent().getClassName());
        CloudFileDetailActivity file = Robolectric.buildActivity(CloudFileDetailActivity.class, detail).setup().get();
        ImageView icon = file.findViewById(R.id.iv_cloud_file_type);
        // the icon shows once the file's record is read
        waitFor(() -> icon.getDrawable() != null);
        // Tapping the icon downloads the file, decrypts it and opens the viewer, and the detail
        // screen finishes once that is done.
        icon.performClick();
        waitFor(file::isFinishing);
        assertEquals(XFileReaderActivity.class.getName(), shadowOf(file).getNextStartedActivity().getComponent().getClassName());
        File local = new File(stored(0).getLocalPath());
        // The kept copy must differ from the original bytes, which shows it is stored encrypted.
        assertFalse(Arrays.equals(bytes, Files.readAllBytes(local.toPath())));
        // The decrypted copy is named "Decrypt" followed by the kept file's name, inside the cloud
        // decrypt folder.
        File decrypted = new File(PathConfig.getCloudDecryptDir(app), "Decrypt" + local.getName());
        assertArrayEquals(bytes, Files.readAllBytes(decrypted.toPath()));
        // The download also adds exactly one safebox record, and it points at the encrypted copy.
        List<SafeFile> safe = new SafeDb(app).listFilesByUser(app.getUserId());
        assertEquals(1, safe.size());
        assertEquals(local.getPath(), safe.get(0).getFilePath());

        // share: the forward screen gets the file as a cloud-file message
        row(list, 0).performLongClick();
        cloud.findViewById(R.id.tv_cloud_choice_share).performClick();
        Intent forward = shadowOf(cloud).getNextStartedActivity();
        assertEquals(ForwardActivity.class.getName(), forward.getComponent().getClassName());
        // The forwarded messages travel as a Serializable list under "other", which is why the
        // cast is unchecked.
        ForwardMessage shared = ((List<ForwardMessage>) forward.getSerializableExtra("other")).get(0);
        assertEquals(EnumType.MessageType.CLOUD_FILE.code, shared.getForwardType());
        // The forward content is the file's id as text, not its path or name.
        assertEquals(String.valueOf(stored(0).getFileId()),
                shared.getForwardContent());
    }

    @Test
    public void renamedFileKeepsItsExtensionAndADeletedFolderTakesItsFiles() throws Exception {
        File picked = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), "day one".getBytes());
        CloudActivity root = open(0, null);
        RecyclerView folders = list(root);
        operate(root, R.id.tv_menu_1);
        answer("Trip", folders, 1);
        long trip = stored(0).getFileId();
        CloudActivity folder = open(trip, "Trip");
        RecyclerView files = list(folder);
        // The upload goes into the Trip folder, so the root list still shows only the folder.
        upload(folder, picked, 1);

        // only the name before the extension is edited
        row(files, 0).performLongClick();
        folder.findViewById(R.id.tv_cloud_choice_rename).performClick();
        Dialog rename = shownDialog();
        EditText field = rename.findViewById(R.id.etDialogInput);
        // The rename dialog offers only "notes" and keeps ".txt" back, so typing "diary" saves the
        // file as "diary.txt".
        assertEquals("notes", field.getText().toString());
        field.setText("diary");
        ((AlertDialog) rename).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // stored(trip) reads the newest entry inside Trip, which is the only file there.
        waitFor(() -> "diary.txt".equals(stored(trip).getFileName()));
        assertEquals("diary.txt", name(files, 0));

        // deleting the folder also forgets the files that it held
        row(folders, 0).performLongClick();
        // Deleting asks for confirmation, and the OK below sends the request.
        root.findViewById(R.id.tv_cloud_choice_delete).performClick();
        ((AlertDialog) shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The empty-state view becomes visible once the root list has no rows.
        View empty = root.findViewById(R.id.ll_cloud_not_data_show);
        waitFor(empty::isShown);
        assertTrue(empty.isShown());
        // The files the folder held are also removed from the app's stored list for that folder.
        assertTrue(CloudService.getInstance(app).getFileList(app.getUserId(), Long.toString(trip)).isEmpty());
    }
}
