/*
 * Builds a page of users from a server response, read with org.json. fromJson reads the error
 * code, message and record total, then turns each element of the "data" array into a UserBean
 * through fromJsonObject. Only user id, user name, nickname and avatar are filled on each entry. A
 * JSONException at any point is logged and the partly filled bean is returned.
 */
package com.dortarex.mixin.app.user.bean;

import android.content.Context;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.base.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户列表 bean
 */
public class UserBeanList extends BaseBean {

    private int total;
    private List<UserBean> users;
    public UserBeanList() {
        super();
    }

    /**
     * errCode, errMessage, recordsTotal and data are all required; getString and getJSONArray
     * throw when a key is missing, which ends parsing at that point.
     */
    public static UserBeanList fromJson(Context context, String jsonStr) {
        UserBeanList userListBean = new UserBeanList();
        try {
            JSONObject object = new JSONObject(jsonStr);
            String errCode = object.getString("errCode");
            String errMessage = object.getString("errMessage");
            int total = Integer.parseInt(object.getString("recordsTotal"));
            userListBean.setErrorCode(errCode);
            if (!TextUtils.isEmpty(errCode)) {
                userListBean.setTotal(total);
                // Unlike UserBean.fromJson, the message is stored for every non-empty code,
                // success included.
                checkResult(context, errCode, errMessage);
                userListBean.setErrorMsg(errMessage);
                JSONArray array = object.getJSONArray("data");
                int size = array.length();
                // An empty data array still yields an empty list rather than null.
                List<UserBean> users = new ArrayList<>();
                if (size > 0) {
                    users = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        // A missing key in any element throws, so no list is stored at all, not
                        // just that entry.
                        UserBean bean = fromJsonObject(array.getJSONObject(i));
                        if (bean != null) {
                            users.add(bean);
                        }
                    }
                }
                if (users != null) {
                    userListBean.setUsers(users);
                }
            }
        } catch (JSONException e) {
            Logger.e(e.toString());
        }
        return userListBean;
    }

    /**
     * Reads the keys "userName" and "nickName", cased differently from the "username" and
     * "nickname" keys read by UserBean.fromJson.
     */
    private static UserBean fromJsonObject(JSONObject object) throws JSONException {
        UserBean userBean = new UserBean();
        String userId = object.getString("userID");
        String userName = object.getString("userName");
        String nickName = object.getString("nickName");
        String avatar = object.getString("avatar");

        // The id arrives as text and is parsed to a long, e.g. "1024" becomes 1024L.
        userBean.setUserId(Long.parseLong(userId));
        userBean.setUsername(userName);
        userBean.setNickname(nickName);
        userBean.setAvatar(avatar);

        return userBean;
    }

    public List<UserBean> getUserList() {
        return users;
    }

    public void setUsers(List<UserBean> users) {
        this.users = users;
    }

    public int getTotalCount() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
