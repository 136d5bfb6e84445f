/*
 * Marker interface for the group file upload presenter; it declares no methods.
 */
package com.dortarex.mixin.app.message.presenter;

public interface GroupFileUpPresenter {
}
