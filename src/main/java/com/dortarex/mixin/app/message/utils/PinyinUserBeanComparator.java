/*
 * Orders UserBean objects by the pinyin initials that PinyinUtil derives from each nickname,
 * compared with String.compareTo after both arguments are cast to UserBean.
 */
package com.dortarex.mixin.app.message.utils;

import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.utils.PinyinUtil;

import java.util.Comparator;

public class PinyinUserBeanComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareUsers((UserBean) lhs, (UserBean) rhs);
    }

    public int compareUsers(UserBean contact1,UserBean contact2) {
        String aString = PinyinUtil.getPinyinInitial(contact1.getNickname());
        String bString = PinyinUtil.getPinyinInitial(contact2.getNickname());
        int  arcComparisonResult = aString.compareTo(bString);
        return arcComparisonResult;
    }
}
