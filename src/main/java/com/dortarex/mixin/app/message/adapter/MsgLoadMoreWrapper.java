/*
 * Wraps a message adapter and appends one footer row after its items. Binding that footer calls
 * onLoadMore, so scrolling to the end asks for more messages. Positions below the inner item count
 * go to the inner adapter, and the footer uses its own reserved view type. The footer exists only
 * when a footer view or a non-zero layout id is set. It is stretched across all columns of grid
 * and staggered layouts.
 */
package com.dortarex.mixin.app.message.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.base.adapter.MultiItemTypeAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.WrapperUtils;

import java.util.List;

public class MsgLoadMoreWrapper extends RecyclerView.Adapter {

    private MultiItemTypeAdapter<MessageBean> innerAdapter;  //需要被包装对象
    private View footerView;
    private int footerLayoutId;
    private MsgLoadMoreWrapper.OnLoadMoreListener loadMoreListener;

    public MsgLoadMoreWrapper(MultiItemTypeAdapter<MessageBean> adapter) {
        this.innerAdapter = adapter;
    }

    /**
     * 是否存在FooterView
     */
    private boolean hasFooter() {
        // A layout id of 0 counts as no footer.
        return footerView != null || footerLayoutId != 0;
    }

    /**
     * 位置是否为底部
     */
    private boolean isFooterPosition(int position) {
        // With 10 inner items and a footer the count is 11, and only position 10 is a footer
        // position.
        return hasFooter()
                && position >= innerAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isFooterPosition(position)) {
            // footer view type
            return 2147483645;
        }

        return innerAdapter.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type, inner ones included, goes through createFooterViewHolder.
        return createFooterViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFooterOrItem((ViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // Partial binds run the same footer check, so a payload refresh of the footer also calls
        // onLoadMore.
        bindFooterOrItemWithPayloads((ViewHolder) holder, position, payloads);
    }

    public ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2147483645) {
            // A ready-made footer view takes priority over inflating footerLayoutId into the
            // parent.
            return footerView != null ?
                    ViewHolder.fromView(parent.getContext(), footerView) :
                    ViewHolder.createFromLayout(
                            parent.getContext(), parent, footerLayoutId);
        }

        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    public void bindFooterOrItem(ViewHolder holder, int position) {
        // The footer holder gets no data bound to it; its only effect is the load-more callback,
        // which fires each time the footer is bound.
        if (isFooterPosition(position)) {
            if (loadMoreListener != null) {
                // 加载更多
                loadMoreListener.onLoadMore();
            }
        } else {
            innerAdapter.onBindItem(holder, position);
        }
    }

    public void bindFooterOrItemWithPayloads(ViewHolder holder, int position, List<Object> payloads) {
        if (isFooterPosition(position)) {
            if (loadMoreListener != null) {
                // 加载更多
                loadMoreListener.onLoadMore();
            }
        } else {
            innerAdapter.onBindItemWithPayloads(holder, position, payloads);
        }
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // In a grid, the footer takes the full span count; other positions keep the previous
        // lookup's size, or 1 when there was none.
        WrapperUtils.onAttachedToRecyclerView(innerAdapter, recyclerView, (gridLayoutManager, oldLookup, position) -> {
            if (isFooterPosition(position)) {
                return gridLayoutManager.getSpanCount();
            }
            if (oldLookup != null) {
                return oldLookup.getSpanSize(position);
            }
            return 1;
        });
    }

    /**
     * The inner adapter is told first, then a footer row is made full width in a staggered grid.
     */
    public void onViewAttached(ViewHolder holder) {
        innerAdapter.onViewAttachedToWindow(holder);

        if (isFooterPosition(holder.getLayoutPosition())) {
            setFullSpanIfStaggered((RecyclerView.ViewHolder) holder);
        }
    }

    private void setFullSpanIfStaggered(RecyclerView.ViewHolder holder) {
        // 处理StaggeredGridLayoutManager情况: 占据整行
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // The cast holds because every holder comes from createFooterViewHolder, whose return type
        // is the project's ViewHolder.
        onViewAttached((ViewHolder) holder);
    }

    @Override
    public int getItemCount() {
        return innerAdapter.getItemCount() + (hasFooter() ? 1 : 0);
    }

    /**
     * 设置加载更多监听事件
     */
    public MsgLoadMoreWrapper setLoadMoreListener(MsgLoadMoreWrapper.OnLoadMoreListener loadMoreListener) {
        // A null argument leaves any earlier listener in place, so the callback cannot be cleared
        // through this method.
        if (loadMoreListener != null) {
            this.loadMoreListener = loadMoreListener;
        }
        return this;
    }

    /**
     * 设置FooterView布局id
     */
    public MsgLoadMoreWrapper setFooterLayoutId(int footerLayoutId) {
        // Setting 0 removes the footer unless a footer view is set, which also drops getItemCount
        // by one.
        this.footerLayoutId = footerLayoutId;
        return this;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

}
