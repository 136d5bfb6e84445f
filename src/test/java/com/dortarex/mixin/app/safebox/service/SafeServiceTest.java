/*
 * Tests SafeService against its database for a freshly logged-in user. Each user starts with six
 * default folders. The tests create, rename, show or hide by password type, and delete a folder
 * together with its files, and move a file between default folders and delete it. safeLoggedIn is
 * shared with other safebox tests so each starts with a new service singleton.
 */
package com.dortarex.mixin.app.safebox.service;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.safebox.bean.Folder;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.config.EnumType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.dortarex.mixin.app.user.activity.UnlockActivityTest.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SafeServiceTest {

    private AppContext app;
    private SafeService service;

    /** Logs in a user and drops the service singleton, which keeps the previous test's database. */
    public static AppContext safeLoggedIn() throws Exception {
        // Every test logs in with the same password.
        AppContext app = loggedIn("secret1");
        StandIn.reset(SafeService.class);
        return app;
    }

    @Before
    public void setUp() throws Exception {
        app = safeLoggedIn();
        service = SafeService.getInstance(app);
    }

    /**
     * Returns the first folder with this name that is visible to the given password type, or null
     * when none is.
     */
    private Folder named(String name, int identity) {
        for (Folder folder : service.getFolders(app.getUserId(), identity)) {
            if (name.equals(folder.getName())) return folder;
        }
        return null;
    }

    @Test
    public void folderIsCreatedRenamedHiddenAndDeletedWithItsFiles() throws Exception {
        int base = EnumType.PasswordType.BASE_PASSWORD.code;
        int disguise = EnumType.PasswordType.DISGUISE_PASSWORD.code;
        long before = System.currentTimeMillis();
        // the six default folders come first
        assertEquals(6, service.getFolders(app.getUserId(), base).size());
        assertTrue(service.createFolder(EnumType.FolderType.TEXT.code, "Notes") > 0);
        // the same type and name is refused
        assertEquals(0, service.createFolder(EnumType.FolderType.TEXT.code, "Notes"));
        Folder folder = named("Notes", base);
        // Id 7 follows directly after the six default folders.
        assertEquals(7, folder.getFolderId());
        assertEquals(EnumType.FolderType.TEXT.code, folder.getFolderType());
        assertEquals(EnumType.FolderLockType.UN_LOCKED.code, folder.getLockType());
        // the info screen shows the create time from this field
        Folder info = service.getFolder(app.getUserId(), folder.getFolderId());
        assertTrue(info.getTotalSize() >= before);

        // rename, and hide it from the disguise password: folders saved with the base password are
        // shown only to the base password
        info.setName("Diary");
        info.setPasswordType(base);
        // saveFolder returns 1 for the single row it updates.
        assertEquals(1, service.saveFolder(app.getUserId(), info));
        assertEquals("Diary", service.getFolder(app.getUserId(), folder.getFolderId()).getName());
        assertNull(named("Diary", disguise));
        info.setPasswordType(disguise);
        service.saveFolder(app.getUserId(), info);
        assertEquals("Diary", named("Diary", disguise).getName());

        SafeFile note = new SafeFile();
        // The local id is one past the current file count, so it does not collide in a database
        // that starts empty.
        note.setLocalId(service.getCount() + 1);
        note.setOwnerId(folder.getFolderId());
        note.setDisplayName("Diary");
        note.setUserId(app.getUserId());
        note.setFileType(EnumType.SafeFileType.TEXT.code);
        service.addFile(note);
        assertEquals(1, service.getAllFiles(app.getUserId(), folder.getFolderId()).size());

        // Deleting the folder also removes its files, and the count drops back to the six
        // defaults.
        service.deleteFolder(info);
        assertNull(named("Diary", base));
        assertTrue(service.getAllFiles(app.getUserId(), folder.getFolderId()).isEmpty());
        assertEquals(6, service.getFolders(app.getUserId(), base).size());
    }

    @Test
    public void aFileMovesToAnotherFolder() throws Exception {
        // The call creates the default folders, so ids 4 and 5 exist before the file is added to
        // 4.
        service.getFolders(app.getUserId(), EnumType.PasswordType.BASE_PASSWORD.code);
        SafeFile note = new SafeFile();
        note.setLocalId(1);
        note.setOwnerId(4);
        note.setDisplayName("Text Files");
        note.setUserId(app.getUserId());
        note.setFileType(EnumType.SafeFileType.TEXT.code);
        service.addFile(note);
        // updateFile moves the note to folder 5 and sets its display name to "Clound Files".
        service.updateFile(note, 5, "Clound Files");
        assertTrue(service.getAllFiles(app.getUserId(), 4).isEmpty());
        List<SafeFile> moved = service.getAllFiles(app.getUserId(), 5);
        assertEquals(1, moved.size());
        // deleting takes the user first, then the file
        service.moveFile(app.getUserId(), 1);
        assertTrue(service.getAllFiles(app.getUserId(), 5).isEmpty());
    }
}
