/*
 * Runs a multi-step registration whose steps depend on the region found at construction. In China
 * the user first passes validateForm, requests a captcha through sendCaptcha and then submits it
 * via submitRegister; elsewhere sendCaptcha goes straight to registration without a captcha. Form
 * values are stored in fields by validateForm and read by doRegister, so validateForm must run
 * first. A separate checkAccount call asks the server whether an account name is valid, and
 * detachView cancels tracked requests.
 */
package com.dortarex.mixin.app.user.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.app.user.view.RegisterView1;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.UserConfig;
import com.dortarex.mixin.utils.CountyUtil;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class RegisterPresenterImpl extends BaseMvpPresenter<RegisterView1> implements RegisterPresenter {

    private UserModelImpl userModel;
    /**
     * Country code read once in the constructor; CountyUtil.isChina on it decides whether phone
     * and captcha are required.
     */
    private String region;
    private String account;
    private String phone;
    /**
     * Holds the raw password from validateForm; doRegister hashes it into a local variable and
     * never changes this field.
     */
    private String password;
    private String inviteCode;
    private Subscription captchaSubscription;
    private Subscription uploadSubscription;
    private Subscription registerSubscription;
    private String loginName;
    private String captcha;
    private String email;

    public RegisterPresenterImpl(UserModelImpl userModel) {
        this.userModel = userModel;
        this.region = UIHelper.getCountryCode((Context) appContext);
    }

    /**
     * The value checked is the one view.getPassword() returns; it must pass isValidAccount and be
     * at least 6 long before the server is asked.
     */
    public void checkAccount() {
        RegisterView1 view = getView();

        String account = view.getPassword();
        if (StringUtils.isValidAccount(account) && account.length() >= 6){
            uploadSubscription = userModel.validName(appContext, account)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Result>() {
                        @Override
                        public void call(Result result) {
                            // Code "0" moves the view on via jumpToLogin; any server message or
                            // network failure is shown through setPhone.
                            if ("0".equals(result.getErrorCode())){
                                view.jumpToLogin();
                            }else {
                                view.setPhone("" + result.getErrorMsg());
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            view.setPhone(appContext.getString(R.string.app_error_network_not_connected));
                        }
                    });
        } else {
            // 账号格式不正确
            view.setPhone(appContext.getString(R.string.register_account_error, UserConfig.minNameLength, UserConfig.maxNameLength));
        }
    }

    public void sendCaptcha() {
        RegisterView1 view = getView();
        boolean validate = validateForm();
        if (!validate) {
            return;
        } else {
            // Outside China no captcha is sent and registration is submitted immediately.
            if (CountyUtil.isChina(region)) {
                view.showProgress(R.string.register_send_captcha_loading);
                // The captcha request is sent with the phone and the BIND_EMAIL captcha type;
                // success starts the view's countdown.
                userModel.sendMobileCaptcha(appContext,
                        null,
                        phone,
                        email,
                        EnumType.CaptchaType.BIND_EMAIL.code)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Result>() {
                            @Override
                            public void call(Result result) {
                                view.hideProgress();
                                if ("0".equals(result.getErrorCode())) {
                                    // 发送成功
                                    view.startCountdown();
                                } else {
                                    String errorType = result.getErrorMsg();
                                    view.showToast(errorType);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Logger.e(throwable.getMessage());
                                view.hideProgress();
                                view.showToast(appContext.getString(R.string.app_error_http_time_out));
                            }
                        });
            } else {
                submitRegister();
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure: account presence and length, the phone in
     * China, then password presence and length. Each accepted value is kept in a field for
     * doRegister.
     */
    public boolean validateForm() {
        RegisterView1 view = getView();
        account = view.getPassword();
        if (TextUtils.isEmpty(account)) {
            view.showStatus(R.string.account_not_null_tips);
            return false;
        }

        int minNameLength = (int) UserConfig.minNameLength;
        int maxNameLength = (int) UserConfig.maxNameLength;

        // Both bounds are inclusive; with a minimum of 6, a 5-long account fails and a 6-long one
        // passes.
        long length = StringUtils.getLength((CharSequence) account);
        if (length < minNameLength || length > maxNameLength){
            view.showToast(appContext.getString(R.string.register_account_error, minNameLength, maxNameLength));
            return false;
        }

        if (CountyUtil.isChina(region)) {
            // In China the phone is read through view.hideEmpty() and must satisfy isMobile.
            phone = view.hideEmpty();
            if (!StringUtils.isMobile(phone)) {
                view.showStatus(R.string.tel_error);
                return false;
            }
        }
        password = view.getCode();
        if (TextUtils.isEmpty(password)) {
            view.showStatus(R.string.password_not_null_tips);
            return false;
        }
        int minLength = (int)UserConfig.minPasswordLength;
        int maxLength = (int)UserConfig.maxPasswordLength;

        long passwordLength = StringUtils.getLength((CharSequence) password);
        if (passwordLength < minLength || passwordLength > maxLength) {
            view.showToast(appContext.getString(R.string.register_password_length_error, minLength, maxLength));
            return false;
        }
        return true;
    }

    /**
     * Only China needs a captcha, read from view.getConfirmPassword(); elsewhere captcha keeps its
     * previous value, null at first.
     */
    public void submitRegister() {
        RegisterView1 view = getView();
        if (CountyUtil.isChina(region)) {
            captcha = view.getConfirmPassword();
            if (TextUtils.isEmpty(captcha)) {
                view.showStatus(R.string.captcha_null);
                return;
            }
        }
        doRegister(view);
    }

    /**
     * The md5Hex of the stored password is sent, together with eum2, an RSA value built from
     * account, hash and session key; the login name is the account and the invite code is always
     * empty.
     */
    public void doRegister(RegisterView1 view) {
        view.showProgress(R.string.register_loading);
        String password = EncDecUtil.md5Hex(this.password);
        String eum2 = EncDecUtil.rsaEncryptWithKeyPair(account, password, appContext.getSessionKey());
        loginName = account;
        inviteCode = "";
        view.showProgress(R.string.register_loading);
        registerSubscription = userModel.register(appContext,
                account, password, eum2, loginName, email, phone, captcha, inviteCode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<UserBean>() {
                    @Override
                    public void call(UserBean user) {
                        view.hideProgress();

                        // On success the session id is cleared, the picture path from the view is
                        // uploaded for the new user id and the account is saved before the view
                        // moves on.
                        if (user.getErrorCode().equals("0")) {
                            SPConfig.setMixinSessionId(appContext, "");
                            String picPath = view.getInviteCode();
                            // 上传本地图片
                            uploadFile(user.getUserId(), picPath);
                            appContext.setAccount(user.getUsername());
                            view.showCheckError();
                        } else {
                            // 注册失败
                            view.showToast(user.getErrorMsg());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.e(throwable.getMessage());
                        view.hideProgress();
                        // The raw exception message is what the user sees on a request failure.
                        view.showToast(throwable.getMessage());
                    }
                });
    }

    /**
     * Missing files are skipped; the upload result is ignored and errors are only logged. This
     * request is not stored in a field, so detachView does not cancel it.
     */
    private void uploadFile(long userId, String path) {
        File file = new File(path);
        if (!file.exists()) return;
        userModel.personAvatar(appContext, userId, path)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Object obj) {
                        handleResult((Result) obj);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.e(throwable.toString());
                    }

                    public void handleResult(Result result) {
                    }
                 });
    }


    /**
     * All three tracked subscriptions are cancelled before the base class detaches the view.
     */
    @Override
    public void detachView() {
        if (captchaSubscription != null && !captchaSubscription.isUnsubscribed()) {
            captchaSubscription.unsubscribe();
        }
        if (registerSubscription != null && !registerSubscription.isUnsubscribed()) {
            registerSubscription.unsubscribe();
        }
        if (uploadSubscription != null && !uploadSubscription.isUnsubscribed()) {
            uploadSubscription.unsubscribe();
        }
        super.detachView();
    }
}
