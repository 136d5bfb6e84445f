/*
 * Contract for a safe-box file list with previews: attach a view with a type and folder key, then
 * load, encrypt single paths or batches, export and delete.
 */
package com.dortarex.mixin.app.safebox.presenter;

import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.view.ISafePreviewListView;

import java.util.List;

public interface SafePreviewListPresenter {
    void attachView(ISafePreviewListView view, int type, String folderKey);
    void loadSafeFiles();
    void encryptAndSave(String path);
    void importToSafe(List<String> paths);
    void exportFromSafe(List<SafeFile> files);
    void deleteSafeFiles(List<SafeFile> files);
}
