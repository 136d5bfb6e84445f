/*
 * Observable source that, on subscription, reads the packages with the NOT status for userId from
 * the local package store, emits that one list and completes; userId and presenter must be set
 * before subscribing.
 */
package com.dortarex.mixin.app.emoticon.presenter;

import com.dortarex.mixin.app.emoticon.FacesDataPageUtil;
import com.dortarex.mixin.app.emoticon.bean.FacesPackageBeanList;
import com.dortarex.mixin.config.EnumType;

import rx.Observable;
import rx.Subscriber;

class EmojiStorePresenterImpl$2 implements Observable.OnSubscribe<FacesPackageBeanList> {
    long userId;
    EmojiStorePresenterImpl presenter;
    @Override
    public void call(Subscriber<? super FacesPackageBeanList> subscriber) {
        subscriber.onNext(FacesDataPageUtil.getInstance(presenter.appContext)
                .queryPackages(userId, EnumType.FileControlStatus.NOT.code,false));
        subscriber.onCompleted();
    }}
