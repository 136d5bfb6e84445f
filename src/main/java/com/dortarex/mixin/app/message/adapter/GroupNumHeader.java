/*
 * Wraps an adapter with header support and maps an index character to an adapter position for fast
 * scrolling; only getPositionForSection computes anything, and the other two methods return fixed
 * values.
 */
package com.dortarex.mixin.app.message.adapter;

import android.support.v7.widget.RecyclerView;
import android.widget.SectionIndexer;

import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.base.adapter.wrapper.HeaderAndFooterWrapper;

import java.util.List;

public class GroupNumHeader extends HeaderAndFooterWrapper implements SectionIndexer {

    public GroupNumHeader(RecyclerView.Adapter adapter, List<FriendCircleUser> data) {
        super(adapter);
        this.users = data;
    }

    private List<FriendCircleUser> users;

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * sectionIndex is compared as a character code. '!' maps to position 0. Otherwise the first
     * user whose letter starts with that upper-case character is returned shifted by one; e.g.
     * letters ["a","b"] with 'B' give 2. No match gives -1.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        if (  sectionIndex == (int)'!' ){
            return 0 ;
        }
        for(int i = 0; i < users.size(); i++){
            // Each user's letter must be non-null and non-empty, since its first character is
            // read.
            String l = users.get(i).getLetter().toUpperCase() ;
            char firstChar = l.charAt(0);
            if( firstChar == sectionIndex ){
                return i + 1 ;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }
}
