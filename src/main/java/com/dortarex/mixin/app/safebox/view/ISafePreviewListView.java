/*
 * MVP view contract for a preview list of safe files, with calls to show and hide a loading
 * indicator.
 */
package com.dortarex.mixin.app.safebox.view;

import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

/**
 * 图片预览
 */
public interface ISafePreviewListView extends BaseMvpView {
    void showFiles(List<SafeFile> files);

    void showLoading();

    void hideLoading();
}
