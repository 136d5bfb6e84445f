/*
 * Adds 20 pixels of space on every side of each item and draws nothing beyond the default.
 */
package com.dortarex.mixin.app.safebox.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SampleDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        parent.getChildAdapterPosition(view);

        // Added to whatever outRect already holds, so adjacent items end up 40 pixels apart: 20
        // below one plus 20 above the next.
        outRect.left += 20;
        outRect.top += 20;
        outRect.right += 20;
        outRect.bottom += 20;
    }
}
