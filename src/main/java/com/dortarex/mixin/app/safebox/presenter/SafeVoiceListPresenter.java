/*
 * Declares the voice list operations a view can drive: loading the list, decrypting one file,
 * cancelling that decryption, exporting and deleting.
 */
package com.dortarex.mixin.app.safebox.presenter;

import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.view.ISafeVoiceListView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;

import java.util.List;

/**
 * 安全存储语音文件列表
 */
public interface SafeVoiceListPresenter extends Presenter<ISafeVoiceListView>{

    void loadSafeVoiceList();

    void exportSafeFiles(List<SafeFile> files);

    void decryptFile(SafeFile safeFile);

    void cancelDecrypt();

    void deleteSafeFiles(List<SafeFile> safeFiles);
}
