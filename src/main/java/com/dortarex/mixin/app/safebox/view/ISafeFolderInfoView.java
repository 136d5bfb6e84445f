/*
 * MVP view contract for showing one folder and being told when that folder is updated or deleted.
 */
package com.dortarex.mixin.app.safebox.view;

import com.dortarex.mixin.app.safebox.bean.Folder;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

/**
 * 文件夹详情
 */
public interface ISafeFolderInfoView extends BaseMvpView {
    void showFolder(Folder folder);

    void onFolderUpdated();

    void onFolderDeleted();
}
