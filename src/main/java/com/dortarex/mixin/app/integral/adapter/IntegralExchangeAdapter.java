/*
 * Fills each row of a CommonAdapter list from one IntegralExchange record, writing its name, its
 * price as a whole number and its picture into fixed view ids of the row layout.
 */
package com.dortarex.mixin.app.integral.adapter;

import android.content.Context;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.bean.IntegralExchange;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;

import java.util.List;

public class IntegralExchangeAdapter extends CommonAdapter<IntegralExchange> {

    public IntegralExchangeAdapter(Context context, int layoutId, List<IntegralExchange> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, IntegralExchange integralExchange, int position) {
        holder.setText2(R.id.integral_exchange_goods_name, integralExchange.getName());
        // The cast drops any fraction, so a price of 12.9 shows as "12"; the empty-string prefix
        // turns the number into text.
        holder.setText2(R.id.integral_exchange_goods_point, "" + (int) integralExchange.getPrice());
        holder.loadImageAllCache(R.id.integral_exchange_goods_shop, integralExchange.getPicture());
    }
}
