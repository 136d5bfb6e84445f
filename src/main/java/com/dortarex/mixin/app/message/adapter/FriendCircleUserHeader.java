/*
 * Wraps an inner RecyclerView adapter in HeaderAndFooterWrapper and resolves alphabet section
 * lookups against the FriendCircleUser list it is given. Positions come from that list, not from
 * the inner adapter.
 */
package com.dortarex.mixin.app.message.adapter;

import android.support.v7.widget.RecyclerView;
import android.widget.SectionIndexer;

import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.base.adapter.wrapper.HeaderAndFooterWrapper;

import java.util.List;

public class FriendCircleUserHeader extends HeaderAndFooterWrapper implements SectionIndexer {

    /**
     * Stored by reference, so lookups reflect any later edits to the caller's list.
     */
    private List<FriendCircleUser> users;

    public FriendCircleUserHeader(RecyclerView.Adapter innerAdapter, List<FriendCircleUser> users) {
        super(innerAdapter);
        this.users = users;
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
        // Scans in order and returns the first matching index plus one. With letters D, d and
        // index 68, i=0 matches and 1 is returned. An empty letter would make charAt(0) throw, and
        // no match returns -1.
        for (int i = 0; i < users.size(); i++) {
            String sortName = users.get(i).getLetter();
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
