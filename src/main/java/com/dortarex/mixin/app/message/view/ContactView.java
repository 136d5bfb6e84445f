/*
 * MVP view for contacts. It receives the contact list and, in one call, three notification counts
 * together with a ContactFragment.NotyType value.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.fragment.ContactFragment;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface ContactView extends BaseMvpView {
    void showContacts(List<Contact> list);

    void showNotify(int newFriendCount, int inviteGroupCount, int atMeGroupCount, ContactFragment.NotyType notyType);
}
