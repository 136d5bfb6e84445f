/*
 * Callback that reports success with no value, or failure with an error message.
 */
package com.dortarex.mixin.utils;

public interface ICallBack {

    void onSuccess();
    void onError(String error);
}
