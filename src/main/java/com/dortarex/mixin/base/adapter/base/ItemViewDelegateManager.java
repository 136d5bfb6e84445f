/*
 * Keeps delegates in a sparse array keyed by view type. It answers the adapter's type, bind and
 * lookup questions by asking each delegate in turn whether it takes the item.
 */
package com.dortarex.mixin.base.adapter.base;

import android.support.v4.util.SparseArrayCompat;

import com.dortarex.mixin.base.adapter.ViewHolder;

import java.util.List;

/**
 * Holds the delegates of an adapter. A delegate's view type is the order in which it was added.
 */
public class ItemViewDelegateManager<T> {

    private SparseArrayCompat<ItemViewDelegate<T>> delegates = new SparseArrayCompat<>();

    public int getItemViewDelegateCount() {
        return delegates.size();
    }

    public ItemViewDelegateManager<T> addDelegate(ItemViewDelegate<T> delegate) {
        if (delegate != null) {
            // Keys run 0, 1, 2 in adding order. A null delegate is skipped and takes no key.
            delegates.put(delegates.size(), delegate);
        }
        return this;
    }

    /**
     * The first delegate that accepts the item decides the type.
     */
    public int getItemViewType(T item, int position) {
        for (int i = 0; i < delegates.size(); i++) {
            if (delegates.valueAt(i).isForViewType(item, position)) {
                return delegates.keyAt(i);
            }
        }
        throw new IllegalArgumentException("No ItemViewDelegate matches the item at position " + position);
    }

    public void convert(ViewHolder holder, T item, int position, List<Object> payloads) {
        for (int i = 0; i < delegates.size(); i++) {
            ItemViewDelegate<T> delegate = delegates.valueAt(i);
            // Binding searches again by item rather than by the holder's view type, so a holder is
            // filled under the same first-match rule. If no delegate takes the item, it throws
            // just as getItemViewType does.
            if (delegate.isForViewType(item, position)) {
                delegate.convert(holder, item, position, payloads);
                return;
            }
        }
        throw new IllegalArgumentException("No ItemViewDelegate matches the item at position " + position);
    }

    public ItemViewDelegate<T> getItemViewDelegate(int viewType) {
        return delegates.get(viewType);
    }
}
