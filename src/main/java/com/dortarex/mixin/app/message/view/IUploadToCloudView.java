/*
 * MVP view listing CloudBaseInfo entries for upload. It shows a first list, appends later ones,
 * and hides its own progress indicator.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface IUploadToCloudView extends BaseMvpView {
    void showCloudFiles(List<CloudBaseInfo> lists);
    void appendCloudFiles(List<CloudBaseInfo> lists);
    void hideProgress3();
}
