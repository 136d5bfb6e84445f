/*
 * Marker presenter type with no methods, implemented by IntegralTransactionPresenterImpl.
 */
package com.dortarex.mixin.app.integral.presenter;

public interface IIntegralTransactionPresenter {

}
