package com.dortarex.mixin.app.safebox.presenter;

import android.os.Handler;
import android.os.Looper;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.safebox.view.IRecorderView;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import static com.dortarex.mixin.app.safebox.service.SafeServiceTest.safeLoggedIn;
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
        IRecorderView view = (IRecorderView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IRecorderView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setRecording")) saved[0] = (Boolean) args[0];
                    return null;
                });
        String password = PersonalService.getInstance(app).getUserName(app.getUserId());
        String key = EncDecUtil.generateAesKey();
        SafeRecorderPresenterImpl presenter = new SafeRecorderPresenterImpl(view, 2, "Audio Files", password, key,
                new Handler(Looper.getMainLooper()));
        presenter.startRecording();
        Thread.sleep(300);
        presenter.stopRecording();
        presenter.saveAndEncrypt("memo", 1500);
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
    }
}
