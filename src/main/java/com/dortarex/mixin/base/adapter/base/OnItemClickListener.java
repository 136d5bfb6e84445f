/*
 * Receives taps and long presses on list rows together with the row's holder, so the screen can
 * reach that row's views.
 */
package com.dortarex.mixin.base.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row click callbacks of the list adapters. position is the holder's adapter position.
 */
public interface OnItemClickListener {

    void onItemClick(View view, RecyclerView.ViewHolder holder, int position);

    /**
     * Returns true when the long press is consumed.
     */
    boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position);
}
