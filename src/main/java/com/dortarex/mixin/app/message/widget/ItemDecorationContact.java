/*
 * Draws alphabetical section headers in a RecyclerView of contacts. getItemOffsets reserves a 22
 * dp gap above each row whose letter differs from the previous row's. onDraw then paints a
 * background band and the letter into that gap. startPosition is the adapter position of the first
 * contact, so rows before it get no header. The list is read by reference on every pass, so it
 * must stay sorted such that equal letters sit next to each other.
 */
package com.dortarex.mixin.app.message.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.utils.WindowUtils;

import java.util.List;

public class ItemDecorationContact extends RecyclerView.ItemDecoration {
    private Context context;
    private Paint paint;

    private int headerHeight;
    private int headerTextSize;

    private int headerBgColor;
    private int headerTextColor;

    /**
     * This is the adapter position of contacts.get(0); list index = position − startPosition.
     */
    private int startPosition;
    private int sectionOffset;
    private List<Contact> contacts;

    public ItemDecorationContact(Context context, List<Contact> data) {
        this(context, data, 0, 0);
    }

    public ItemDecorationContact(Context context, List<Contact> data, int start, int offset) {
        this.context = context;
        this.startPosition = start;
        this.sectionOffset = offset;
        this.contacts = data;
        paint = new Paint();
        paint.setAntiAlias(true);

        headerHeight = WindowUtils.dip2px(context, 22.0F);
        headerTextSize = WindowUtils.sp2px(context, 15.0F);

        headerBgColor = (ContextCompat.getColor(context, R.color.white_dark));
        headerTextColor = (ContextCompat.getColor(context, R.color.home_tab_gray));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // Only attached children are visited, so headers are drawn just for rows currently laid
        // out.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();

            if (isSectionStart(position)) {
                Rect rect = new Rect();
                rect.left = left;
                // The band occupies exactly the offset reserved by getItemOffsets, directly above
                // the child.
                rect.top = view.getTop() - headerHeight;
                rect.right = right;
                rect.bottom = view.getTop();

                // These metrics use the paint's current text size; drawHeader sets the header size
                // only afterwards.
                Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
                float baseX = rect.left + WindowUtils.dip2px(context, 16.0F);
                float topY = view.getTop() - ((headerHeight - headerTextSize) / 2);
                // This is the midpoint of the text box minus the midpoint of the font's top and
                // bottom. For example, topY 100 and size 45 give midpoint 77.5; with top −42 and
                // bottom 11, the baseline is 77.5 + 15.5 = 93.
                float baseY = (topY + (topY - headerTextSize) - fontMetrics.bottom - fontMetrics.top) / 2;
                if (contacts.size() > 0)
                    drawHeader(c, rect, contacts.get(position - startPosition).getLetter(), baseX, baseY);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view being removed reports NO_POSITION (−1), which is below a startPosition of 0 or
        // more and so gets no gap.
        int adapterPosition = parent.getChildAdapterPosition(view);
        if (isSectionStart(adapterPosition)) {
            outRect.set(0, headerHeight, 0, 0);
        }
    }

    private void drawHeader(Canvas c, Rect rect, String letter, float baseX, float baseY) {
        paint.setColor(headerBgColor);
        c.drawRect(rect, paint);

        paint.setColor(headerTextColor);
        paint.setTextSize(headerTextSize);
        c.drawText(letter, baseX, baseY, paint);
    }

    /**
     * With startPosition 1 and letters A, A, B, positions 1 and 3 start sections. Position 0 and
     * positions past the end return false.
     */
    private boolean isSectionStart(int position) {
        if (position < startPosition) return false;
        else if (position == startPosition) return true;
        else if (position >= contacts.size() + startPosition) return false;
        return !contacts.get(position - startPosition).getLetter().equals(
                contacts.get(position - startPosition - 1).getLetter()
        );
    }

}
