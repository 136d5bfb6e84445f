/*
 * Single-layout adapter: the constructor registers one delegate that matches every item and
 * inflates layoutId, and its bind step calls the subclass's convert for a full bind or
 * convertWithPayloads for a partial one.
 */
package com.dortarex.mixin.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.dortarex.mixin.base.adapter.base.ItemViewDelegate;

import java.util.List;

public abstract class CommonAdapter<T> extends MultiItemTypeAdapter<T> {

    protected Context context2;
    protected int layoutId;
    protected List<T> data2;
    protected LayoutInflater inflater;

    public CommonAdapter(final Context context, final int layoutId, List<T> datas) {
        super(context, datas);
        this.context2 = context;
        inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.data2 = datas;
        addItemViewDelegate(new ItemViewDelegate<T>() {
            @Override
            public int getItemViewLayoutId() {
                return layoutId;
            }

            @Override
            public boolean isForViewType(T item, int position) {
                return true;
            }

            @Override
            public void convert(ViewHolder holder, T t, final int position, List<Object> payloads) {
                // The base adapter passes null payloads from its two-argument bind, so that path
                // and an empty payload list both take a full convert.
                if (payloads == null || payloads.isEmpty()) {
                    CommonAdapter.this.convert(holder, t, position);
                } else {
                    CommonAdapter.this.convertWithPayloads(holder, t, position, payloads);
                }
            }
        });
    }

    protected abstract void convert(ViewHolder holder, T t, int position);

    /**
     * Empty by default, so a payload-only update changes nothing unless a subclass overrides it.
     */
    protected void convertWithPayloads(ViewHolder holder, T t, int position, List<Object> payloads) {
    }
}
