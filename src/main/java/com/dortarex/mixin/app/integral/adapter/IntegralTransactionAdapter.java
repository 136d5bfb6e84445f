/*
 * Feeds a RecyclerView with IntegralDetail rows plus an optional header and footer view.
 * getItemCount adds one slot for each of those views that is set. getItemViewType gives slot 0 to
 * the header and the last slot to the footer, and getDataPosition shifts adapter positions back to
 * list indices. Only item slots are inflated from layoutRes and bound; header and footer views are
 * handed to the holder as given.
 */
package com.dortarex.mixin.app.integral.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.bean.IntegralDetail;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.config.EnumType;

import java.util.List;

public class IntegralTransactionAdapter extends RecyclerView.Adapter {
    private Context context;
    private int layoutRes;
    private List<IntegralDetail> details;

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private final int typeHeader = 0, typeFooter = 1, typeItem = 2;
    private View headerView = null, footerView = null;

    public IntegralTransactionAdapter(Context context, List<IntegralDetail> details, int layoutRes) {
        this.details = details;
        this.context = context;
        this.layoutRes = layoutRes;
    }

    public void addHeaderView(View view) {
        this.headerView = view;
        // Slot 0 becomes the header, so every data row moves down one place.
        notifyItemInserted(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == typeHeader) {
            v = headerView;
        } else if (viewType == typeFooter) {
            v = footerView;
        } else {
            v = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        }

        return ViewHolder.fromView(context, v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        // Header and footer views keep whatever content they were given.
        if (type != typeItem) return;

        IntegralDetail detail = details.get(getDataPosition(position));
        ViewHolder viewHolder = (ViewHolder) holder;

        // Entries whose change type equals the ASC code get a "+", all others a "-".
        String pre = detail.getChangeType() == EnumType.InviteChangeType.ASC.code ? "+" : "-";
        viewHolder.setText2(R.id.tv_title, detail.getContent());
        viewHolder.setText2(R.id.tv_time, detail.getCreatedAt());
        viewHolder.setText2(R.id.tv_integral, pre + detail.getCredits());
    }

    public int getDataPosition(int position) {
        // With a header, adapter position 3 maps to list index 2.
        if (headerView != null) return position - 1;
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (headerView != null && position == 0)
            return typeHeader;

        else if (footerView != null && position == getItemCount() - 1)
            return typeFooter;

        else return typeItem;
    }

    @Override
    public int getItemCount() {
        // For example, 5 details with only a header give 6 slots.
        if (headerView == null && footerView == null)
            return details.size();

        //都有
        else if (headerView != null && footerView != null)
            return details.size() + 2;

        else
            return details.size() + 1;
    }

}
