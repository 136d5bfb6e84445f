package com.dortarex.mixin.app.message.presenter;

/**
 * Loads the group members to pick from.
 */
public interface ISelectGroupMemberListPresenter {
    void loadMembers();
}
