/*
 * Extends the header/footer wrapper so that binding a header while any header view is visible
 * fires onLoadMore, letting the list load more as the top comes into view. The callback runs
 * before the header itself is bound.
 */
package com.dortarex.mixin.app.message.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dortarex.mixin.base.adapter.wrapper.HeaderAndFooterWrapper;

public class MessageRefreshWrapper extends HeaderAndFooterWrapper {

    protected MessageRefreshWrapper() {
        super(null);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private MessageRefreshWrapper.OnLoadMoreListener loadMoreListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // All three checks must pass; a header that is present but GONE or INVISIBLE does not
        // trigger loading.
        if (isHeaderPosition(position) // 是否为头部位置
                && hasVisibleHeader() // 是否有可见的头部
                && loadMoreListener != null) {
            // 加载更多
            loadMoreListener.onLoadMore();
        }
        super.onBindViewHolder(holder, position);
    }

    /**
     * 是否有可见的头部
     */
    private boolean hasVisibleHeader() {
        // Returns true as soon as one header view is VISIBLE; with no headers the result is false.
        int M = headerViews.size();
        for (int i = 0; i < M; i++) {
            if (headerViews.valueAt(i).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }
}
