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

    private IntegralInfo integralInfo;

    public MyInfoPresenterImpl(MyInfoView mineView) {
        this.userModel = new UserModelImpl();
        this.myInfoView = mineView;
    }

    public void loadUserInfo() {
        Observable.a(new Observable.OnSubscribe<UserBean>() {
            @Override
            public void a(Subscriber<? super UserBean> subscriber) {
                UserBean myInfo = PersonalService.getInstance(appContext).getUser(appContext.getUserId());
                UserDataDB userDataDB = new UserDataDB(appContext);
                integralInfo = userDataDB.getIntegralInfo(appContext.getUserId());
                myInfo.setLevelName(integralInfo.getLevelName());

                String mobile = myInfo.getMobile();
                String result = "";
                if (mobile != null && !mobile.isEmpty()) {
                    try {
                        result = EncDecUtil.aesEncryptDefault(mobile, "MOBILE_KEY_PLACEHOLDER");
                    } catch (Exception e) {
                        // hide mobile number and inform of decryption fail instead
                        result = appContext.getString(R.string.message_decrypt_fail);
                    }
                }
                myInfo.setMobile(result);
                subscriber.a_(myInfo);
                subscriber.l_();
            }
        })
                .b(Schedulers.c())
                .a(AndroidSchedulers.a())
                .b(new Subscriber() {
                    @Override
                    public void l_() {

                    }

                    @Override
                    public void a_(Object obj) {
                        handleUserInfo((UserBean) obj);
                    }

                    @Override
                    public void a(Throwable throwable) {
                        myInfoView.showStatus(R.string.app_exception);
                        Logger.b("error:" + throwable.toString());
                    }

                    public void handleUserInfo(UserBean userDetail) {
                        myInfoView.showUserInfo(userDetail, integralInfo);
                    }
                 });
    }

    public void updateSex(int sex) {
        myInfoView.showProgress(R.string.dialog_loading);
        userModel.editMyInfo(null,sex + "", null)
                .c(new Func1<Result, Result>() {
                    @Override
                    public Result a(Result result) {
                        if("0".equals(result.getErrorCode())) {
                            PersonalService.getInstance(appContext)
                                    .updateVipState(appContext.getUserId(), sex);
                        }
                        return result;
                    }
                })
                .a(AndroidSchedulers.a())
                .b(new Subscriber() {
                    @Override
                    public void l_() {

                    }

                    @Override
                    public void a(Throwable throwable) {
                        myInfoView.hideProgress();
                        myInfoView.showIntegral(~sex);
                        Logger.b(throwable.toString());

                    }

                    @Override
                    public void a_(Object obj) {
                        handleResult((Result) obj);
                    }

                    public void handleResult(Result result) {
                        myInfoView.hideProgress();
                        if (!"0".equals(result.getErrorCode()))
                        {
                            myInfoView.showIntegral(~sex);
                            myInfoView.showToast(result.getErrorMsg());
                        }
                    }
                 });
    }

    public void uploadAvatar(String thumbPath) {
        File file = new File(thumbPath);
        if (!file.exists()) return;
        myInfoView.showProgress(R.string.dialog_loading);
        userModel.personAvatar(appContext, appContext.getUserId(), thumbPath)
                .c(new Func1<Result, String>() {
                    @Override
                    public String a(Result result) {
                        String fileUrl = "";
                        if ("0".equals(result.getErrorCode())) {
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
                .a(AndroidSchedulers.a())
                .b(new Subscriber() {
                    @Override
                    public void l_() {

                    }

                    @Override
                    public void a_(Object obj) {
                        handleAvatar((String) obj);
                    }

                    @Override
                    public void a(Throwable throwable) {
                        myInfoView.hideProgress();
                        myInfoView.showStatus(R.string.app_error_http_time_out);
                    }

                    public void handleAvatar(String s) {
                        myInfoView.hideProgress();
                        if (!TextUtils.isEmpty(s)){
                            appContext.setAvatar(s);
                            myInfoView.showAvatar(s);
                        } else {
                            myInfoView.showStatus(R.string.upload_avatar_failed);
                        }
                    }
                 });

    }
}
