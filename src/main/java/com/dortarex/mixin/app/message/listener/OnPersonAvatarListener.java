/*
 * Callback invoked with the long id of the person whose avatar was tapped.
 */
package com.dortarex.mixin.app.message.listener;

public interface OnPersonAvatarListener {
    void onPersonAvatarClick(long id);
}
