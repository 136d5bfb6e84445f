/*
 * Tests voice notes from both ends. The first test drives SafeRecorderPresenterImpl directly
 * through a proxy view. It records a tone, saves it encrypted under a generated AES key, and
 * checks the stored name, duration and wrapped key. It then decrypts the note again through
 * SafeVoiceListPresenterImpl and compares the bytes. The second test uses the real recorder screen
 * with a silent microphone and expects a toast instead of a naming dialog.
 */
package com.dortarex.mixin.app.safebox.presenter;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.activity.SafeRecorderActivity;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.safebox.view.IRecorderView;
import com.dortarex.mixin.app.safebox.view.ISafeVoiceListView;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.device.Microphone;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import static com.dortarex.mixin.app.safebox.service.SafeServiceTest.safeLoggedIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SafeRecorderPresenterImplTest {

    @Test
    public void aRecordedVoiceNoteIsSavedEncryptedAndListed() throws Exception {
        AppContext app = safeLoggedIn();
        SafeService.getInstance(app).getFolders(app.getUserId(), EnumType.PasswordType.BASE_PASSWORD.code);
        final boolean[] saved = new boolean[1];
        // The proxy records only setRecording's argument and returns null from every call, which
        // works only while the presenter calls view methods that return void or an object; a
        // primitive return would throw.
        IRecorderView view = (IRecorderView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IRecorderView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setRecording")) saved[0] = (Boolean) args[0];
                    return null;
                });
        String password = PersonalService.getInstance(app).getUserName(app.getUserId());
        String key = EncDecUtil.generateAesKey();
        // Folder 2 is the audio folder; the handler is on the main looper, so the presenter's
        // callbacks run only when the test idles it.
        SafeRecorderPresenterImpl presenter = new SafeRecorderPresenterImpl(view, 2, "Audio Files", password, key,
                new Handler(Looper.getMainLooper()));
        // Microphone.hear sets what the recorder will read; "tone 440" gives audible input and
        // "off" silence.
        Microphone.hear("tone 440");
        presenter.startRecording();
        Thread.sleep(1000);
        presenter.stopRecording();
        // The name "memo" is saved with the .amr extension, and the given 1500 ms is kept as the
        // duration rather than the measured recording time.
        presenter.saveAndEncrypt("memo", 1500);
        // Waits up to about 5 s for the view to receive setRecording(true), idling the looper so
        // the posted result can arrive.
        for (int i = 0; i < 50 && !saved[0]; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(saved[0]);

        List<SafeFile> voices = SafeService.getInstance(app).getFiles(app.getUserId(), 2, EnumType.SafeFileType.VOICE.code);
        assertEquals(1, voices.size());
        SafeFile voice = voices.get(0);
        assertEquals("memo.amr", voice.getFileName());
        assertEquals(1500, voice.getDurationMillis());
        assertTrue(new File(voice.getFilePath()).exists());
        assertEquals(key, EncDecUtil.decryptText(voice.getEncryptKey(), password));

        final SafeFile[] shown = new SafeFile[1];
        final boolean[] failed = new boolean[1];
        // showFile captures the decrypted file handed to the view; any showStatus call is counted
        // as failure and ends the wait below.
        ISafeVoiceListView list = (ISafeVoiceListView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ISafeVoiceListView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("showFile")) shown[0] = (SafeFile) args[0];
                    if (method.getName().equals("showStatus")) failed[0] = true;
                    return null;
                });
        SafeVoiceListPresenterImpl voiceList = new SafeVoiceListPresenterImpl(list, 2);
        voiceList.loadSafeVoiceList();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // the list screen plays a decrypted copy; the recorder's own copies are gone once it closes
        byte[] recorded = Files.readAllBytes(new File(PathConfig.getSafeDecryptedDir(), new File(voice.getFilePath()).getName()).toPath());
        FilesUtil.deletePath(PathConfig.getSafeDecryptedDir());
        voiceList.decryptFile(voice);
        for (int i = 0; i < 50 && shown[0] == null && !failed[0]; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shown[0] != null);
        // The fresh copy at the preview path must equal the reference bytes byte for byte.
        assertArrayEquals(recorded, Files.readAllBytes(new File(shown[0].getPreviewPath()).toPath()));
    }

    @Test
    public void aSilentRecordingStoppedOnTheScreenIsNotOfferedForSaving() throws Exception {
        AppContext app = safeLoggedIn();
        SafeRecorderActivity screen = Robolectric.buildActivity(SafeRecorderActivity.class,
                new Intent(app, SafeRecorderActivity.class).putExtra("folder_id", 2).putExtra("folder_name", "Audio Files")).setup().get();
        Microphone.hear("off");
        View button = screen.findViewById(R.id.btn_safe_recorder);
        // The first click starts recording and the second, a second later, stops it; each is
        // followed by idling so the screen handles the stop.
        button.performClick();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // no name is asked: the screen says nothing was heard
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.safe_recorder_no_sound), ShadowToast.getTextOfLatestToast());
    }
}
