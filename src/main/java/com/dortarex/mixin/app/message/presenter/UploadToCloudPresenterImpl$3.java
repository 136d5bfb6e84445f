/*
 * Subscriber that passes each emitted list of cloud entries to the presenter's view through
 * showCloudFiles, reading the view from its presenter field; errors and completion are ignored.
 */
package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;

import java.util.List;

import rx.Subscriber;

class UploadToCloudPresenterImpl$3 extends Subscriber<List<CloudBaseInfo>> {
    UploadToCloudPresenterImpl presenter;

    @Override
    public void onNext(List<CloudBaseInfo> cloudBaseInfos) {
        deliverCloudList(cloudBaseInfos);
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onCompleted() {
    }

    public void deliverCloudList(List<CloudBaseInfo> cloudBaseInfos) {
        this.presenter.view.showCloudFiles(cloudBaseInfos);
    }
}
