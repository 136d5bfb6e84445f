/*
 * MVP view contract that receives a list of safe files and is told when a refresh has finished.
 */
package com.dortarex.mixin.app.safebox.view;

import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

/**
 * 文件
 */
public interface ISafeOtherListView extends BaseMvpView {
    void showFiles(List<SafeFile> files);

    void onRefreshFinished();
}
