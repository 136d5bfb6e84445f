/*
 * Binds each FriendCircleGroup into a row of the layout given to the constructor, showing the
 * group's avatar and name.
 */
package com.dortarex.mixin.app.message.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.lib.engine.ImageLoader;

import java.util.List;

public class GroupListAdapter extends CommonAdapter<FriendCircleGroup> {

    /**
     * The layout id passed here must contain iv_avatar and tv_name, which convert looks up by id.
     */
    public GroupListAdapter(Context context, int layoutId, List<FriendCircleGroup> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, FriendCircleGroup group, int position) {
        // The avatar URL goes through the loader's group-avatar path rather than the user-avatar
        // one.
        String url = group.getGroupAvatar();
        ImageView photo = holder.getView(R.id.iv_avatar);
        ImageLoader.getInstance().loadGroupAvatar(context, photo, url);
        holder.setText2(R.id.tv_name, group.getGroupName());
    }
}
