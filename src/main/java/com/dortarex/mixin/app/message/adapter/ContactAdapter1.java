/*
 * Fills contact rows through CommonAdapter.convert, showing the first label from the contact's
 * label queue and an avatar. Two special user ids, -2 and -3, get built-in images and fixed or
 * nickname text. The SectionIndexer side maps an alphabet index to the row of the first contact
 * whose letter matches, shifted by one.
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
 * 联系人列表数据适配器
 */
public class ContactAdapter1 extends CommonAdapter<Contact> implements SectionIndexer {

    /**
     * The same Context handed to the superclass, kept here for string and image loads.
     */
    private Context context4;

    public ContactAdapter1(Context context, int layoutId, List<Contact> data) {
        super(context, layoutId, data);
        this.context4 = context;
    }

    @Override
    protected void convert(ViewHolder holder, Contact item, int position) {
        // The head of a freshly built label queue becomes the default name. The special cases
        // below may overwrite it.
        holder.setText2(R.id.tv_name, (String) item.buildLabelQueue(context4, false).poll());

        /**
         * 对机器人和我的个人电脑联系人特殊处理的备注名
         */
        if (item.getUserId() == -2) {
            ImageView avatarView = (ImageView) holder.getView(R.id.iv_avatar);
            ImageLoader.getInstance().loadRoundedResource(context4, avatarView, R.drawable.app_avatar_small_secretary);
            holder.setText2(R.id.tv_name, context4.getString(R.string.contact_assistant_ni_cheng));
        } else if (item.getUserId() == -3) {
            ImageView avatarView = (ImageView) holder.getView(R.id.iv_avatar);
            ImageLoader.getInstance().loadRoundedResource(context4, avatarView, R.drawable.icon_my_pc);

            // The -3 entry shows its nickname in place of the queued label.
            holder.setText2(R.id.tv_name, item.getNickname());
        } else {
            // Ordinary contacts pass avatarKey and avatar to the holder's loader.
            holder.loadImageByLoader(R.id.iv_avatar, item.getAvatarKey(), item.getAvatar());
        }
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // 索引33对应列表顶部
        if (sectionIndex == 33) {
            return 0;
        }
        // Returns the first match plus one. For letters A, a, C and sectionIndex 67 ('C'), the
        // loop stops at i=2 and returns 3. For 65, "a" is not reached because "A" at i=0 already
        // returns 1. No match gives -1, and an empty letter would make charAt(0) throw.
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
        // Returns 0 for every position.
        return 0;
    }
}
