/*
 * A TextView styled in code as a red rounded count badge, hidden until a positive count is set.
 * setTargetView places it in a FrameLayout, by default at the top right. setBadgeGravity and
 * setBadgeMargin then edit its FrameLayout params, which must still be the FrameLayout params set
 * in the constructor.
 */
package com.dortarex.mixin.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A red count bubble placed inside a FrameLayout. A count of 0 or less hides it; counts above 99
 * show "99+".
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        setMinWidth(dp(18));
        // At density 2 the minimum width is 36 px and the side padding is 10 px.
        setPadding(dp(5), dp(1), dp(5), dp(1));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(dp(9));
        setBackgroundDrawable(background);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
        setVisibility(View.GONE);
    }

    /**
     * Moves the badge into target, taking it out of a previous parent first.
     */
    public void setTargetView(FrameLayout target) {
        // A view can have only one parent, so it is detached first, or addView would throw
        // IllegalStateException. Passing null only detaches it.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (target != null) {
            // addView keeps the layout params set in the constructor, so the gravity and margins
            // survive a move.
            target.addView(this);
        }
    }

    public void setBadgeCount(int count) {
        if (count <= 0) {
            setVisibility(View.GONE);
            return;
        }
        // For example, 100 shows "99+" and 7 shows "7".
        setText(count > 99 ? "99+" : String.valueOf(count));
        setVisibility(View.VISIBLE);
    }

    public void setBadgeGravity(int gravity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    /**
     * Margins in dp.
     */
    public void setBadgeMargin(int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        setLayoutParams(params);
    }

    private int dp(float value) {
        // Adding 0.5 rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5 + 0.5, which
        // becomes 8 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
