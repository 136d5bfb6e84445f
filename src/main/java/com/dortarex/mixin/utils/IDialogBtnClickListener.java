/*
 * Dialog button click callback that receives the dialog, the button id and an extra parameter.
 */
package com.dortarex.mixin.utils;

import android.content.DialogInterface;

public interface IDialogBtnClickListener {
    void onClick(DialogInterface dialog, int which,Object param);
}
