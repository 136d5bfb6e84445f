/*
 * Contract for loading the safe box folder list and deleting one folder.
 */
package com.dortarex.mixin.app.safebox.presenter;

import com.dortarex.mixin.app.safebox.bean.Folder;

public interface SafeFolderListPresenter {

    /**
     * 获取文件价列表
     */
    void loadFolders();

    /**
     * 删除文件夹
     */
    void deleteFolder(Folder folder);
}
