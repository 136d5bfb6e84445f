/*
 * Drives the profile screen: loads the stored user on the io scheduler and hands it to the view,
 * toggles a visibility setting on the server, and uploads a new avatar. Each action builds its own
 * RxJava chain, applies local database changes before switching to the main thread and only then
 * updates the view. The view is passed in the constructor and used directly instead of getView(),
 * and integralInfo is shared between the background loader and the main-thread callback.
 */
package com.dortarex.mixin.app.user.presenter;

import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.IntegralInfo;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.app.user.view.MyInfoView;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.dbhelper.UserDataDB;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MyInfoPresenterImpl  extends BaseMvpPresenter<MyInfoView> implements MyInfoPresenter{

    private UserModelImpl userModel;

    private MyInfoView myInfoView;

    /**
     * Written on the io thread in loadUserInfo and read in the main-thread callback, which runs
     * after onNext so the value is already set.
     */
    private IntegralInfo integralInfo;

    public MyInfoPresenterImpl(MyInfoView mineView) {
        this.userModel = new UserModelImpl();
        this.myInfoView = mineView;
    }

    /**
     * The user's email field is overwritten with the integral level name and the mobile field with
     * its decrypted text before the bean is shown.
     */
    public void loadUserInfo() {
        Observable.create(new Observable.OnSubscribe<UserBean>() {
            @Override
            public void call(Subscriber<? super UserBean> subscriber) {
                UserBean myInfo = PersonalService.getInstance(appContext).getUser(appContext.getUserId());
                UserDataDB userDataDB = new UserDataDB(appContext);
                integralInfo = userDataDB.getIntegralInfo(appContext.getUserId());
                myInfo.setEmail(integralInfo.getLevelName());

                // A null or empty mobile becomes an empty string; a failed decryption replaces it
                // with the decrypt-failure text rather than the encrypted value.
                String mobile = myInfo.getMobile();
                String result = "";
                if (mobile != null && !mobile.isEmpty()) {
                    try {
                        result = EncDecUtil.aesDecryptDefault(mobile, "MOBILE_KEY_PLACEHOLDER");
                    } catch (Exception e) {
                        // hide mobile number and inform of decryption fail instead
                        result = appContext.getString(R.string.message_decrypt_fail);
                    }
                }
                myInfo.setMobile(result);
                subscriber.onNext(myInfo);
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
                        handleUserInfo((UserBean) obj);
                    }

                    // Errors from reading the user or integral data end here with a generic
                    // message.
                    @Override
                    public void onError(Throwable throwable) {
                        myInfoView.showStatus(R.string.app_exception);
                        Logger.e("error:" + throwable.toString());
                    }

                    public void handleUserInfo(UserBean userDetail) {
                        myInfoView.showUserInfo(userDetail, integralInfo);
                    }
                 });
    }

    /**
     * The sex value is sent as the second field of editMyInfo and, on code "0", stored locally
     * through updateVipState.
     */
    public void updateTelVisible(int sex) {
        myInfoView.showProgress(R.string.dialog_loading);
        userModel.editMyInfo(null,sex + "", null)
                .map(new Func1<Result, Result>() {
                    @Override
                    public Result call(Result result) {
                        if("0".equals(result.getErrorCode())) {
                            PersonalService.getInstance(appContext)
                                    .updateVipState(appContext.getUserId(), sex);
                        }
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        myInfoView.hideProgress();
                        // On failure the switch is restored to the opposite value, assuming 0 and
                        // 1 only: sex 1 shows 0, sex 0 shows 1.
                        myInfoView.showTelVisible(1 - sex);
                        Logger.e(throwable.toString());

                    }

                    @Override
                    public void onNext(Object obj) {
                        handleResult((Result) obj);
                    }

                    public void handleResult(Result result) {
                        myInfoView.hideProgress();
                        // A non-"0" code reverts the switch the same way as a network error and
                        // also shows the server message.
                        if (!"0".equals(result.getErrorCode()))
                        {
                            myInfoView.showTelVisible(1 - sex);
                            myInfoView.showToast(result.getErrorMsg());
                        }
                    }
                 });
    }

    /**
     * Returns silently, without progress, if the file is missing.
     */
    public void uploadAvatar(String thumbPath) {
        File file = new File(thumbPath);
        if (!file.exists()) return;
        myInfoView.showProgress(R.string.dialog_loading);
        userModel.personAvatar(appContext, appContext.getUserId(), thumbPath)
                .map(new Func1<Result, String>() {
                    @Override
                    public String call(Result result) {
                        // An empty string is the failure signal: it stays empty unless the code is
                        // "0" and the result value contains a fileUrl entry.
                        String fileUrl = "";
                        if ("0".equals(result.getErrorCode())) {
                            // The result value is serialised to JSON and parsed back into a map to
                            // read fileUrl, which is then stored locally through updateDepartment.
                            String json = JsonUtil.object2Json(result.getValue());
                            if (StringUtils.isNotEmpty(json)) {
                                Map<String, Object> map = JsonUtil.json2Map(json);
                                if (map.get("fileUrl") != null){
                                    fileUrl = (String) map.get("fileUrl");
                                    PersonalService.getInstance(appContext).updateDepartment(appContext.getUserId(),fileUrl);
                                }
                            }
                        }
                        return fileUrl;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Object obj) {
                        handleAvatar((String) obj);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        myInfoView.hideProgress();
                        myInfoView.showStatus(R.string.app_error_http_time_out);
                    }

                    // A non-empty URL becomes the display name and is shown; an empty one reports
                    // an upload failure.
                    public void handleAvatar(String s) {
                        myInfoView.hideProgress();
                        if (!TextUtils.isEmpty(s)){
                            appContext.setDisplayName(s);
                            myInfoView.showAvatar(s);
                        } else {
                            myInfoView.showStatus(R.string.upload_avatar_failed);
                        }
                    }
                 });

    }
}
