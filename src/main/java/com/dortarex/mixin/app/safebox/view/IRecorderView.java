/*
 * MVP view contract through which a presenter tells the recorder screen whether recording is
 * running.
 */
package com.dortarex.mixin.app.safebox.view;

import com.dortarex.mixin.base.mvp.view.BaseMvpView;

public interface IRecorderView extends BaseMvpView {
    /**
     * 设置是否正在录音
     *
     * @param isRecording
     */
    void setRecording(boolean isRecording);
}
