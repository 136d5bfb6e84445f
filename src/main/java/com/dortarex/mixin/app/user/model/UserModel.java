/*
 * Declares the user-side server requests: sign-in and certificate requests, registration and
 * captcha, profile, group and contact settings, and points. Every call except registerSync returns
 * an rx Observable of its typed reply, so callers get the result by subscribing.
 */
package com.dortarex.mixin.app.user.model;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.user.bean.GuessList;
import com.dortarex.mixin.app.user.bean.IntegralDetailList;
import com.dortarex.mixin.app.user.bean.IntegralExchangeList;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.bean.Result;

import rx.Observable;

/**
 * Account, profile, group-setting and points requests; UserModelImpl sends them to the server.
 */
public interface UserModel {

    Observable<UserBean> login(AppContext context, String uid, String pass, String token, String ecert,
                               String localIp, int sdk);

    Observable<UserBean> getSCert(String uid, String csr);

    Observable<UserBean> getECert(String uid, int cid, String pass, String strCsr);

    Observable<Result> validName(AppContext context, String user);

    Observable<Result> sendMobileCaptcha(AppContext context, String uid, String mobile, String email, int type);

    Observable<UserBean> register(AppContext context, String uid, String pass, String strCsr, String nickname,
                                  String email, String mobile, String captcha, String queryId);

    Observable<Result> resetPwd(String uid, String uid2, String pass);

    Observable<Result> getSettingInfo();

    Observable<Result> editMyInfo(String nickname, String hideMobile, String mobile);

    /**
     * Group edits name the group by its numeric id, while members are named by username, as in
     * deleteGroupMember.
     */
    Observable<Result> editGroupName(long groupId, String newName);

    Observable<Result> editGroupInvite(long groupId, int joinWay);

    Observable<Result> editGroupAvatar(long groupId, String imagePath);

    Observable<Result> editGroupSetting(long groupId, String remark, int recvNotify, int isTop);

    Observable<Result> deleteGroupMember(long groupId, String username);

    Observable<Result> editMark(long contactId, String mark);

    Observable<Result> feedbackInvitation(String username);

    Observable<IntegralDetailList> getIntegralDetail(int lastID);

    Observable<Result> donateIntegral(long targetId, long credit);

    Observable<IntegralExchangeList> getIntegralShop(AppContext context);

    /**
     * This is the only call that hands back its result directly rather than as an Observable, so
     * the caller waits until it has the bean.
     */
    UserBean registerSync(String name, String uid, String pass, String email, String queryId, String mobile,
                          String captcha, String strCsr);

    /**
     * Here the person is named by a long uid, while login and registration take uid as a string.
     */
    Observable<Result> personAvatar(AppContext context, long uid, String avatarPath);

    Observable<GuessList> getVerifyData(String uid);

    Observable<Result> verifyData(String uid, String guessId, String guessName, String pass);

    Observable<Result> serialKey(String uid);
}
