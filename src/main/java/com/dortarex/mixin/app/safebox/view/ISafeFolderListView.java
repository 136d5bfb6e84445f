/*
 * MVP view contract that receives a list of folders from a presenter for display.
 */
package com.dortarex.mixin.app.safebox.view;

import com.dortarex.mixin.app.safebox.bean.Folder;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

/**
 * 文件夹列表
 */
public interface ISafeFolderListView extends BaseMvpView {
    void showFolders(List<Folder> folders);
}
