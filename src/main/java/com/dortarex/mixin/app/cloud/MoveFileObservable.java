/*
 * Emits once per subscription the entries that CloudService.queryFilesByIds finds for the
 * activity's folderId, as text, and its checkList, then completes; the activity field must be set
 * before subscribing.
 */
package com.dortarex.mixin.app.cloud;

import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

class MoveFileObservable implements Observable.OnSubscribe<List<CloudBaseInfo>> {

    MoveFileActivity activity;

    @Override
    public void call(Subscriber<? super List<CloudBaseInfo>> subscriber) {
        subscriber.onNext(CloudService.getInstance(activity.appContext).queryFilesByIds(Long.toString(activity.folderId), activity.checkList));
        subscriber.onCompleted();
    }
}
