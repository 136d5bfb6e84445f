/*
 * Shows an emitted list in the activity by refilling items in place, refreshing the adapter and
 * setting the title from folderName; errors are only logged. The activity field must be set first,
 * and nothing here hides the progress dialog or updates the shown folder.
 */
package com.dortarex.mixin.app.cloud;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;

import java.util.List;

import rx.Subscriber;

class MoveFileSubscriber extends Subscriber {

    MoveFileActivity activity;

    @Override
    public void onCompleted() {

    }

    @Override
    public void onNext(Object item) {
        showFolder((List)item);
    }

    @Override
    public void onError(Throwable throwable) {
        Logger.e(throwable.toString());
    }

    public void showFolder(List<CloudBaseInfo> list){
        activity.items.clear();
        activity.items.addAll(list);
        activity.adapter.notifyDataSetChanged();
        activity.setTitle(activity.folderName);
    }
}
