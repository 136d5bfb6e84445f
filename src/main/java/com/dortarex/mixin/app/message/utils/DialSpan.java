/*
 * Clickable span for a phone number. It draws in the set color without underline, and on click
 * opens the shared bottom dialog for that number.
 */
package com.dortarex.mixin.app.message.utils;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

//拨打电话
final class DialSpan extends ClickableSpan {
    int color;
    Context context;
    String phone;

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(color);
        ds.setUnderlineText(false);
    }


    @Override
    public void onClick(View widget) {
        // only one dialog at a time
        if (!TextViewUtil.dialogShown) {
            TextViewUtil.dialog.show3(context, phone);
            // Set before the dialog is closed; showBottomDialog flips it back through
            // toggleDialogShown when the call button is used or the dialog is cancelled.
            TextViewUtil.dialogShown = true;
        }
    }
}
