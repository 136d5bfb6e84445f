/*
 * Base for presenters that list contacts for picking: loadContacts calls the subclass's
 * fetchContacts, and the subclass passes its result to onContactsLoaded, which forwards it to the
 * subclass's showContacts. attachView has to run first, because it binds the view and creates the
 * user and group-list models, held in public fields that a fetch can use.
 */
package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.model.GroupListModelImpl;
import com.dortarex.mixin.app.message.view.ISelectContactListView;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;

import java.io.Serializable;
import java.util.List;

public abstract class AbstractSelectContactListPresenter extends BaseMvpPresenter<ISelectContactListView> implements ISelectContactListPresenter, Serializable {
    public ISelectContactListView view5;
    public UserModelImpl userModel;
    public AppContext appContext3;
    public GroupListModelImpl groupListModel;

    @Override
    public void attachView(ISelectContactListView view) {
        // The view is stored where the subclasses read it; fresh model instances are created on
        // every attach.
        this.view = view;
        this.appContext3 = AppContext.getInstance();
        userModel = new UserModelImpl();
        groupListModel = new GroupListModelImpl();
    }

    @Override
    public void loadContacts() {
        fetchContacts();
    }

    public void onContactsLoaded(List<Contact> contacts) {
        showContacts(contacts);
    }

    /**
     * Package-private, so only a subclass in this same package can implement it and be concrete.
     */
    abstract void showContacts(List<Contact> contacts);

    abstract void fetchContacts();
}
