/*
 * Wraps another RecyclerView adapter in HeaderAndFooterWrapper and adds SectionIndexer lookups
 * over the contacts list it is given. Section lookups read that list directly, not the inner
 * adapter.
 */
package com.dortarex.mixin.app.message.adapter;

import android.support.v7.widget.RecyclerView;
import android.widget.SectionIndexer;

import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.base.adapter.wrapper.HeaderAndFooterWrapper;

import java.util.List;

public class ContactHeader extends HeaderAndFooterWrapper implements SectionIndexer {

    /**
     * Held by reference, so lookups see later changes the caller makes to the list.
     */
    private List<Contact> contacts;

    public ContactHeader(RecyclerView.Adapter innerAdapter, List<Contact> contacts) {
        super(innerAdapter);
        this.contacts = contacts;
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
        // Finds the first contact whose uppercased letter equals sectionIndex and returns its
        // index plus one. For letters B, c, C and index 67, i=1 matches and 2 is returned. Without
        // a match the result is -1.
        for (int i = 0; i < contacts.size(); i++) {
            String sortName = contacts.get(i).getLetter();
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
