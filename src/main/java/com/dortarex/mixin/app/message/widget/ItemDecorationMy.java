/*
 * Adds letter section headers to a RecyclerView of ILetter items. A header gap is reserved, and a
 * band with the letter is drawn, above the first row and above every row whose letter differs from
 * the row before it. Items start at adapter position startPosition, and the list is read live on
 * every layout and draw. Items must be grouped by letter, because only neighbouring rows are
 * compared.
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
import com.dortarex.mixin.app.message.bean.ILetter;
import com.dortarex.mixin.utils.WindowUtils;

import java.util.List;

public class ItemDecorationMy<T> extends RecyclerView.ItemDecoration {
    private Context context;
    private Paint paint;

    private int headerHeight;
    private int headerTextSize;

    private int headerBgColor;
    private int headerTextColor;

    /**
     * Adapter position of items.get(0); earlier rows, such as fixed header rows, never get a
     * section.
     */
    private int startPosition;
    private List<ILetter> items;

    public ItemDecorationMy(Context context, List<ILetter> data) {
        this(context, data, 0);
    }

    public ItemDecorationMy(Context context, List<ILetter> data, int start) {
        this.context = context;
        this.startPosition = start;
        this.items = data;
        paint = new Paint();
        paint.setAntiAlias(true);

        // The 22 dp band height and 15 sp text size are converted to pixels once, in the
        // constructor.
        headerHeight = WindowUtils.dip2px(context, 22.0F);
        headerTextSize = WindowUtils.sp2px(context, 15.0F);

        headerBgColor = (ContextCompat.getColor(context, R.color.white_dark));
        headerTextColor = (ContextCompat.getColor(context, R.color.home_tab_gray));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            // The layout position is used here, matching where the child is drawn in this frame.
            int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();

            if (isSectionStart(position)) {
                Rect rect = new Rect();
                rect.left = left;
                rect.top = view.getTop() - headerHeight;
                rect.right = right;
                rect.bottom = view.getTop();

                Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
                float baseX = rect.left + WindowUtils.dip2px(context, 16.0F);
                // Integer division halves the leftover space: 66 px height and 45 px text give 10,
                // not 10.5.
                float topY = view.getTop() - ((headerHeight - headerTextSize) / 2);
                // Vertically centres the letter: the midpoint of [topY − size, topY] is shifted by
                // half of (bottom + top) from the metrics, which are taken before drawHeader sets
                // the text size.
                float baseY = (topY + (topY - headerTextSize) - fontMetrics.bottom - fontMetrics.top) / 2;
                // The guard skips drawing when the list is empty, even if isSectionStart returned
                // true for startPosition.
                if (items.size() > 0) {
                    drawHeader(c, rect, items.get(position - startPosition).getLetter(), baseX, baseY);
                }


            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The adapter position can differ from the layout position during animations; NO_POSITION
        // (−1) falls below startPosition and gets no offset.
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
     * Returns true for startPosition itself and false outside the item range. Otherwise it
     * compares this item's letter with the one before it, for example B after A is true and A
     * after A is false.
     */
    private boolean isSectionStart(int position) {
        if (position < startPosition) return false;
        else if (position == startPosition) return true;
        else if (position >= items.size() + startPosition) return false;
        return !items.get(position - startPosition).getLetter().equals(
                items.get(position - startPosition - 1).getLetter()
        );
    }
}
