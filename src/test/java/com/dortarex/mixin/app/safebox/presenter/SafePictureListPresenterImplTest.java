/*
 * Checks what happens when files picked in the album through a safebox folder's Import button are
 * imported: a picture is stored encrypted and opens again decrypted, two pictures sharing a file
 * name get separate stored paths, and a video no frame can be read from still comes in. Each test
 * starts from the app that SafeServiceTest.safeLoggedIn returns and writes its files into the
 * emulated external storage. It then presses Import on a SafePreviewListActivity, answers the
 * album activity that was started with an "outputList" of paths, and waits for the grid to show
 * the items before it reads back what SafeService stored.
 */
package com.dortarex.mixin.app.safebox.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.safebox.activity.PictureActivity;
import com.dortarex.mixin.app.safebox.activity.SafePreviewListActivity;
import com.dortarex.mixin.app.safebox.bean.Folder;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.base.album.ImageSelectActivity2;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.FileDecryptManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.dortarex.mixin.app.safebox.service.SafeServiceTest.safeLoggedIn;
import static com.dortarex.mixin.app.setting.activity.SettingActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** A picture imported into the safebox's Pictures folder from the album. */
@RunWith(RobolectricTestRunner.class)
public class SafePictureListPresenterImplTest {

    private AppContext app;
    /**
     * The first folder SafeService lists under the base password; the tests treat it as the
     * Pictures folder.
     */
    private Folder pictures;

    @Before
    public void setUp() throws Exception {
        app = safeLoggedIn();
        // FileDecryptManager is reset through StandIn so that each test starts with a fresh
        // instance.
        StandIn.reset(FileDecryptManager.class);
        StandIn.launched();
        // get(0) needs the logged-in safebox to already list at least one folder.
        pictures = SafeService.getInstance(app).getFolders(app.getUserId(), EnumType.PasswordType.BASE_PASSWORD.code).get(0);
    }

    /** The Pictures folder as the safebox tab opens it, with Import pressed. */
    private SafePreviewListActivity pressImport() {
        return pressImport(pictures, SafePictureListPresenterImpl.class);
    }

    /**
     * The presenter class goes in as an extra next to the folder id and name, so the same activity
     * serves as a picture or a video list; setup() takes it through create, start and resume
     * before Import is tapped.
     */
    private SafePreviewListActivity pressImport(Folder opened, Class<?> presenter) {
        SafePreviewListActivity folder = Robolectric.buildActivity(SafePreviewListActivity.class,
                new Intent(app, SafePreviewListActivity.class).putExtra("FOLDER_ID", opened.getFolderId())
                        .putExtra("PRESENTER_CLASS", presenter)
                        .putExtra("FOLDER_NAME", opened.getName())).setup().get();
        folder.findViewById(R.id.btn_import).performClick();
        // Idling the main looper runs the work the tap posted, so the album intent is recorded
        // before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return folder;
    }

    @Test
    public void anImportedPictureIsStoredEncryptedAndShowsAgainDecrypted() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo.jpg");
        photo.getParentFile().mkdirs();
        byte[] bytes = new byte[5000];
        // The bytes follow a varying pattern rather than being all zeros; for example i = 37 gives
        // 259, which wraps to 3 as a byte.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        Files.write(photo.toPath(), bytes);

        // Import opens the album, which answers with the picked path
        SafePreviewListActivity folder = pressImport();
        Intent album = shadowOf(folder).getNextStartedActivity();
        assertEquals(ImageSelectActivity2.class.getName(), album.getComponent().getClassName());
        // Stands in for the album: it returns RESULT_OK with the picked path list, just as the
        // real album would answer the intent.
        shadowOf(folder).receiveResult(album, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("outputList", new ArrayList<>(Collections.singletonList(photo.getPath()))));
        RecyclerView grid = folder.findViewById(R.id.rv_picture);
        // The grid fills only after the import's work is done, so the count is polled instead of
        // being read once.
        waitFor(() -> grid.getAdapter().getItemCount() == 1);

        // kept encrypted in the safebox
        List<SafeFile> stored = SafeService.getInstance(app).getFiles(app.getUserId(), pictures.getFolderId(), EnumType.SafeFileType.PICTURE.code);
        assertEquals(1, stored.size());
        // The stored file differs from the source bytes, so the import wrote a transformed copy
        // and not a plain copy.
        assertFalse(Arrays.equals(bytes, Files.readAllBytes(new File(stored.get(0).getFilePath()).toPath())));

        // once the grid has decrypted it, a tap opens the picture on the decrypted copy
        Intent[] shown = new Intent[1];
        // Each poll taps the cell and reads the next started intent until its localPath names an
        // existing file; String.valueOf turns a missing extra into the text "null", which is not a
        // file, so the poll keeps going instead of failing.
        waitFor(() -> {
            grid.findViewHolderForAdapterPosition(0).itemView.performClick();
            shown[0] = shadowOf(folder).getNextStartedActivity();
            return new File(String.valueOf(shown[0].getStringExtra("localPath"))).isFile();
        });
        assertEquals(PictureActivity.class.getName(), shown[0].getComponent().getClassName());
        // The decrypted copy must match the original byte for byte.
        assertArrayEquals(bytes, Files.readAllBytes(new File(shown[0].getStringExtra("localPath")).toPath()));
    }

    @Test
    public void twoPicturesOfOneNameAreKeptApart() throws Exception {
        ArrayList<String> picked = new ArrayList<>();
        for (String dir : new String[]{"DCIM/Camera", "Pictures"}) {
            File photo = new File(Environment.getExternalStorageDirectory(), dir + "/photo.jpg");
            photo.getParentFile().mkdirs();
            // Each file holds its own directory name, so the two same-named files have different
            // contents.
            Files.write(photo.toPath(), dir.getBytes());
            picked.add(photo.getPath());
        }
        SafePreviewListActivity folder = pressImport();
        shadowOf(folder).receiveResult(shadowOf(folder).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("outputList", picked));
        RecyclerView grid = folder.findViewById(R.id.rv_picture);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);

        List<SafeFile> stored = SafeService.getInstance(app).getFiles(app.getUserId(), pictures.getFolderId(), EnumType.SafeFileType.PICTURE.code);
        assertEquals(2, stored.size());
        // Distinct paths show that the second import did not overwrite the first one's stored
        // file.
        assertNotEquals(stored.get(0).getFilePath(), stored.get(1).getFilePath());
    }

    @Test
    public void aVideoNoFrameCanBeTakenOfIsImportedWithoutAThumbnail() throws Exception {
        Folder videos = null;
        // Picks the folder whose type is VIDEO; if several matched, the last one would be kept.
        for (Folder each : SafeService.getInstance(app).getFolders(app.getUserId(), EnumType.PasswordType.BASE_PASSWORD.code)) {
            if (each.getFolderType() == EnumType.FolderType.VIDEO.code) videos = each;
        }
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4");
        clip.getParentFile().mkdirs();
        // Plain text saved under a video name, so no frame can be taken from it.
        Files.write(clip.toPath(), "no movie in here".getBytes());
        SafePreviewListActivity folder = pressImport(videos, SafeVideoListPresenterImpl.class);
        shadowOf(folder).receiveResult(shadowOf(folder).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("outputList", new ArrayList<>(Collections.singletonList(clip.getPath()))));
        RecyclerView grid = folder.findViewById(R.id.rv_picture);
        // The import still completes with one item even though no thumbnail can be made.
        waitFor(() -> grid.getAdapter().getItemCount() == 1);

        SafeFile stored = SafeService.getInstance(app).getFiles(app.getUserId(), videos.getFolderId(), EnumType.SafeFileType.VIDEO.code).get(0);
        assertEquals("", stored.getThumbnailPath());
    }
}
