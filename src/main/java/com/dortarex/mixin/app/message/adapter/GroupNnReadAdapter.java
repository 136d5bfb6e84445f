/*
 * Binds each FriendCircleUser into a row that shows an avatar and the first of the user's
 * full-name labels.
 */
package com.dortarex.mixin.app.message.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.lib.engine.ImageLoader;

import java.util.List;
import java.util.Queue;

public class GroupNnReadAdapter extends CommonAdapter<FriendCircleUser> {

    public GroupNnReadAdapter(Context context,
                               int layoutId, List<FriendCircleUser> data) {
        super(context, layoutId, data);
    }

    @Override
    protected void convert(ViewHolder holder, FriendCircleUser friend, int position) {
        // Only the head of the label queue is shown; poll removes it and returns null when the
        // queue is empty.
        Queue<String> labels = friend.buildFullNameLabels(context, false);
        ImageView photo = holder.getView(R.id.iv_avatar);
        // The mobile value is what the avatar loader receives as its URL.
        String url = friend.getMobile();
        ImageLoader.getInstance().loadAvatar(context, photo, url);
        holder.setText2(R.id.tv_name, labels.poll());
    }
}
