/*
 * Builds one department member's profile from local storage. It reads the user from PersonalDb,
 * decrypts the stored mobile number and takes the region from the department name in DeptDb. It
 * then wraps the finished bean in an Observable.
 */
package com.dortarex.mixin.app.department.model;

import android.content.Context;
import android.text.TextUtils;

import com.dortarex.mixin.app.department.db.DeptDb;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.dbhelper.PersonalDb;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import rx.Observable;

public class DeptMemberModelImpl implements DeptMemberModel{

    private PersonalDb personalDb;
    private DeptDb deptDb;

    public DeptMemberModelImpl(Context context){

        personalDb = new PersonalDb(context);
        deptDb = new DeptDb(context);
    }

    public Observable<UserBean> loadUser(long userId, long memberId){

        // Both lookups run. When the member is the current user, the contact-joined record is
        // replaced by the plain user record.
        UserBean user = personalDb.getUserWithContact(userId, memberId);
        if(userId == memberId)
            user = personalDb.getUser(userId);
        String tel = user.getMobile();
        if (!TextUtils.isEmpty(tel)) {   //手机号码已加密
            try {
                // If decryption throws, tel keeps the stored value, so the bean is left with the
                // number exactly as read.
                tel = EncDecUtil.aesDecryptDefault(user.getMobile(), "ENCRYPTION_KEY_PLACEHOLDER");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        user.setMobile(tel);
        user.setRegion(deptDb.findByDepartId(userId, user.getType()).getName());
        // All the database work above runs at call time on the caller's thread. Observable.just
        // only emits the ready bean.
        return Observable.just(user);
    }
}
