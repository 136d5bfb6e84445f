/*
 * Contract for loading a safe file's detail and saving edits back to it.
 */
package com.dortarex.mixin.app.safebox.presenter;

import com.dortarex.mixin.app.safebox.bean.SafeFile;

public interface SafeFileDetailPresenter {
    void loadDetail(long safeFileId);

    void saveDetail(SafeFile safeFile, String thumbnailPath, String filePath);
}
