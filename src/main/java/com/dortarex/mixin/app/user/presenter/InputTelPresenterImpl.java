/*
 * Changes the user's phone number. validate requires non-empty text that StringUtils.isValidTel
 * accepts. submitRequest encrypts it with EncDecUtil.aesEncrypt and sends the ciphertext as the
 * third editMyInfo argument. On success the encrypted value, not the plain number, is saved
 * through PersonalService before delivery moves to the main thread.
 */
package com.dortarex.mixin.app.user.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class InputTelPresenterImpl extends AbstractInputPresenter {
    @Override
    boolean validate() {
        if (inputValue == null || inputValue.isEmpty()) {
            view.showToast(appContext.getString(R.string.tel_is_required));
            return false;
        }
        if (!StringUtils.isValidTel(inputValue)) {
            view.showToast(appContext.getString(R.string.check_tel_format));
            return false;
        }
        return true;
    }

    @Override
    public void submitRequest() {
        // The phone number is sent and stored encrypted
        final String encrypted;
        try {
            // Encryption happens before the progress dialog, so a failure here returns with only a
            // toast and no dialog left open.
            encrypted = EncDecUtil.aesEncrypt(inputValue, "YOUR_AES_KEY");
        } catch (Exception e) {
            e.printStackTrace();
            // The toast is a fixed prefix followed by the exception message.
            view.showToast("修改失败," + e.getMessage());
            return;
        }
        view.showProgress(R.string.dialog_loading);
        // The first two editMyInfo arguments are null, so only the phone field carries a value.
        subscription = userModel.editMyInfo(null, null, encrypted)
                .map(new Func1<Result, Result>() {
                    @Override
                    public Result call(Result result) {
                        if ("0".equals(result.getErrorCode())) {
                            // Stores the encrypted string, matching what was sent to the server.
                            PersonalService.getInstance(appContext)
                                    .updateTel(appContext.getUserId(), encrypted);
                        }
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {


                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Result result) {
                        handleResult(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure only hides progress and logs; the user sees no message.
                        view.hideProgress();
                        LogUtil.logError("dds_error", e.toString());
                        Logger.e(e.toString());
                    }

                    public void handleResult(Result result) {
                        view.hideProgress();
                        if ("0".equals(result.getErrorCode())) {
                            // The hint shows the plain number the user typed, while storage holds
                            // the encrypted form.
                            view.showHint(inputValue);
                        } else {
                            view.showToast(result.getErrorMsg());
                        }
                    }
                });
    }
}
