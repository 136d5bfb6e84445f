/*
 * Empty marker interface implemented by the presenter for the other safe-box file types.
 */
package com.dortarex.mixin.app.safebox.presenter;

public interface SafeOtherListPresenter {
}
