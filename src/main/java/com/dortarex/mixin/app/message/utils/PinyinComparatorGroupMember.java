/*
 * Orders FriendCircleUser objects by their letter strings with String.compareTo, after both
 * arguments are cast in compare.
 */
package com.dortarex.mixin.app.message.utils;

import android.text.TextUtils;

import com.dortarex.mixin.app.message.bean.FriendCircleUser;

import java.util.Comparator;

public class PinyinComparatorGroupMember implements Comparator {

  @Override
  public int compare(Object lhs, Object rhs) {
    return compareMembers((FriendCircleUser) lhs, (FriendCircleUser) rhs);
  }

  public int compareMembers(FriendCircleUser contact1, FriendCircleUser contact2) {
    String aString = contact1.getLetter();
    String bString = contact2.getLetter();
    // TextUtils.isEmpty also covers null, so a member with a null or empty letter compares equal
    // to every other member.
    if(TextUtils.isEmpty(aString)||TextUtils.isEmpty(bString)){
      return 0;
    }
    int  arcComparisonResult = aString.compareTo(bString);
    return arcComparisonResult;
  }
}
