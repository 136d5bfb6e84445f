/*
 * Shows group members with a checkbox for picking, in the same way as the contact picker. A click
 * toggles the member in selectedMembers and flips its muted flag, and convert draws the checkbox
 * from that flag. getPositionForSection maps a section character to a list position, getSections
 * is empty and every position reports section 0.
 */
package com.dortarex.mixin.app.message.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.lib.engine.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SelectGroupMemberAdapter extends CommonAdapter<FriendCircleUser> implements SectionIndexer {

    /**
     * The click handler keeps this list in step with each member's muted flag; lookups use
     * FriendCircleUser's equals.
     */
    private List<FriendCircleUser> selectedMembers = new ArrayList<>();

    public SelectGroupMemberAdapter(Context context, int layoutId, List<FriendCircleUser> data) {
        super(context, layoutId, data);
        this.onItemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                FriendCircleUser member = data2.get(position);
                if (selectedMembers.contains(member)) {
                    selectedMembers.remove(member);
                } else {
                    selectedMembers.add(member);
                }

                // convert reads isMuted for the checkbox, so after notifyItemChanged the flag, not
                // the list, decides what is drawn.
                member.setMuted(!member.isMuted());
                notifyItemChanged(position);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        };
    }


    @Override
    protected void convert(ViewHolder holder, FriendCircleUser member, int position) {
        ImageView imageView = (ImageView) holder.getView(R.id.iv_avatar);
        String pingyin = member.getPinyin();
        String mobile = member.getMobile();
        // Thumbnail loading takes getPinyin and getMobile as its two inputs.
        ImageLoader.getInstance().loadWithThumbnail(context2, imageView, pingyin, mobile);
        holder.setText2(R.id.tv_name, member.getRemarkName());
        holder.setVisible(R.id.cb_select, true);
        holder.setChecked(R.id.cb_select, member.isMuted());
    }

    /**
     * Returns the adapter's own list, which later clicks keep changing.
     */
    public List<FriendCircleUser> getSelectedMembers() {
        return selectedMembers;
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sectionIndex == '!') {
            return 0;
        }
        for (int i = 0; i < data2.size(); i++) {
            String c = data2.get(i).getLetter();
            // A null or empty letter ends the scan at once with -1, even if a later member would
            // match.
            if (TextUtils.isEmpty(c)) {
                return -1;
            }
            char firstChar = c.toUpperCase().charAt(0);
            if (firstChar == sectionIndex) {
                // As in the contact picker, the result is one past the matching index, so a match
                // at index 0 returns 1.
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
