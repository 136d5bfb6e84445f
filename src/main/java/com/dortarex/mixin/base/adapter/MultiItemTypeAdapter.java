/*
 * RecyclerView adapter that hands view type choice, layout and binding for each item to delegates
 * held by an ItemViewDelegateManager. getItemViewType asks the manager for the item's type,
 * onCreateViewHolder inflates the layout of that type's delegate and attaches click listeners, and
 * both bind callbacks pass the item and any payloads back to the manager. data is shared with
 * subclasses and must stay non-null, since getItemCount and binding read it directly.
 */
package com.dortarex.mixin.base.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dortarex.mixin.base.adapter.base.ItemViewDelegate;
import com.dortarex.mixin.base.adapter.base.ItemViewDelegateManager;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;

import java.util.List;

public class MultiItemTypeAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    protected Context context;
    public List<T> data;
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // Overriding this three-argument form sends partial binds here instead of through the
        // two-argument method.
        onBindItemWithPayloads(holder, position, payloads);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        onBindItem(holder, position);
    }

    protected ItemViewDelegateManager delegateManager;
    protected OnItemClickListener onItemClickListener;

    public MultiItemTypeAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
        delegateManager = new ItemViewDelegateManager();
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Returns this so registrations can be chained.
     */
    public MultiItemTypeAdapter addItemViewDelegate(ItemViewDelegate<T> delegate) {
        delegateManager.addDelegate(delegate);
        return this;
    }

    protected boolean hasItemViewDelegates() {
        return delegateManager.getItemViewDelegateCount() > 0;
    }

    @Override
    public int getItemViewType(int position) {
        // With no delegates registered, the default type 0 from RecyclerView.Adapter is used.
        if (!hasItemViewDelegates())
            return super.getItemViewType(position);
        return delegateManager.getItemViewType(data.get(position), position);
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, final int viewType) {
        int layoutId = delegateManager.getItemViewDelegate(viewType).getItemViewLayoutId();
        ViewHolder holder = ViewHolder.createFromLayout(context, parent, layoutId);
        // onItemViewCreated runs once per holder, before listeners are attached, not on each bind.
        onItemViewCreated(holder, holder.getItemView());
        setItemListeners(parent, holder, viewType);
        return holder;
    }



    public void bindDelegate(ViewHolder holder, T entry, List<Object> payloads) {
        // The position comes from the holder at bind time rather than from the position argument
        // of the bind callback.
        delegateManager.convert(holder, entry, holder.getAdapterPosition(), payloads);
    }

    public void onItemViewCreated(ViewHolder holder, View convertView) {
    }

    protected void setItemListeners(ViewGroup parent, final ViewHolder holder, int viewType) {
        if (!isItemClickEnabled(viewType)) {
            return;
        }
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // Position is read when the click happens, so it reflects moves since the
                    // bind; it is RecyclerView.NO_POSITION if the item was removed meanwhile.
                    int position = holder.getAdapterPosition();
                    onItemClickListener.onItemClick(v, holder, position);
                }
            }
        });

        holder.getItemView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemClickListener != null) {
                    int position = holder.getAdapterPosition();
                    return onItemClickListener.onItemLongClick(v, holder, position);
                }
                // Without a listener the long click is reported as unhandled.
                return false;
            }
        });
    }

    /**
     * 判断条目是否可点击
     *
     * @param viewType
     * @return false：条目不可点击
     */

    protected boolean isItemClickEnabled(int viewType) {
        // Subclasses return false for a view type to skip attaching both the click and long-click
        // listeners to its holders.
        return true;
    }

    public void onBindItem(ViewHolder holder, int position) {
        bindDelegate(holder, data.get(position), null);
    }


    public void onBindItemWithPayloads(ViewHolder holder, int position, List<Object> payloads) {
        bindDelegate(holder, data.get(position), payloads);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


}
