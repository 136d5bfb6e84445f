/*
 * RxJava subscriber for a package list: each non-null, non-empty list goes to the presenter's
 * view, errors are only logged, and completion does nothing.
 */
package com.dortarex.mixin.app.emoticon.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.app.emoticon.bean.FacesPackageBeanList;

import rx.Subscriber;

class EmojiStorePresenterImpl$1 extends Subscriber<FacesPackageBeanList> {
    EmojiStorePresenterImpl presenter;
    @Override
    public void onCompleted() {
    }

    @Override
    public void onNext(FacesPackageBeanList facesPackageBeanList) {
        showPackages(facesPackageBeanList);
    }

    @Override
    public void onError(Throwable throwable) {
        Logger.e(throwable.toString());
    }

    public void showPackages(FacesPackageBeanList facesPackageBeanList){
        // presenter must be assigned before onNext runs, since it is dereferenced here; a null or
        // empty list leaves the view untouched.
        if (facesPackageBeanList != null && facesPackageBeanList.getItems().size()>0) {
            presenter.getView().showFacesPackages(facesPackageBeanList.getItems());
        }
    }
}
