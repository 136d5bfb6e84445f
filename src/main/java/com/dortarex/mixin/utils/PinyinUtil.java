/*
 * Derives one uppercase index letter from a name: Chinese characters map to the first letter of
 * their first pinyin reading, ASCII letters to themselves, and anything else to "#".
 */
package com.dortarex.mixin.utils;

import android.text.TextUtils;

import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PinyinUtil {
    /**
     * 获取名称的拼音首字母并全部大写
     *
     * @param name
     *            传入的名字
     * @return 返回的首字母
     */
    public static String getPinyinInitial(String name) {
        if (TextUtils.isEmpty(name))
            return "";
        char chr = name.charAt(0);
        // Accepts a-z, A-Z or any char above 255; "3abc" fails this test and yields "#".
        boolean res = (chr >= 97 && chr <= 122) || (chr >= 65 && chr <= 90) || chr > 255;
        String pinyin = "";
        if (res != true) {
            pinyin = "#";
        } else {
            // Converts every char, though only the first survives the substring below: "张三"
            // becomes "zs" and then "Z".
            for (int j = 0; j < name.length(); j++) {
                char word = name.charAt(j); // 取出每个字符
                String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word); // 将汉字转换为拼音
                if (pinyinArray != null) {
                    pinyin += pinyinArray[0].charAt(0); // 取拼音首字母
                } else {
                    // Chars with no pinyin reading, such as Latin letters, are kept as they are.
                    pinyin += word;
                }
            }
        }
        Locale locale = Locale.getDefault();
        return pinyin.substring(0, 1).toUpperCase(locale);
    }
}
