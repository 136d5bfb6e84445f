/*
 * Orders friend circle groups by their sort key and breaks ties by the pinyin spelling of the
 * group name. Each Chinese character is replaced by its first pinyin4j reading, and other
 * characters are kept as they are.
 */
package com.dortarex.mixin.app.message.utils;

import com.dortarex.mixin.app.message.bean.FriendCircleGroup;

import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 漢字関連的
 */
public class FriendGroupPinyin implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		return compareByPinyin((FriendCircleGroup) o1, (FriendCircleGroup) o2);
	}
	
	
	@SuppressWarnings({ "unused", "unchecked" })
	public int compareByPinyin(FriendCircleGroup f1, FriendCircleGroup f2) {
		String name1 = "", name2 = "";
		int result = 0;

		result = f1.getSortKey().compareTo(f2.getSortKey());

		if (result != 0)
			return result;
		else {
			name1 = f1.getGroupName();
			name2 = f2.getGroupName();
		}

		// 获取两个字符串全拼接
		String pinyin1 = "";
		String pinyin2 = "";
		// Builds both pinyin strings together. A character with no Hanyu reading, where pinyin4j
		// returns null, is appended unchanged.
		for (int i = 0, n1 = name1.length(), n2 = name2.length(), n = Math.max(
				n1, n2); i < n; i++) {
			if (i < n1) {
				char ch1 = name1.charAt(i);
				// 取拼音
				String[] pinyins1 = PinyinHelper.toHanyuPinyinStringArray(ch1);
				pinyin1 += ((pinyins1 == null) ? ch1 : pinyins1[0]);
			}
			if (i < n2) {
				char ch2 = name2.charAt(i);

				// 取拼音
				String[] pinyins2 = PinyinHelper.toHanyuPinyinStringArray(ch2);
				pinyin2 += ((pinyins2 == null) ? ch2 : pinyins2[0]);
			}

		}

		char[] nameChar1 = pinyin1.toCharArray();
		char[] nameChar2 = pinyin2.toCharArray();

		for (int i = 0, n = Math.min(nameChar1.length, nameChar2.length); i < n
				&& result == 0; i++) {
			// Subtracting the first name from the second puts names in descending pinyin order:
			// "an" against "bo" gives 'b' minus 'a', which is 1. If one string is a prefix of the
			// other, the result stays 0.
			result = nameChar2[i] - nameChar1[i];
		}
		return result;

	}
}
