/*
 * OnSubscribe that, when subscribed, reads the locally stored cloud entries for the held id string
 * through CloudService, emits that one list and completes; it runs on whatever thread subscribes.
 */
package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.app.cloud.CloudService;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

class UploadToCloudPresenterImpl$4 implements Observable.OnSubscribe<List<CloudBaseInfo>> {
    String ids;
    UploadToCloudPresenterImpl presenter;

    @Override
    public void call(Subscriber<? super List<CloudBaseInfo>> subscriber) {
        subscriber.onNext(CloudService.getInstance(this.presenter.appContext).queryFilesByIds(this.ids, null));
        subscriber.onCompleted();
    }
}
