/*
 * Empty registration presenter interface; it declares no methods.
 */
package com.dortarex.mixin.app.user.presenter;

public interface RegisterPresenter {

}
