/*
 * Dialog callback that, whatever result arrives, starts a login through the activity's presenter.
 */
package com.dortarex.mixin.app.user.activity;

import com.dortarex.mixin.utils.IDialogCallBack;

class LoginConfirmCallback implements IDialogCallBack {
    LoginActivity activity;

    @Override
    public void onResult(Object o) {
        activity.presenter.login();
    }
}
