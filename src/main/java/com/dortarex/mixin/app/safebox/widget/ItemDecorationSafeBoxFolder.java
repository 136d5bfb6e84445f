/*
 * Decorates the folder RecyclerView so that the first unlocked folder gets a tall top gap, painted
 * as a coloured band. Every other row gets a one-pixel gap, drawn as a divider inset by the row's
 * padding. Adapter positions index straight into the folders list, so that list must stay in step
 * with the adapter. getItemOffsets recomputes headerFolderId on each call, and onDraw reads it.
 */
package com.dortarex.mixin.app.safebox.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.Folder;
import com.dortarex.mixin.config.EnumType;

import java.util.List;

public class ItemDecorationSafeBoxFolder extends RecyclerView.ItemDecoration {
    private Context context;
    /**
     * Stays -1 until getItemOffsets finds an unlocked folder, and keeps its last value when none
     * is unlocked.
     */
    private int headerFolderId = -1;
    private int headerHeight;
    private Paint paint;
    private List<Folder> folders;

    public ItemDecorationSafeBoxFolder(Context context, List<Folder> folders) {
        this.context = context;
        headerHeight = (int) (this.context.getResources().getDimensionPixelSize(R.dimen.app_block_margin_top) * 1.0f);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.divider_2));

        this.folders = folders;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // 以第一个未锁定的文件夹重新设置headerId
        for (Folder folder : folders) {
            if (folder.getLockType() == EnumType.FolderLockType.UN_LOCKED.code) {
                headerFolderId = folder.getFolderId();
                break;
            }
        }

        int adapterPosition = parent.getChildAdapterPosition(view);
        // Views being removed report NO_POSITION and are skipped, so folders.get is never called
        // with -1.
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return;
        }
        Folder folder = folders.get(adapterPosition);
        if (folder.getFolderId() == headerFolderId) {
            outRect.set(0, headerHeight, 0, 0);
            headerFolderId = folder.getFolderId();
        } else {
            outRect.set(0, 1, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            int adapterPosition = parent.getChildAdapterPosition(view);
            if (adapterPosition == RecyclerView.NO_POSITION) {
                continue;
            }
            Folder folder = folders.get(adapterPosition);

            if (view != null) {
                if (folder.getFolderId() == headerFolderId) {
                    paint.setColor(ContextCompat.getColor(context, R.color.white_dark));
                    // Fills exactly the headerHeight gap that getItemOffsets left above this row.
                    c.drawRect(0, view.getTop() - headerHeight, parent.getWidth(), view.getTop(), paint);
                    paint.setColor(ContextCompat.getColor(context, R.color.divider_2));
                } else {
                    paint.setColor(Color.WHITE);
                    // A white full-width line comes first, then a divider-coloured line between
                    // the paddings, so the divider appears inset with white ends. The paint colour
                    // is reset after each use.
                    c.drawLine(0, view.getTop() - 1, parent.getWidth(), view.getTop(), paint);
                    paint.setColor(ContextCompat.getColor(context, R.color.divider_2));
                    c.drawLine(view.getPaddingLeft(), view.getTop() - 1, view.getRight() - view.getPaddingRight(), view.getTop(), paint);
                }
            }
        }
    }
}
