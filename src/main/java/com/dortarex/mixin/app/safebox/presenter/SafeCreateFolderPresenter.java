/*
 * Contract for creating a safe box folder of a given type and name.
 */
package com.dortarex.mixin.app.safebox.presenter;

public interface SafeCreateFolderPresenter {

    /**
     * 创建文件夹
     */
    void createFolder(int type, final String name);
}
