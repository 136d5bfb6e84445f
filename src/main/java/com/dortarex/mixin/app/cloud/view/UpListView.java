/*
 * View contract that receives the current list of upload tasks to display.
 */
package com.dortarex.mixin.app.cloud.view;

import com.dortarex.mixin.base.mvp.view.BaseMvpView;
import com.dortarex.mixin.dbhelper.upload.UploadInfo;

import java.util.List;

public interface UpListView extends BaseMvpView {
    void showUploadList(List<UploadInfo> tasks);
}
