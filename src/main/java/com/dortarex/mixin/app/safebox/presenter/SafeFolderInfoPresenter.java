/*
 * Marker interface for the folder info presenter.
 */
package com.dortarex.mixin.app.safebox.presenter;

public interface SafeFolderInfoPresenter {

}
