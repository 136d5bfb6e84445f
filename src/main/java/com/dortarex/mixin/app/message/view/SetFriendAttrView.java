/*
 * Callback for a friend-attribute result given as a string type. Unlike its neighbours it does not
 * extend BaseMvpView.
 */
package com.dortarex.mixin.app.message.view;

public interface SetFriendAttrView {
    void showAttrResult(String type);
}
