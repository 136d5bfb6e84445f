/*
 * Shows a horizontal row of small dots as a page indicator. setCount builds one dot per page with
 * the first one selected, and selectIndicator moves the selected background from one dot to
 * another.
 */
package com.dortarex.mixin.app.message.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dortarex.mixin.R;
import com.dortarex.mixin.utils.WindowUtils;

import java.util.ArrayList;

public class EmojiIndicatorView extends LinearLayout {
    private ArrayList<View> indicators;
    private int dotSizeDp = 6;
    private int dotMarginDp = 15;
    private int dotSizePx;
    private int dotMarginPx;
    private Context context;

    public EmojiIndicatorView(Context context) {
        this(context, null);
    }

    public EmojiIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmojiIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Sizes are converted to pixels once, at construction.
        dotSizePx = WindowUtils.dip2px(context, dotSizeDp);
        dotMarginPx = WindowUtils.dip2px(context, dotMarginDp);
    }

    /**
     * Rebuilds both the list and the child views from scratch. A count of 0 leaves an empty row,
     * and selectIndicator needs at least one dot.
     */
    public void setCount(int count) {
        indicators = new ArrayList<>();
        this.removeAllViews();
        for (int i = 0; i < count; i++) {
            View indicator = new View(context);
            LayoutParams params = new LayoutParams(dotSizePx, dotSizePx);
            // Spacing goes only between dots: three dots span 3×6 + 2×15 = 48 dp.
            if (i != 0)
                params.leftMargin = dotMarginPx;
            indicator.setLayoutParams(params);
            if (i == 0) {
                indicator.setBackgroundResource(R.drawable.shape_bg_indicator_point_select);
            } else {
                indicator.setBackgroundResource(R.drawable.shape_bg_indicator_point_nomal);
            }
            indicators.add(indicator);
            this.addView(indicator);
        }
    }

    /**
     * Both indices must be below the count given to setCount.
     */
    public void selectIndicator(int oldSelectIndex, int moveToIndex) {
        // A negative or unchanged index resets both indices to 0.
        if (oldSelectIndex < 0 || moveToIndex < 0 || moveToIndex == oldSelectIndex) {
            oldSelectIndex = 0;
            moveToIndex = 0;
        }
        View oldIndicator = indicators.get(oldSelectIndex);
        View newIndicator = indicators.get(moveToIndex);
        newIndicator.setBackgroundResource(R.drawable.shape_bg_indicator_point_select);
        oldIndicator.setBackgroundResource(R.drawable.shape_bg_indicator_point_nomal);
    }

}
