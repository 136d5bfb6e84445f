/*
 * Result callback given both a parameter and an AlertDialog instance.
 */
package com.dortarex.mixin.utils;

import android.support.v7.app.AlertDialog;

public interface IDialogCallbackWithoutDismiss {
    void onResultWithDialog(Object param,AlertDialog dialog);
}
