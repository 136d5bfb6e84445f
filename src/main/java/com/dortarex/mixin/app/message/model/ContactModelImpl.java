/*
 * Builds the contact and friend network calls: each method fills an HttpParams, posts it to a URL
 * taken from the Urls singleton and parses the response body with the matching bean factory. The
 * asynchronous methods chain postRequest, then transform with StringConvert and RxAdapter to get
 * the body as a String, then map it to a bean. The two sync methods block the calling thread, log
 * and swallow AppException, and return null on that path. Only searchUser comes from ContactModel;
 * the other methods are reached through this class type. Every method except getUser logs its
 * response under the dds_net tag.
 */
package com.dortarex.mixin.app.message.model;

import android.content.Context;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.activity.SetFriendAttrActivity;
import com.dortarex.mixin.app.message.bean.ContactList;
import com.dortarex.mixin.app.message.bean.NewFriendList;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.app.user.bean.UserBeanList;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.exception.AppException;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.convert.StringConvert;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.lib.okrx.RxAdapter;
import com.dortarex.mixin.utils.LogUtil;

import rx.Observable;
import rx.functions.Func1;

/**
 * Holds no fields; every method builds a fresh HttpParams, so calls carry no state between them.
 */
public class ContactModelImpl implements ContactModel {

    /**
     * Posts the userID and maps the response body to a UserBean through UserBean.fromJson, without
     * logging the reply.
     */
    public Observable<UserBean> getUser(final AppContext appContext, long userId) {
        HttpParams params = new HttpParams();
        params.put("userID", userId);
        return OkGoUtils.postRequest(Urls.getInstance().getUserInfoUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, UserBean>() {
                    @Override
                    public UserBean call(String s) {
                        return UserBean.fromJson(appContext, s);
                    }
                });
    }

    /**
     * Blocking fetch of contacts since lastTime; returns whatever ContactList.parseResponse
     * yields, or null if the request throws AppException.
     */
    public ContactList syncGetContactList(final Context context, long lastTime) {
        HttpParams params = new HttpParams();
        params.put("lastTime", lastTime);
        // Stays null when the request throws, so callers must null-check the result.
        ContactList resultList = null;
        String url = Urls.getInstance().getContactListUrl();
        try {
            String response = OkGoUtils.postRequestSync(url, params);
            LogUtil.logDebug("dds_net", "syncGetContactList:\n" + response);
            resultList = ContactList.parseResponse(context, response);
        } catch (AppException e) {
            Logger.e(e.toString());
        }
        return resultList;
    }

    /**
     * Blocking fetch of the friend application list, parsed by NewFriendList.fromResponse; returns
     * null if the request throws AppException.
     */
    public NewFriendList syncGetNewFriendList(AppContext appContext, long lastTime) {
        HttpParams params = new HttpParams();
        params.put("lastFriendApplyID", "0");
        NewFriendList friendList = null;
        try {
            LogUtil.logDebug("dds_net", "syncGetNewFriendList");
            String response = OkGoUtils.postRequestSync(Urls.getInstance().getContactApplyListUrl(), params);
            LogUtil.logDebug("dds_net", "syncGetNewFriendList:\n" + response);
            friendList = NewFriendList.fromResponse(appContext, response);
        } catch (AppException e) {
            // The exception is logged and swallowed, which leaves friendList null for the caller.
            Logger.e("syncGetNewFriendList：" + e.toString(), "post");
        }
        return friendList;
    }

    /**
     * Sends a friend application with the username, the identity code and the attach text, then
     * maps the reply into a UserBean using the given Context.
     */
    public Observable<UserBean> applyFriend(final Context context, int identity, String username, String attach) {
        HttpParams params = new HttpParams();
        params.put("username", username);
        params.put("identity", identity);
        params.put("attach", attach);
        return OkGoUtils.postRequest(Urls.getInstance().getContactApplyUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, UserBean>() {
                    @Override
                    public UserBean call(String s) {
                        LogUtil.logDebug("dds_net", "applyFriend:\n" + s);
                        return UserBean.fromJson(context, s);
                    }
                });
    }

    /**
     * Posts a new status and identity for contactId to the contact-deal URL and emits the parsed
     * Result; status and identity go through without checks.
     */
    public Observable<Result> editContact(final Context context, int status, long contactId, int identity) {
        HttpParams params = new HttpParams();
        params.put("contactID", contactId);
        params.put("status", status);
        params.put("identity", identity);
        return OkGoUtils.postRequest(Urls.getInstance().getContactDealUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String s) {
                        LogUtil.logDebug("dds_net", "editContact:\n" + s);
                        return Result.fromJsonMap(context, s);
                    }
                });
    }

    //删除好友
    public Observable<Result> deleteFriend(final Context context, long contactID) {
        // Removes the contact by contactID. The request params are logged before the call, and the
        // reply is parsed into a Result.
        HttpParams params = new HttpParams();
        params.put("contactID", contactID);
        LogUtil.logDebug("dds_net", params.toString());
        return OkGoUtils.postRequest(Urls.getInstance().getContactDeleteUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(s -> {
                    LogUtil.logDebug("dds_net", "deleteFriend:\n" + s);
                    return Result.fromJsonMap(context, s);
                });
    }

    /**
     * Posts identity for contactId to the edit-view URL and emits the parsed Result. The parameter
     * order here, identity before contactId, differs from editContact, where contactId comes
     * before identity.
     */
    public Observable<Result> editView(final Context context, int identity, long contactId) {
        HttpParams params = new HttpParams();
        params.put("contactID", contactId);
        params.put("identity", identity);
        return OkGoUtils.postRequest(Urls.getInstance().getContactEditViewUrl(), params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, Result>() {
                    @Override
                    public Result call(String s) {
                        LogUtil.logDebug("dds_net", "editView:\n" + s);
                        return Result.fromJsonMap(context, s);
                    }
                });
    }

    //修改好友备注，其他属性类型返回null
    public Observable<String> submitAttr(final Context context, long contactId, String mark, Enum attrType) {
        // contactID goes into params before the type check. attrType must be non-null, because
        // equals is called on it against SetFriendAttrActivity.AttrType.REMARK. The REMARK branch
        // posts mark to the save-mark URL.
        HttpParams params = new HttpParams();
        params.put("contactID", contactId);
        if (attrType.equals(SetFriendAttrActivity.AttrType.REMARK)) {
            params.put("mark", mark);
            return OkGoUtils.postRequest(Urls.getInstance().getContactSaveMarkUrl(), params)
                    .transform(StringConvert.create(), RxAdapter.create())
                    .map(new Func1<String, String>() {
                        @Override
                        public String call(String s) {
                            LogUtil.logDebug("dds_net", "submitAttr:\n" + s);
                            // The body is passed through unparsed, unlike the Result-returning
                            // methods, so subscribers read success or error from the raw response
                            // text themselves.
                            return s;
                        }
                    });
        }
        return null;
    }

    /**
     * Implements ContactModel: posts searchKey, size and page to the search URL and maps the reply
     * into a UserBeanList; page and size are forwarded without range checks.
     */
    @Override
    public Observable<UserBeanList> searchUser(final AppContext appContext, String key, int page, int size) {
        HttpParams params = new HttpParams();
        params.put("searchKey", key);
        params.put("size", size);
        params.put("page", page);
        String url = Urls.getInstance().getSearchUserUrl();
        // Logs a readable query-string form for debugging only; the real call is a POST that
        // carries these values in params, not in the URL.
        LogUtil.logDebug("dds_net", url + "?searchKey = " + key + "&size = " + size + "&page = " + page);
        return OkGoUtils.postRequest(url, params)
                .transform(StringConvert.create(), RxAdapter.create())
                .map(new Func1<String, UserBeanList>() {
                    @Override
                    public UserBeanList call(String s) {
                        LogUtil.logDebug("dds_net", "searchUser:" + s);
                        return UserBeanList.fromJson(appContext, s);
                    }
                });
    }
}
