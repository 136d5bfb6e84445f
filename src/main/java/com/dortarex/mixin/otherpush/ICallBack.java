/*
 * Callback through which a push channel reports the integer result of a token request.
 */
package com.dortarex.mixin.otherpush;

/**
 * 推送服务回调
 */
public interface ICallBack {
    void onTokenResult(int result);
}
