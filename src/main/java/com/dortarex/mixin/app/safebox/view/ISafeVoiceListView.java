/*
 * MVP view contract for a voice list that shows a list of files, a single chosen file, or an empty
 * state.
 */
package com.dortarex.mixin.app.safebox.view;

import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

/**
 * 语音列表
 */
public interface ISafeVoiceListView extends BaseMvpView {
    void showFiles(List<SafeFile> safeFiles);

    void showFile(SafeFile safeFile);

    void showEmpty();
}
