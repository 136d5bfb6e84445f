/*
 * Wraps an inner adapter and, while a load-more layout is set, appends one extra row that spans
 * the grid width. Every other position goes to the inner adapter unchanged; no offset is needed
 * because the extra row comes last. Binding that row is the trigger, and every bind calls the
 * listener. The listener can therefore be called again, for instance when the row is rebound,
 * before an earlier load has finished.
 */
package com.dortarex.mixin.base.adapter.wrapper;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.WrapperUtils;

import java.util.List;

/**
 * Adds a load-more row after the rows of an inner adapter. Each bind of that row asks the
 * listener for more items. A layout id of 0 removes the row.
 */
public class LoadMoreWrapper<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private RecyclerView.Adapter innerAdapter;
    private int loadMoreLayoutId;
    private OnLoadMoreListener onLoadMoreListener;

    public LoadMoreWrapper(RecyclerView.Adapter adapter) {
        this.innerAdapter = adapter;
    }

    private boolean hasLoadMore() {
        return loadMoreLayoutId != 0;
    }

    private boolean isShowLoadMore(int position) {
        // With 10 inner rows and a layout set, the count is 11 and position 10 is the load-more
        // row. Without a layout, no position qualifies.
        return hasLoadMore() && position >= innerAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // The row's layout id is its view type, so a row of the old layout is never reused after
        // setLoadMoreView changes it.
        if (isShowLoadMore(position)) {
            return loadMoreLayoutId;
        }
        return innerAdapter.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // hasLoadMore is checked so that, with no layout set, an inner view type of 0 still goes
        // to the inner adapter.
        if (hasLoadMore() && viewType == loadMoreLayoutId) {
            return ViewHolder.createFromLayout(parent.getContext(), parent, loadMoreLayoutId);
        }
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isShowLoadMore(position)) {
            // The load-more row has no data, so its bind only asks for more.
            requestLoadMore();
            return;
        }
        innerAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (isShowLoadMore(position)) {
            requestLoadMore();
            return;
        }
        // Payloads reach the inner adapter so partial updates stay partial.
        innerAdapter.onBindViewHolder(holder, position, payloads);
    }

    private void requestLoadMore() {
        if (onLoadMoreListener != null) {
            onLoadMoreListener.onLoadMoreRequested();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        WrapperUtils.onAttachedToRecyclerView(innerAdapter, recyclerView, new WrapperUtils.SpanSizeCallback() {
            @Override
            public int getSpanSize(GridLayoutManager layoutManager, GridLayoutManager.SpanSizeLookup oldLookup, int position) {
                // The load-more row takes every span. Inner rows keep the span the previous lookup
                // gave them, or 1 when there was no previous lookup.
                if (isShowLoadMore(position)) {
                    return layoutManager.getSpanCount();
                }
                if (oldLookup != null) {
                    return oldLookup.getSpanSize(position);
                }
                return 1;
            }
        });
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // In a staggered grid, full span has to be set on the row's layout params as it attaches.
        if (isShowLoadMore(holder.getLayoutPosition())) {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
            }
        } else {
            innerAdapter.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public int getItemCount() {
        return innerAdapter.getItemCount() + (hasLoadMore() ? 1 : 0);
    }

    public LoadMoreWrapper setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.onLoadMoreListener = loadMoreListener;
        return this;
    }

    /**
     * Sets the layout of the load-more row; 0 removes the row.
     */
    public LoadMoreWrapper setLoadMoreView(int layoutId) {
        // Nothing is notified here, so changing the layout on an attached list needs a notify call
        // from the caller to add or remove the row.
        this.loadMoreLayoutId = layoutId;
        return this;
    }

    public interface OnLoadMoreListener {
        void onLoadMoreRequested();
    }
}
