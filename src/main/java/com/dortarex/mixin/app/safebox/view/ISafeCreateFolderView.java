/*
 * MVP view callback a presenter calls once a new safe-box folder has been created.
 */
package com.dortarex.mixin.app.safebox.view;

import com.dortarex.mixin.base.mvp.view.BaseMvpView;

/**
 * 创建文件夹
 */
public interface ISafeCreateFolderView extends BaseMvpView {
    void onFolderCreated();
}
