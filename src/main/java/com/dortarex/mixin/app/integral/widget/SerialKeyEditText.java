/*
 * Formats typed input into groups of four characters split by dashes, as in "1234-5678-9". Before
 * each edit, the inner watcher records the length and counts the dashes. onTextChanged copies in
 * the new text, and afterTextChanged rebuilds the string, writes it back with setText and moves
 * the cursor. The formatting flag stops that setText from formatting again: the nested
 * onTextChanged sees the flag set and clears it, so the nested afterTextChanged does nothing.
 */
package com.dortarex.mixin.app.integral.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * 自定义自动切割字符串的EditText
 */
public class SerialKeyEditText extends AppCompatEditText {

    public SerialKeyEditText(Context context) {
        super(context);
        addTextChangedListener(new BankCardNumWatcher());
    }

    public SerialKeyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new BankCardNumWatcher());
    }

    class BankCardNumWatcher implements TextWatcher {
        private char[] chars;
        int beforeLength = 0, afterLength = 0;
        boolean formatting=false;
        int cursor=0;
        private StringBuffer text = new StringBuffer();
        int dashCount = 0;

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            afterLength = s.length();
            text.append(s.toString());
            // Inputs of four characters or fewer, and edits that keep the length, are left as
            // typed.
            if (afterLength != beforeLength&&afterLength>3&&!formatting) {
                formatting=true;
            } else {
                formatting=false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            beforeLength = s.length();
            //清空 change 变量
            if (text.length() > 0) {
                text.delete(0, text.length());
            }
            dashCount = 0;
            //统计已有的 '-' 个数
            for (int j = 0; j < s.length(); j++) {
                if (s.charAt(j) == '-') {
                    dashCount++;
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (formatting) {
                int index = getSelectionEnd();
                cursor = index;
                // All old dashes are removed first, so dashes are placed afresh from the raw
                // characters.
                for (int i = 0; i < text.length(); i++) {
                    if (text.charAt(i) == '-') {
                        text.deleteCharAt(i);
                        i--;
                    }
                }
                //符合格式 在4，9，14，19的位置添加 '-'
                int add = 0;
                // The length grows with each insert, so "123456789" gains dashes at 4 and 9; no
                // dash is placed past index 19.
                for (int i = 0; i < text.length(); i++) {
                    if (i == 4 || i == 9 || i == 14 || i == 19) {
                        text.insert(i, '-');
                        add++;
                    }
                }

                //如果添加的 '-' 比原来多，光标向后移动
                if (add > dashCount) {
                    cursor += add - dashCount;
                }
                //转为数组
                chars = new char[text.length()];
                text.getChars(0, text.length(), chars, 0);
                String str = text.toString();

                //设置光标
                if (cursor > str.length()) {
                    cursor = str.length();
                } else if (cursor < 0) {
                    cursor = 0;
                }

                setText(str);
                Selection.setSelection(getText(), cursor);
                formatting=false;
            }
        }
    }

    /**
     * Returns the text as shown, dashes included, or an empty string when there is none.
     */
    public String getTextWithoutSpace() {
        String text = super.getText().toString();
        if(TextUtils.isEmpty(text)) return "";
        return text;
    }
}
