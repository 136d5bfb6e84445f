/*
 * Fills each announcement row from a FriendCircleAffiche through the CommonAdapter convert hook:
 * the title, username, a friendly update time and the content text. Pinned items get a translucent
 * gray background, and all other rows get the ripple selector.
 */
package com.dortarex.mixin.app.message.adapter;

import android.content.Context;
import android.graphics.Color;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.FriendCircleAffiche;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.utils.StringUtils;

import java.util.Date;
import java.util.List;

/**
 * 公告消息列表数据适配器
 */
public class AfficheAdapter extends CommonAdapter<FriendCircleAffiche> {

    public AfficheAdapter(Context context, int layoutId, List<FriendCircleAffiche> data) {
        super(context, layoutId, data);
    }

    @Override
    protected void convert(ViewHolder holder, FriendCircleAffiche item, int position) {
        holder.setText2(R.id.ap_affiche_title, item.getTitle());
        holder.setText2(R.id.ap_affiche_accountID, item.getUsername());
        // updateTime is treated as epoch milliseconds. It is wrapped in a Date, formatted by
        // StringUtils.formatDate, and then turned into a friendly relative string for display.
        holder.setText2(R.id.ap_affiche_creatime, String.valueOf(StringUtils.getFriendlyTime(context, StringUtils.formatDate( new Date(item.getUpdateTime())))));
        String atText = item.getContent();
        // A stick value of exactly 1 marks a pinned item with a fixed translucent gray. Every
        // other value resets the row to the ripple drawable, which matters because recycled rows
        // would otherwise keep the gray.
        if (item.getStick() == 1) {
            holder.setBackgroundColor2(R.id.rl_affiche_ba, Color.parseColor("#5f9a9a9a"));
        } else {
            Color.parseColor("#5f9a9a9a");
            int resourceId = R.drawable.selecter_background_ripple_comm;
            holder.setBackgroundResource2(R.id.rl_affiche_ba, resourceId);
        }
        holder.setText2(R.id.ap_affiche_context, atText);
    }
}
