/*
 * MVP view told the new affiche's id and its text once it has been sent.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.base.mvp.view.BaseMvpView;

public interface SendAfficheView extends BaseMvpView {
    void onAfficheSent(String afficheId, String text);
}
