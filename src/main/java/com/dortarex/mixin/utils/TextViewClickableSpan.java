/*
 * A clickable span that, when tapped, puts its stored text into an input box of the host Activity
 * and moves the cursor to the end. onClick uses the focused EditText, or else the first one that
 * findEditText finds in the window. updateDrawState keeps the link colour but drops the underline.
 */
package com.dortarex.mixin.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * 撤回消息后的 "重新编辑" 链接: 点击后把撤回的原文放回聊天界面的输入框
 */
public class TextViewClickableSpan extends ClickableSpan {

    private final Context context;
    private final String label;
    private final String text;

    public TextViewClickableSpan(Context context, String label, String text) {
        this.context = context;
        this.label = label;
        this.text = text;
    }

    @Override
    public void onClick(View widget) {
        // A Context that is not an Activity, such as the application context, makes the click do
        // nothing, because there is no window to search.
        if (!(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        View focused = activity.getCurrentFocus();
        EditText input = focused instanceof EditText ? (EditText) focused
                : findEditText(activity.getWindow().getDecorView());
        if (input != null) {
            input.setText(text);
            // Places the caret after the last character: text "hello" leaves it at index 5.
            input.setSelection(input.getText().length());
            input.requestFocus();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }

    private static EditText findEditText(View view) {
        // Searches depth-first in child order, so the first EditText reached wins. It returns null
        // when the tree has none, and onClick then changes nothing.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
