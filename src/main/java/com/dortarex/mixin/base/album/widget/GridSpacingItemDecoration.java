/*
 * Spaces the cells of a RecyclerView grid by setting each cell's offsets from its column index.
 * With includeEdge the outer left and right edges also get the full spacing; without it only the
 * gaps between columns do.
 */
package com.dortarex.mixin.base.album.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * grid layout manager divider
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private boolean includeEdge;
    private int spanCount;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spanPosition = parent.getChildAdapterPosition(view);
        // Assumes each item takes exactly one span, so the column is the position modulo
        // spanCount.
        int spanIndex = spanPosition % spanCount;

        // Example with spanCount 3 and spacing 30. With includeEdge, columns 0, 1 and 2 get left
        // 30, 20, 10 and right 10, 20, 30, so the outer edges are 30 and each inner gap is
        // 10+20=30. Without it they get left 0, 10, 20 and right 20, 10, 0, so the edges are 0 and
        // each gap is still 30.
        if (includeEdge) {
            // item left and right
            outRect.left = spacing - spacing * spanIndex / spanCount;
            outRect.right = (spanIndex + 1) * spacing / spanCount;

            // item top
            if (spanPosition < spanCount) {
                // Only the first row gets top spacing; later rows are separated by the bottom
                // spacing of the row above.
                outRect.top = spacing;
            }
            // item bottom
            outRect.bottom = spacing;
        } else {
            // item left
            outRect.left = spacing * spanIndex / spanCount;
            // item right
            outRect.right = spacing - (spanIndex + 1) * spacing / spanCount;
            // item top
            if (spanPosition < spanCount) {
                outRect.top = spacing;
            }
            // item bottom
            outRect.bottom = spacing;
        }
    }
}
