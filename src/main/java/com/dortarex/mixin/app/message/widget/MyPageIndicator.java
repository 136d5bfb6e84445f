/*
 * Adds no behaviour of its own: both constructors pass straight to EmojiIndicatorView, so it draws
 * and updates exactly as that view does.
 */
package com.dortarex.mixin.app.message.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Page dots under the message extension grid: the same row of dots the emoji panel uses.
 */
public class MyPageIndicator extends EmojiIndicatorView {

    public MyPageIndicator(Context context) {
        super(context);
    }

    public MyPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
