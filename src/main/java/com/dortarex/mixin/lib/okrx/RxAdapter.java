/*
 * Bridges the request builders to RxJava 1: adapt wraps a request and a Converter in a lazily
 * created Observable, and BaseRequest.transform is the usual entry. Whatever state the request
 * holds at subscription time is what gets sent.
 */
package com.dortarex.mixin.lib.okrx;

import com.dortarex.mixin.lib.okgo.convert.Converter;
import com.dortarex.mixin.lib.okgo.request.BaseRequest;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Runs a request as an Observable: each subscription executes the call on the subscribing thread,
 * emits the converted body once and completes. Unsubscribing cancels the call.
 */
public class RxAdapter<T> {

    public static <T> RxAdapter<T> create() {
        return new RxAdapter<>();
    }

    public Observable<T> adapt(final BaseRequest<?> request, final Converter<T> converter) {
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                final Call call;
                try {
                    // getCall can throw, e.g. on a malformed url, and that error reaches the
                    // subscriber before any cancel hook exists.
                    call = request.getCall();
                } catch (Exception e) {
                    subscriber.onError(e);
                    return;
                }
                // The hook is registered before execute, so unsubscribing during the blocking call
                // cancels it and makes execute throw.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        call.cancel();
                    }
                }));
                try {
                    Response response = call.execute();
                    T value;
                    try {
                        // A non-2xx status becomes an IOException, and the finally block closes
                        // the response on both paths.
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code() + " " + request.getUrl());
                        }
                        value = converter.convertResponse(response);
                    } finally {
                        response.close();
                    }
                    // Nothing is emitted to a subscriber that has left, and an exception caused by
                    // cancelling is dropped the same way.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(value);
                        subscriber.onCompleted();
                    }
                } catch (Throwable e) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(e);
                    }
                }
            }
        });
    }
}
