package com.dortarex.mixin.app.safebox.presenter;

/**
 * Declares no methods, so this type by itself exposes no operations.
 */
public interface SafeRecorderPresenter {
}
