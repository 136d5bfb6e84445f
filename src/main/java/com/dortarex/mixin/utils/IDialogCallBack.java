/*
 * Single-method result callback; DialogUtil passes input text or null as its parameter.
 */
package com.dortarex.mixin.utils;

public interface IDialogCallBack {

    void onResult(Object param);
}
