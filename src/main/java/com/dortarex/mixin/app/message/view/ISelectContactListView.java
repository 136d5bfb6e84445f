/*
 * MVP view for picking contacts. It shows them, clears the current selection, and can finish the
 * screen.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface ISelectContactListView extends BaseMvpView {
    void showContacts(List<Contact> contactVo);

    void clearSelection();

    void finish();
}
