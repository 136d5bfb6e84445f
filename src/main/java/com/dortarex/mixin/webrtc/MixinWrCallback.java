package com.dortarex.mixin.webrtc;

import android.text.TextUtils;

import com.dalsanor.webrtclib.bean.OtherInfo;
import com.dalsanor.webrtclib.callback.BusinessCallback;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.lib.engine.UriUtil;

/**
 * Tells the call screens who a user is, from the local contacts of the logged-in user: the remark
 * if set, else the nickname, else the account.
 */
public class MixinWrCallback implements BusinessCallback {

    private final AppContext appContext;

    public MixinWrCallback(AppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public OtherInfo getUserInfo(String userId) {
        long id;
        try {
            id = Long.parseLong(userId);
        } catch (NumberFormatException e) {
            return null;
        }
        UserBean user = PersonalService.getInstance(appContext).getUserBySource(appContext.getUserId(), id);
        if (user == null || user.getUserId() == 0) {
            return null;
        }
        String name = user.getRemark();
        if (TextUtils.isEmpty(name)) name = user.getNickname();
        if (TextUtils.isEmpty(name)) name = user.getUsername();
        OtherInfo info = new OtherInfo();
        info.setId(userId);
        info.setName(name);
        info.setAvatar(UriUtil.resolveUrl(user.getAvatar()));
        return info;
    }
}
