/*
 * A TextView that finds the ClickableSpan under a released touch by mapping the point through its
 * Layout to a text offset. When one is found, the view itself sees a cancel and the span runs.
 * setSpanText keeps spans active, while text set through setNormalText has none to find.
 */
package com.dortarex.mixin.widget;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView for chat text with spans (emoji images, links). A tap released on a ClickableSpan
 * runs that span; every other touch behaves as in a plain TextView, so the row's click and long
 * click still work.
 */
public class SpanTextView extends TextView {

    public SpanTextView(Context context) {
        super(context);
    }

    public SpanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpanTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSpanText(SpannableString text) {
        // SPANNABLE keeps getText() a Spanned, which onTouchEvent checks for before it looks for
        // spans.
        setText(text, BufferType.SPANNABLE);
    }

    public void setNormalText(String text) {
        setText(text);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getText() instanceof Spanned) {
            ClickableSpan span = findClickableSpan(event);
            if (span != null) {
                // The view sees a cancel instead of the up, so no plain click follows the span's.
                event.setAction(MotionEvent.ACTION_CANCEL);
                // Passing the cancel to super clears the pressed state and any pending long press
                // before the span runs.
                super.onTouchEvent(event);
                span.onClick(this);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private ClickableSpan findClickableSpan(MotionEvent event) {
        Layout layout = getLayout();
        if (layout == null) {
            return null;
        }
        // The touch point moves into layout coordinates by removing the padding and adding the
        // scroll.
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        // A y value below the last line still maps to the last line, and the horizontal check then
        // decides.
        int line = layout.getLineForVertical(y);
        // A touch right of the line's end is not on its last character.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
        // If several spans cover the offset, the first one returned is used.
        return spans.length > 0 ? spans[0] : null;
    }

    /**
     * Converts dp to pixels, rounded.
     */
    public int dip2px(Context context, float dpValue) {
        // For example, 10 dp at density 2.75 gives 27.5 + 0.5, which becomes 28 px.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
