/*
 * Builds and shows AppCompat alert dialogs and forwards each button click to an IDialogCallBack.
 * The two convenience methods fill in the button texts and call showCustomDialog, which does all
 * the building. They pass no input field, no dismiss listener and a non-cancelable flag. Only the
 * positive button reports input text; the negative and neutral callbacks receive null.
 */
package com.dortarex.mixin.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dortarex.mixin.R;

public class DialogUtil {
    /**
     * Holds the most recently created dialog; each showCustomDialog call replaces it.
     */
    private static AlertDialog dialog;

    public static void showConfirmDialog(Context context, String title, String message,
                                         final IDialogCallBack positiveCallBack,
                                         final IDialogCallBack negativeCallBack) {
        // A null neutral text leaves the neutral button hidden, so this dialog shows only the
        // confirm and cancel buttons, with labels from string resources.
        showCustomDialog(context, title, message, false,
                context.getString(R.string.confirm), context.getString(R.string.cancel), null, positiveCallBack, negativeCallBack, null, null, false);
    }

    public static void showThreeButtonDialog(Context context, String title, String message,
                                             String positiveButton, String negativeButton, String neutralButton,
                                             final IDialogCallBack positiveCallBack,
                                             final IDialogCallBack negativeCallBack, final IDialogCallBack neutralCallBack) {
        showCustomDialog(context, title, message, false, positiveButton, negativeButton, neutralButton,
                positiveCallBack, negativeCallBack, neutralCallBack, null, false);
    }

    public static void showCustomDialog(Context context, String title, String message, boolean showInput,
                                        String leftBtnText, String rightBtnText, String neutralBtnText,
                                        final IDialogCallBack positiveCallBack,
                                        final IDialogCallBack negativeCallBack, final IDialogCallBack neutralCallBack,
                                        DialogInterface.OnDismissListener dismissListener, boolean cancelable) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        // The input layout is inflated on every call, even when showInput is false, so the
        // positive callback reads from this field whether or not it is attached.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_edittext, null);
        final EditText editText = dialogView.findViewById(R.id.etDialogInput);
        // With cancelable false, back presses and outside touches do not close the dialog; only
        // the buttons do.
        builder.setCancelable(cancelable);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(leftBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveCallBack != null) {
                    // Passes the field's text as a String, or null if the layout has no such view;
                    // the dialog closes itself after a button listener returns.
                    positiveCallBack.onResult(editText != null ? editText.getText().toString() : null);
                }
            }
        }).setNegativeButton(rightBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (negativeCallBack != null) {
                    negativeCallBack.onResult(null);
                }
            }
        }).setNeutralButton(neutralBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (neutralCallBack != null) {
                    neutralCallBack.onResult(null);
                }
            }
        }).setOnDismissListener(dismissListener);
        // The input field is shown only when requested; otherwise the dialog shows just the title,
        // message and buttons.
        if (showInput) {
            builder.setView(dialogView);
        }
        dialog = builder.create();
        dialog.show();
    }
}
