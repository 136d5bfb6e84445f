/*
 * MVP view contract for showing one safe file that a presenter supplies.
 */
package com.dortarex.mixin.app.safebox.view;

import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

/**
 * 文件详情
 */
public interface ISafeFileDetailView extends BaseMvpView {
    void showFile(SafeFile file);
}
