/*
 * Drives a text note through the real screens. The text folder's list opens the editor from its
 * toolbar button, and the editor saves the typed text and finishes with RESULT_OK. The service
 * then holds exactly one file whose stored content lacks the plaintext but decrypts back with a
 * key derived from the file's stored key and the user name. safeLoggedIn supplies the logged-in
 * user and a fresh service for each run.
 */
package com.dortarex.mixin.app.safebox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.dortarex.mixin.app.safebox.service.SafeServiceTest.safeLoggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SafeAlterTextActivityTest {

    @Test
    public void aTextNoteIsSavedEncryptedAndReadBack() throws Exception {
        AppContext app = safeLoggedIn();
        // The folders are fetched first so the default folders exist; the test then relies on id 4
        // being a text folder among them.
        SafeService.getInstance(app).getFolders(app.getUserId(), EnumType.PasswordType.BASE_PASSWORD.code);
        Intent open = new Intent(app, SafeOtherListActivity.class)
                .putExtra("folder_name", "Text Files").putExtra("folder_id", 4)
                .putExtra("folder_type", EnumType.FolderType.TEXT.code);
        SafeOtherListActivity list = Robolectric.buildActivity(SafeOtherListActivity.class, open).setup().get();
        list.findViewById(R.id.btn_toolbar).performClick();
        // The editor is built from the intent the list actually started, so it gets whatever
        // folder extras the list passes rather than ones written by hand.
        Intent add = shadowOf(list).getNextStartedActivity();
        SafeAlterTextActivity editor = Robolectric.buildActivity(SafeAlterTextActivity.class, add).setup().get();
        ((EditText) editor.findViewById(R.id.et_input)).setText("meet at noon");
        editor.findViewById(R.id.btn_toolbar).performClick();
        // Saving finishes off the main thread, so this polls up to 50 times at 100 ms (about 5 s),
        // idling the main looper each time so a posted finish can run.
        for (int i = 0; i < 50 && !editor.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        List<SafeFile> files = SafeService.getInstance(app).getFiles(app.getUserId(), 4, EnumType.SafeFileType.TEXT.code);
        assertEquals(1, files.size());
        String stored = files.get(0).getLinkUrl();
        // The note text lives in linkUrl, so any plain word from the input showing there would
        // mean it was stored unencrypted.
        assertTrue(!stored.contains("noon"));
        String key = EncDecUtil.deriveKey(files.get(0).getEncryptKey(), PersonalService.getInstance(app).getUserName(app.getUserId()));
        assertEquals("meet at noon", EncDecUtil.decrypt(stored, key));
    }
}
