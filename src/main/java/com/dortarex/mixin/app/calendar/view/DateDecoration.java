/*
 * Draws section headers above RecyclerView rows wherever an item's index key differs from the key
 * of the item before it. getItemOffsets reserves headerHeight above each such row, and onDraw
 * paints a filled band with the key text into that gap, so both decisions go through
 * isHeaderPosition. Adapter positions below headerCount belong to header views and never get a
 * section header; list entry i sits at position i + headerCount. The index list is stored as
 * given, so changes made by its owner appear on the next layout and draw.
 */
package com.dortarex.mixin.app.calendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.bean.Index;
import com.dortarex.mixin.utils.WindowUtils;

import java.util.List;

public class DateDecoration<T> extends RecyclerView.ItemDecoration {

    private int headerHeight;
    private int textSize;
    private int backgroundColor;
    private int textColor;

    private Context context;
    private List<Index> mIndexes;
    private Paint mPaint;
    /**
     * The number of leading adapter items not present in mIndexes; it is subtracted from each
     * position before a list lookup.
     */
    private int mOffset;
     /**
     * @param indexes 列表数据源
     */
    public DateDecoration(Context context, List<Index> indexes) {
        this(context, indexes, 0);
    }

    /**
     * @param indexes     列表数据源
     * @param headerCount headview 数量
     */
    public DateDecoration(Context context, List<Index> indexes, int headerCount) {
        this.context = context;
        this.mOffset = headerCount;
        this.mIndexes = indexes;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // Sizes are converted to pixels once here: the header is 22 dp tall and the text is 15 sp.
        headerHeight = WindowUtils.dip2px(context, 22);
        textSize =WindowUtils.sp2px(context, 15);;
        backgroundColor = ContextCompat.getColor(context, R.color.white_dark);
        textColor = ContextCompat.getColor(context, R.color.home_tab_gray);
    }


    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            // Uses the layout position, while getItemOffsets uses the adapter position; the two
            // can differ while adapter updates are pending.
            int pos = ((RecyclerView.LayoutParams) view.getLayoutParams())
                    .getViewLayoutPosition();
            int position = pos;
            if (isHeaderPosition(position)) {
                Rect rect = new Rect();
                rect.left = left;
                // The band spans the padded width and the headerHeight strip directly above the
                // child, which getItemOffsets left empty.
                rect.top = view.getTop() - headerHeight;
                rect.right = right;
                rect.bottom = view.getTop();
                Paint.FontMetricsInt fontMetricsInt = mPaint.getFontMetricsInt();
                float x = rect.left + WindowUtils.dip2px(context, 16);;
                float y = (view.getTop() - (headerHeight - textSize) / 2);
                // y marks the bottom of a text box of height textSize centred in the band.
                // Example: headerHeight 66 and textSize 45 give y = top - 10. The baseline is then
                // the centre of that box adjusted by the font's top and bottom metrics, so the
                // glyphs sit vertically centred.
                float baseline = (y + (y - textSize) - fontMetricsInt.bottom - fontMetricsInt.top) / 2;
                // Needed because isHeaderPosition returns true at mOffset without reading the
                // list, so an empty list would otherwise be indexed.
                if(mIndexes.size() > 0) {
                    drawHeader(canvas, rect, mIndexes.get(position - mOffset).getIndexKey(), x, baseline);
                }
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view with no adapter position (-1) fails the first check in isHeaderPosition whenever
        // mOffset is zero or more, so it gets no offset.
        int pos = parent.getChildAdapterPosition(view);
        int position = pos;
        if (isHeaderPosition(position))
            outRect.set(0, headerHeight, 0, 0);
    }

    /**
     * 绘制标题内容
     *
     * @param c              画布
     * @param rect           背景尺寸
     * @param tag            索引
     * @param x              文字横坐标
     * @param y              文字基线
     */
    private void drawHeader(Canvas c, Rect rect, String tag, float x, float y) {
        // Changes the colour and text size of the shared paint on every call.
        mPaint.setColor(backgroundColor);
        c.drawRect(rect, mPaint);
        mPaint.setColor(textColor);
        mPaint.setTextSize(textSize);
        c.drawText(tag, x, y, mPaint);

    }

    /**
     * 判断是否为header位置
     *
     * @param position 位置
     * @return boolean
     */
    private boolean isHeaderPosition(int position) {
        // Example: keys A, A, B with offset 1 make positions 1 and 3 headers. Position 1 is a
        // header without any list lookup because it equals mOffset.
        if (position < mOffset)
            return false;
        if (position == mOffset)
            return true;
        // Positions past the list, such as footers, get no header; this check also keeps both
        // lookups below in range.
        if (position >= mIndexes.size() + mOffset)
            return false;
        String tag = mIndexes.get(position - mOffset).getIndexKey();//根据你的实体获取锚点
        String tag1 = mIndexes.get(position - mOffset - 1).getIndexKey();//前一个item的锚点
        // Keys are compared by string equality with the previous item only, so a key that returns
        // later after a different one starts a new section again.
        return !tag.equals(tag1);
    }
}
