/*
 * Button click listener that posts a message with what 0 to the handler when one is set, then
 * dismisses dialog, which must be assigned first.
 */
package com.dortarex.mixin.utils;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;

final class DialogCancelListener implements View.OnClickListener {
    Handler handler;
    Dialog dialog;

    @Override
    public void onClick(View v) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 0;
            handler.sendMessage(msg);
        }
        dialog.dismiss();
    }
}
