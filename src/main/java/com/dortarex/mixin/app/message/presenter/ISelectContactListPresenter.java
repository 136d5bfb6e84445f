package com.dortarex.mixin.app.message.presenter;

/**
 * Loads the contacts to pick from.
 */
public interface ISelectContactListPresenter {
    void loadContacts();
}
