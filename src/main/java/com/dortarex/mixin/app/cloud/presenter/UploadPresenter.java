/*
 * Empty interface implemented by UploadPresenterImpl; it declares no methods.
 */
package com.dortarex.mixin.app.cloud.presenter;

public interface UploadPresenter {
}
