/*
 * Empty interface implemented by GroupListPresenterImpl; it declares no methods.
 */
package com.dortarex.mixin.app.message.presenter;

public interface GroupListPresenter {

}
