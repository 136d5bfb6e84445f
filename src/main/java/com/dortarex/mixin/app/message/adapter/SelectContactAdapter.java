/*
 * Shows contacts with a checkbox and tracks which ones the user picks. A click on a row toggles
 * the contact both in selectedContacts and in its starred flag, then rebinds that row so convert
 * redraws the checkbox from the flag. Of the SectionIndexer methods, only getPositionForSection
 * does real work, mapping a section character to a list position.
 */
package com.dortarex.mixin.app.message.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.lib.engine.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SelectContactAdapter extends CommonAdapter<Contact> implements SectionIndexer {
    /**
     * Starts empty and grows in click order; contains and remove find entries through Contact's
     * equals.
     */
    private List<Contact> selectedContacts = new ArrayList<>();

    public SelectContactAdapter(Context context, int layoutId, List<Contact> data) {
        super(context, layoutId, data);
        this.onItemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                Contact contact = data2.get(position);
                if (selectedContacts.contains(contact)) {
                    selectedContacts.remove(contact);
                } else {
                    selectedContacts.add(contact);
                }

                // Flipping the flag keeps the checkbox in step with the list, because convert
                // reads isStarred, not selectedContacts.
                contact.setStarred(!contact.isStarred());
                // Rebinds only this row, so convert runs again with the flipped flag.
                notifyItemChanged(position);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        };
    }


    @Override
    protected void convert(ViewHolder holder, Contact contact, int position) {
        ImageView imageView = (ImageView) holder.getView(R.id.iv_avatar);
        String email = contact.getDisplayName();
        String mobile = contact.getAvatar();
        holder.setVisible(R.id.cb_select, true);
        ImageLoader.getInstance().loadWithThumbnail(context2, imageView, email, mobile);
        // The name shown is the head of the label queue built for this contact.
        holder.setText2(R.id.tv_name, (String) contact.buildLabelQueue(context2, false).peek());
        holder.setChecked(R.id.cb_select, contact.isStarred());
    }

    /**
     * Returns the adapter's own list rather than a copy, so later clicks change what the caller
     * holds.
     */
    public List<Contact> getSelectedContacts() {
        return selectedContacts;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // The character '!' maps to position 0, ahead of any letter.
        if (sectionIndex == '!') {
            return 0;
        }
        for (int i = 0; i < data2.size(); i++) {
            // getLetter must be non-null and non-empty, or charAt(0) throws.
            String c = data2.get(i).getLetter().toUpperCase();
            char firstChar = c.charAt(0);
            if (firstChar == sectionIndex) {
                // Returns one past the first match. For example, letters a, b, b with section 'B'
                // give 1 + 1 = 2; no match gives -1.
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
