/*
 * Implementations should accept disjoint sets of items, because the manager uses the first
 * delegate, in adding order, that accepts an item.
 */
package com.dortarex.mixin.base.adapter.base;

import com.dortarex.mixin.base.adapter.ViewHolder;

import java.util.List;

/**
 * One kind of row in a MultiItemTypeAdapter: its layout, the items it accepts and how it binds
 * them.
 */
public interface ItemViewDelegate<T> {

    int getItemViewLayoutId();

    boolean isForViewType(T item, int position);

    /**
     * payloads is null or empty for a full bind, otherwise it holds the partial-update payloads.
     */
    void convert(ViewHolder holder, T t, int position, List<Object> payloads);
}
