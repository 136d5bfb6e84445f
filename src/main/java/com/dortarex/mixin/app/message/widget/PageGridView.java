/*
 * Lays out adapter data in fixed pages of eight cells across a horizontal grid of two rows. The
 * reordering happens once, inside setAdapter and before the adapter is attached, by rewriting the
 * adapter's own list in place. Later changes to that list are not rearranged.
 */
package com.dortarex.mixin.app.message.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页网格：items are shown in pages of ROWS x COLUMNS that scroll sideways. setAdapter pads the
 * adapter's data with its empty item to whole pages and orders it so each page reads row by row.
 */
public class PageGridView extends RecyclerView {

    private static final int ROWS = 2;
    private static final int COLUMNS = 4;

    public PageGridView(Context context) {
        this(context, null);
    }

    public PageGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The span count is the row count because the grid scrolls horizontally, so pages follow
        // each other sideways.
        setLayoutManager(new GridLayoutManager(context, ROWS, GridLayoutManager.HORIZONTAL, false));
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Any other adapter is attached unchanged and shown in plain column order.
        if (adapter instanceof PagingAdapter) {
            arrangePages((PagingAdapter) adapter);
        }
        super.setAdapter(adapter);
    }

    /**
     * A horizontal grid fills each column top to bottom, so item i of a page goes to position
     * (column * ROWS + row) to appear at row i / COLUMNS, column i % COLUMNS.
     */
    @SuppressWarnings("unchecked")
    private void arrangePages(PagingAdapter adapter) {
        List data = adapter.getData();
        int pageSize = ROWS * COLUMNS;
        // Ceiling division: 10 items give (10 + 7) / 8 = 2 pages, which is 16 cells.
        int pages = (data.size() + pageSize - 1) / pageSize;
        List ordered = new ArrayList(pages * pageSize);
        for (int page = 0; page < pages; page++) {
            for (int column = 0; column < COLUMNS; column++) {
                for (int row = 0; row < ROWS; row++) {
                    // Page 0 yields indices 0,4,1,5,2,6,3,7. The grid puts 0 and 4 in its first
                    // column, so items 0 to 3 read along the top row and 4 to 7 along the bottom
                    // row.
                    int index = page * pageSize + row * COLUMNS + column;
                    // Cells past the data get the adapter's empty item, so on page 1 of a 10-item
                    // list only items 8 and 9 are real. An empty list gives zero pages and stays
                    // empty.
                    ordered.add(index < data.size() ? data.get(index) : adapter.getEmpty());
                }
            }
        }
        // The result is written back into the same list, so the adapter binds the new order
        // without being given a new list.
        data.clear();
        data.addAll(ordered);
    }

    /**
     * Adapter of a PageGridView. getData is the live list the adapter binds from; getEmpty is the
     * item that fills the rest of the last page.
     */
    public static abstract class PagingAdapter<VH extends ViewHolder> extends Adapter<VH> {

        public abstract List getData();

        public abstract Object getEmpty();
    }
}
