/*
 * Changes the signed-in user's own nickname. validate rejects empty text and text whose
 * StringUtils.calculateLength exceeds UserConfig.maxNicknameLength, then submitRequest sends it
 * through editMyInfo. A successful response is written to PersonalService before delivery moves to
 * the main thread, where the view shows the new nickname as its hint.
 */
package com.dortarex.mixin.app.user.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.UserConfig;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.StringUtils;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class InputNickNamePresenterImpl extends AbstractInputPresenter {

    @Override
    boolean validate() {
        if (inputValue == null || inputValue.isEmpty()) {
            view.showToast(appContext.getString(R.string.nick_name_is_required));
            return false;
        }
        if (StringUtils.calculateLength(inputValue) > UserConfig.maxNicknameLength) {
            // The message doubles the limit, so a maxNicknameLength of 8 would read as 16.
            view.showToast(appContext.getString(R.string.nickname_not_space_max, UserConfig.maxNicknameLength * 2));
            return false;
        }
        return true;
    }

    @Override
    public void submitRequest() {
        view.showProgress(R.string.dialog_loading);
        // Only the first editMyInfo argument carries a value here.
        subscription = userModel.editMyInfo(inputValue, null, null)
                .map(new Func1<Result, Result>() {
                    @Override
                    public Result call(Result result) {
                        // The local nickname changes only when the server answers with error code
                        // "0".
                        if ("0".equals(result.getErrorCode())) {
                            PersonalService.getInstance(appContext)
                                    .updateNickname(appContext.getUserId(), inputValue);
                        }
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {
                    @Override
                    public void onNext(Result result) {
                        handleResult(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request only hides progress and logs; no message reaches the
                        // user.
                        view.hideProgress();
                        LogUtil.logError("dds_error", e.toString());
                        Logger.e(e.toString());
                    }

                    @Override
                    public void onCompleted() {

                    }

                    public void handleResult(Result result) {
                        view.hideProgress();
                        if ("0".equals(result.getErrorCode())) {
                            // Shows the submitted text, not a value read back from the server.
                            view.showHint(inputValue);
                        } else {
                            view.showToast(result.getErrorMsg());
                        }
                    }
                });
    }
}
