/*
 * Base for presenters that list group members: loadMembers calls the subclass's fetchMembers, and
 * the subclass hands its result to onMembersLoaded, which forwards it to showMembers. attachView
 * binds the view through the base class and then creates a fresh user model and message model, so
 * it must run before any load.
 */
package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.app.message.model.MessageModel;
import com.dortarex.mixin.app.message.model.MessageModelImpl;
import com.dortarex.mixin.app.message.view.ISelectGroupMemberView;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;

import java.io.Serializable;
import java.util.List;

public abstract class AbstractSelectGroupMemberListPresenter extends BaseMvpPresenter<ISelectGroupMemberView> implements ISelectGroupMemberListPresenter, Serializable {
    public UserModelImpl userModel;
    public MessageModel messageModel;

    @Override
    public void attachView(ISelectGroupMemberView view) {
        super.attachView(view);
        this.userModel = new UserModelImpl();
        this.messageModel = new MessageModelImpl();
    }

    @Override
    public void loadMembers() {
        fetchMembers();
    }

    public void onMembersLoaded(List<FriendCircleUser> friendCircleUserList) {
        showMembers(friendCircleUserList);
    }

    public abstract void fetchMembers();

    public abstract void showMembers(List<FriendCircleUser> friendCircleUserList);

}
