/*
 * Declares an interface with no methods that does not extend BaseMvpView.
 */
package com.dortarex.mixin.app.message.view;

public interface ContractView {
}
