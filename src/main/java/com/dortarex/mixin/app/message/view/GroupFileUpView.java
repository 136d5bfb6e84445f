/*
 * MVP view that shows a list of UploadInfo records for group file uploads.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.base.mvp.view.BaseMvpView;
import com.dortarex.mixin.dbhelper.upload.UploadInfo;

import java.util.List;

public interface GroupFileUpView extends BaseMvpView {
    void showUploadList(List<UploadInfo> uploadInfos);
}
