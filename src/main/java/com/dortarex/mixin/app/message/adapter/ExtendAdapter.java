/*
 * Feeds the paged extension grid with one icon-and-title cell per Extend item. Cell width and
 * height are fixed at construction from the screen width. A click on an icon reports that item's
 * icon resource to the OnClickListener set via setOnClickListener. onCreateViewHolder and
 * onBindViewHolder delegate to createHolder and bindHolder, which share the MyVH holder type.
 */
package com.dortarex.mixin.app.message.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.Extend;
import com.dortarex.mixin.app.message.widget.PageGridView;
import com.dortarex.mixin.utils.WindowUtils;

import java.util.List;

/**
 * 功能扩展数据适配器
 */
public class ExtendAdapter extends PageGridView.PagingAdapter {

    private Context context;
    private List<Extend> extendItems;
    /**
     * Optional. Clicks are ignored while it is null.
     */
    private OnClickListener clickListener;
    private int itemHeight;
    private int itemWidth;

    public ExtendAdapter(Context context, List<Extend> extendItems) {
        this.context = context;
        this.extendItems = extendItems;
        // Each cell is a quarter of the screen width, 5 dp narrower and 10 dp taller. If dip2px
        // returns 15 and 30, a 1080 px screen gives cells 255 wide and 300 tall.
        itemWidth = this.context.getResources().getDisplayMetrics().widthPixels / 4 - WindowUtils.dip2px(this.context, 5.0F);
        itemHeight = this.context.getResources().getDisplayMetrics().widthPixels / 4 + WindowUtils.dip2px(this.context, 10.0F);
    }

    public MyVH createHolder(ViewGroup parent, int position) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.item_message_extend, parent, false);
        // The inflated root's layout params are overwritten with the precomputed size, so every
        // cell matches regardless of the layout file.
        ViewGroup.LayoutParams viewPagerParams = convertView.getLayoutParams();
        viewPagerParams.height = itemHeight;
        viewPagerParams.width = itemWidth;
        convertView.setLayoutParams(viewPagerParams);
        MyVH holder = new MyVH(convertView);
        return holder;
    }

    public void bindHolder(MyVH holder, int position) {
        final Extend extend = extendItems.get(position);
        // A null entry leaves the holder unbound, so a recycled holder keeps its previous
        // contents.
        if (extend != null) {
            holder.titleView.setText(extend.getTitle());
            holder.iconView.setImageResource(extend.getIcon());
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        // The icon resource id is what is reported, so listeners tell items apart
                        // by their icon.
                        clickListener.onClick(extend.getIcon());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return extendItems.size();
    }

    @Override
    public List getData() {
        return extendItems;
    }

    @Override
    public Object getEmpty() {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((MyVH) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        return createHolder(parent, position);
    }

    public void setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    static class MyVH extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView iconView;

        MyVH(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
        }
    }

    /**
     * Receives the clicked item's icon resource id as its type argument.
     */
    public interface OnClickListener {
        void onClick(int type);
    }
}
