/*
 * Empty interface that declares no methods for its implementers.
 */
package com.dortarex.mixin.app.message.presenter;

public interface IUploadToCloudPresenter {

}
