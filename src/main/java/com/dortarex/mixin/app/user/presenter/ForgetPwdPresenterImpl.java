/*
 * Drives the forgotten-password screen: sending an SMS captcha, resetting the password with a
 * captcha, resetting through verifyData with a captcha hash, and loading contact guesses for an
 * account. Each action shows progress on the view, calls a UserModelImpl request and moves
 * delivery to the Android main thread. It then hides progress and shows either a success state or
 * the server's error message. A result counts as successful only when its error code is the string
 * "0". Only the captcha and plain reset subscriptions are stored, and detachView cancels those
 * two.
 */
package com.dortarex.mixin.app.user.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.bean.GuessList;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.app.user.view.ForgetPwdView;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ForgetPwdPresenterImpl extends BaseMvpPresenter<ForgetPwdView> implements ForgetPwdPresenter {
    /**
     * Supplied by the caller; every request in this class goes through it.
     */
    private UserModelImpl userModel;
    /**
     * Held so detachView can unsubscribe a captcha request that is still in flight; each new
     * sendCaptcha call replaces it.
     */
    private Subscription sendCaptchaSubscription;
    private Subscription resetSubscription;

    public ForgetPwdPresenterImpl(UserModelImpl userModel) {
        this.userModel = userModel;
    }

    public void sendCaptcha(final String mobile, final String areaCode) {
        // The view is read once into a final local, which the anonymous subscriber below captures.
        final ForgetPwdView view = getView();
        view.showProgress(R.string.forget_pwd_send_captcha_loading);
        // The request type is FIND_PASSWORD; observeOn moves the callbacks onto the main thread so
        // they can touch the view.
        sendCaptchaSubscription = userModel.sendMobileCaptcha(appContext, mobile, areaCode, areaCode, EnumType.CaptchaType.FIND_PASSWORD.code)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {
                    @Override
                    public void onNext(Result result) {
                        handleResult(result);
                    }


                    @Override
                    public void onError(Throwable e) {
                        // A network failure shows the exception's toString text directly as a
                        // toast.
                        view.hideProgress();
                        view.showToast(e.toString());
                    }

                    @Override
                    public void onCompleted() {

                    }

                    public void handleResult(Result result) {
                        view.hideProgress();
                        // On success a status is shown, then the view is asked to show the
                        // code-sent state; any other code shows the server's message.
                        if (result.getErrorCode().equals("0")) {
                            view.showStatus(R.string.forget_pwd_send_captcha_success);
                            view.showCodeSent();
                        } else {
                            view.showToast(result.getErrorMsg());
                        }
                    }
                });
    }

    public void resetPassword(String mobile, String captcha, String newPwd) {
        final ForgetPwdView view = getView();
        view.showProgress(R.string.forget_pwd_reset_loading);
        // The server receives the MD5 hex digest of the new password, not the password itself.
        String md5Hex = EncDecUtil.md5Hex(newPwd);
        resetSubscription = userModel.resetPwd(mobile, captcha, md5Hex)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {
                    @Override
                    public void onNext(Result result) {
                        handleResult(result);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are logged twice, through LogUtil and Logger, and the user sees a
                        // generic socket error status rather than the exception text.
                        LogUtil.logError("dds_error", e.toString());
                        Logger.e(e.toString());
                        view.hideProgress();
                        view.showStatus(R.string.app_error_socket_exception);
                    }

                    public void handleResult(Result result) {
                        view.hideProgress();
                        if (result.getErrorCode().equals("0")) {
                            view.showStatus(R.string.forget_pwd_success_toast);
                            view.showResetSuccess();
                        } else {
                            view.showToast(result.getErrorMsg());
                        }
                    }
                });
    }

    /**
     * Like resetPassword, but sends the captcha together with captHex through verifyData; the
     * returned Subscription is not stored in a field.
     */
    public void resetPasswordWithCaptcha(String mobile, String captcha, String captHex, String newPwd) {
        final ForgetPwdView view = getView();
        view.showProgress(R.string.forget_pwd_reset_loading);
        String md5Hex = EncDecUtil.md5Hex(newPwd);
        userModel.verifyData(mobile, captcha, captHex, md5Hex)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {
                    @Override
                    public void onNext(Result result) {
                        handleResult(result);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e(e.toString());
                        view.hideProgress();
                        view.showStatus(R.string.app_error_socket_exception);
                    }

                    public void handleResult(Result result) {
                        view.hideProgress();
                        if (result.getErrorCode().equals("0")) {
                            view.showStatus(R.string.forget_pwd_success_toast);
                            view.showResetSuccess();
                        } else {
                            view.showToast(result.getErrorMsg());
                        }
                    }
                });
    }

    /**
     * Loads the contacts of the account that the "guess your contacts" reset asks about.
     */
    public void loadGuesses(String account) {
        // Uses a generic loading message; the result type here is GuessList rather than Result.
        final ForgetPwdView view = getView();
        view.showProgress(R.string.dialog_loading);
        userModel.getVerifyData(account)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GuessList>() {
                    @Override
                    public void onNext(GuessList guessList) {
                        view.hideProgress();
                        // Comparing from the constant side means a null error code lands in the
                        // else branch instead of throwing.
                        if ("0".equals(guessList.getErrorCode())) {
                            // The guesses list is handed to the view as returned, without
                            // filtering.
                            view.showGuesses(guessList.getGuesses());
                        } else {
                            view.showToast(guessList.getErrorMsg());
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e(e.toString());
                        view.hideProgress();
                        view.showStatus(R.string.app_error_socket_exception);
                    }
                });
    }

    @Override
    public void detachView() {
        // Cancels the two stored requests first so their callbacks stop, then lets the base class
        // detach.
        if (sendCaptchaSubscription != null && !sendCaptchaSubscription.isUnsubscribed())
            sendCaptchaSubscription.unsubscribe();
        if (resetSubscription != null && !resetSubscription.isUnsubscribed())
            resetSubscription.unsubscribe();
        super.detachView();
    }
}
