/*
 * Binds group member tiles, where two reserved user ids stand for action tiles: -3 shows an add
 * icon and -4 a remove icon, both with an empty name. Every other user gets an avatar loaded from
 * its mobile value. It also gets the first non-empty name among remark name, group nickname and
 * nickname.
 */
package com.dortarex.mixin.app.message.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.lib.engine.ImageLoader;

import java.util.List;

public class GroupNumAdapter extends CommonAdapter<FriendCircleUser> {

    public GroupNumAdapter(Context context,
                               int layoutId, List<FriendCircleUser> data) {
        super(context, layoutId, data);
    }

    @Override
    protected void convert(ViewHolder holder, FriendCircleUser friend, int position) {
        // Reserved ids skip avatar loading and set a drawable directly, and clear any name left on
        // a recycled tile.
        if(-3L == friend.getUserId()) {
            holder.setText2(R.id.tv_group_member_name, "");
            holder.setImageResource2(R.id.iv_group_num_pic, R.drawable.ic_add);
        } else if (-4L == friend.getUserId()) {
            holder.setText2(R.id.tv_group_member_name, "");
            holder.setImageResource2(R.id.iv_group_num_pic, R.drawable.ic_sub);
        } else {
            // If all three names are empty, the nickname is shown as it is.
            String name = friend.getRemarkName();
            if (TextUtils.isEmpty(name)) {
                name = friend.getGroupNickname();
            }
            if (TextUtils.isEmpty(name)) {
                name = friend.getNickname();
            }
            ImageView photo = holder.getView(R.id.iv_group_num_pic);
            String url = friend.getMobile();
            ImageLoader.getInstance().loadAvatar(context, photo, url);
            holder.setText2(R.id.tv_group_member_name, name);
        }
    }
}
