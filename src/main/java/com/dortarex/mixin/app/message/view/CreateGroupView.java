/*
 * MVP view for group creation. It shows the chosen contacts and is told the new group's id and
 * title once it exists.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface CreateGroupView extends BaseMvpView {
    void showSelectedContacts(List<Contact> lists);

    void onGroupCreated(long groupId, String title);

}
