/*
 * Binds contacts for a share picker, with a checkbox that reflects isStarred, an avatar, and the
 * first label from the contact's label queue. Ids -2 and -3 use built-in images, and others load
 * thumbnails. Section lookup maps an alphabet index to the first contact with that letter, plus
 * one.
 */
package com.dortarex.mixin.app.message.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.lib.engine.ImageLoader;

import java.util.List;

/**
 * 分享联系人列表数据适配器
 */
public class ForwardPersonAdapter extends CommonAdapter<Contact> implements SectionIndexer {

    public ForwardPersonAdapter(Context context, int layoutId, List<Contact> data) {
        super(context, layoutId, data);
    }

    @Override
    protected void convert(ViewHolder holder, Contact item, int position) {

        holder.setVisible(R.id.check_contact, true);
        // Ids -2 and -3 use bundled rounded images. All other contacts load a thumbnail keyed by
        // avatarKey with the avatar URL.
        ImageView avatarView = (ImageView) holder.getView(R.id.iv_avatar);
        if (item.getUserId() == -2) {
            ImageLoader.getInstance().loadRoundedResource(context, avatarView, R.drawable.app_avatar_small_secretary);
        } else if (item.getUserId() == -3) {
            ImageLoader.getInstance().loadRoundedResource(context, avatarView, R.drawable.icon_my_pc);
        } else {
            String url = item.getAvatar();
            String partnerId = item.getAvatarKey();
            ImageLoader.getInstance().loadWithThumbnail(context, avatarView, partnerId, url);
        }

        // peek reads the head label without removing it.
        holder.setText2(R.id.tv_name, (String) item.buildLabelQueue(context, false).peek());
        // The checkbox state is taken from isStarred on every bind, so recycled rows do not keep
        // old checks.
        holder.setChecked(R.id.check_contact, item.isStarred());
    }

    @Override
    public Object[] getSections() {
        // Returns an empty array rather than null.
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // 索引33对应列表顶部
        if (sectionIndex == 33) {
            return 0;
        }
        // Returns index plus one of the first contact whose uppercased letter equals sectionIndex.
        // Letters a, B with index 66 give 2, and no match gives -1.
        for (int i = 0; i < data2.size(); i++) {
            String sortName = data2.get(i).getLetter();
            char firstChar = sortName.toUpperCase().charAt(0);
            if (firstChar == sectionIndex) {
                return i + 1;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }
}
