package com.dortarex.mixin.app.safebox.presenter;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static com.dortarex.mixin.app.safebox.service.SafeServiceTest.safeLoggedIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SafePictureListPresenterImplTest {

    @Test
    public void anAddedPictureIsStoredEncryptedAndDecryptsBack() throws Exception {
        AppContext app = safeLoggedIn();
        SafeService.getInstance(app).getFolders(app.getUserId(), EnumType.PasswordType.BASE_PASSWORD.code);
        // what attachView sets up: a fresh key, the folder, the user's stored password hash as the key's password
        SafePictureListPresenterImpl presenter = new SafePictureListPresenterImpl();
        presenter.appContext = app;
        presenter.encryptKey = EncDecUtil.generateAesKey();
        presenter.loginPassword = PersonalService.getInstance(app).getUserName(app.getUserId());
        presenter.folderKey = "Images Files";
        File source = File.createTempFile("photo", ".jpg");
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        Files.write(source.toPath(), bytes);

        presenter.encryptFile(source.getPath(), source.getName(), 1, 1);

        List<SafeFile> files = SafeService.getInstance(app).getFiles(app.getUserId(), 1, EnumType.SafeFileType.PICTURE.code);
        assertEquals(1, files.size());
        byte[] stored = Files.readAllBytes(new File(files.get(0).getFilePath()).toPath());
        assertFalse(Arrays.equals(bytes, stored));
        String key = EncDecUtil.decryptText(files.get(0).getEncryptKey(), PersonalService.getInstance(app).getUserName(app.getUserId()));
        assertEquals(presenter.encryptKey, key);
        File out = File.createTempFile("plain", ".jpg");
        EncDecUtil.decryptFile(files.get(0).getFilePath(), out.getPath(), key);
        assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
    }
}
