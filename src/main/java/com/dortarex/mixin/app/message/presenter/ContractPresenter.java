/*
 * Empty interface that declares no methods or constants.
 */
package com.dortarex.mixin.app.message.presenter;

public interface ContractPresenter {
}
