/*
 * Dialog callback that finishes the held MessageGroupDetail on any result and ignores the result
 * object.
 */
package com.dortarex.mixin.app.message.activity;

import com.dortarex.mixin.utils.IDialogCallBack;

class FinishOnConfirm implements IDialogCallBack {
    MessageGroupDetail activity;

    @Override
    public void onResult(Object object) {
        activity.finish();
    }
}
