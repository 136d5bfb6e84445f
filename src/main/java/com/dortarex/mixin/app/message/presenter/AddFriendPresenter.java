/*
 * Empty interface with no methods; AddFriendPresenterImpl implements it.
 */
package com.dortarex.mixin.app.message.presenter;

public  interface AddFriendPresenter {

}
