/*
 * Binds contact rows for group creation, each with a loaded avatar, the display name and a visible
 * check box. Avatar selection falls back from avatarKey to avatar, and user id -2 turns the avatar
 * string into an integer instead.
 */
package com.dortarex.mixin.app.message.adapter;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;

public class CreateGroupAdapter extends CommonAdapter<Contact> {


    protected CreateGroupAdapter() {
        super(null, 0, null);
    }

    @Override
    protected void convert(ViewHolder holder, Contact contact, int position) {

        Object avatarUrlResource = contact.getAvatarKey();
        // An empty avatarKey falls back to the avatar string. Any other value, including
        // whitespace, is used as is.
        Object avatarUrl = avatarUrlResource.equals("") ? contact.getAvatar() : avatarUrlResource;
        if (contact.getUserId() == -2) {
            // For -2 the avatar must hold a decimal integer, or parseInt throws
            // NumberFormatException.
            avatarUrl = Integer.parseInt(contact.getAvatar());
        }
        holder.loadImageDefault(R.id.iv_avatar, avatarUrl);
        holder.setText2(R.id.tv_name, contact.getDisplayName());
        holder.setVisible(R.id.check_contact, true);
    }

}
