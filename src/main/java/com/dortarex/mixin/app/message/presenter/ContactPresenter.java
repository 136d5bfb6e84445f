/*
 * Contract for the contact-list presenter; it declares nothing beyond Presenter.
 */
package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.app.message.view.ContactView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;

public interface ContactPresenter extends Presenter<ContactView> {
}
