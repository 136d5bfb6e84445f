/*
 * Registers an account in a single step: register() checks name, account, password, confirmation,
 * email and remark in that order and stops at the first failure with a message. If all pass, the
 * password is hashed on the calling thread, while the RSA value and the blocking registerSync call
 * run on the io scheduler; the outcome is reported on the main thread.
 */
package com.dortarex.mixin.app.user.presenter;

import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.app.user.view.RegisterView2;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.config.UserConfig;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RegisterPresenterImpl2 extends BaseMvpPresenter<RegisterView2> {

    private UserModelImpl userModel;

    public RegisterPresenterImpl2() {
        userModel = new UserModelImpl();
    }

    public void register() {
        RegisterView2 view = getView();

        String name = view.getName();
        if (TextUtils.isEmpty(name)) {
            view.showStatus(R.string.name_not_null_tips);
            return ;
        }

        String account = view.getAccount();
        if (TextUtils.isEmpty(account)) {
            view.showStatus(R.string.account_not_null_tips);
            return ;
        }

        // The account length must lie between a fixed 3 and the configured maximum, both
        // inclusive, and the same numbers appear in the error text.
        int maxNameLength = (int) UserConfig.maxNameLength;
        long length = StringUtils.getLength((CharSequence) account);
        if (length < 3 || length > maxNameLength){
            view.showToast(appContext.getString(R.string.register_account_error, 3, maxNameLength));
            return ;
        }

        String password = view.getPassword();
        if (TextUtils.isEmpty(password)) {
            view.showStatus(R.string.password_not_null_tips);
            return ;
        }
        int minLength = (int) UserConfig.minPasswordLength;
        int maxLength = (int) UserConfig.maxPasswordLength;

        long passwordLength = StringUtils.getLength((CharSequence) password);
        if (passwordLength < minLength || passwordLength > maxLength) {
            view.showToast(appContext.getString(R.string.register_password_length_error, minLength, maxLength));
            return ;
        }

        String confirmPassword = view.getConfirmPassword();
        // The password and confirmation must match exactly; only then is the email format checked.
        if (! password.equals(confirmPassword)) {
            view.showStatus(R.string.register_password_not_match);
            return ;
        }

        String email = view.getEmail();
        if (!StringUtils.isEmail(email)) {
            view.showStatus(R.string.email_error);
            return ;
        }

        String hashedPassword = EncDecUtil.md5Hex(password);
        String remark = view.getRemark();
        // Remarks longer than 40 are refused; exactly 40 is allowed.
        if (StringUtils.getLength((CharSequence) remark) >
                40) {
            view.showToast(appContext.getString(R.string.remarks_not_space_max, 40));
            return ;
        }
        view.showProgress(R.string.register_loading);
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                String eum2 = EncDecUtil.rsaEncryptWithKeyPair(account, hashedPassword, appContext.getSessionKey());
                UserBean user = userModel.registerSync(name, account, hashedPassword, email, remark, appContext.getSessionKey(), appContext.getPackageInfo2().versionName, eum2);
                // A null result is turned into an error so the view reports failure.
                if (user == null) {
                    subscriber.onError(new Exception("返回错误"));
                } else {
                    subscriber.onNext(user);
                }
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Object obj) {
                        handleRegisterSuccess((UserBean) obj);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.e(throwable.toString());
                        view.hideProgress();
                        view.onRegisterFailed();
                    }

                    // Any non-null UserBean counts as success; its error code is not examined.
                    public void handleRegisterSuccess(UserBean user) {
                        view.hideProgress();
                        view.onRegisterSuccess();
                    }
                 });
    }
}
