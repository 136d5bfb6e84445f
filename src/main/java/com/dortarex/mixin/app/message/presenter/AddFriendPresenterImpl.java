/*
 * Sends a friend request and reports the outcome to an AddFriendView. addFriend shows a progress
 * dialog and asks ContactModelImpl to apply. It then stores the returned status locally through
 * BusinessService and switches to the main thread, where the result becomes a message. The view,
 * model and AppContext are all set in the constructor, so an instance can call addFriend right
 * away.
 */
package com.dortarex.mixin.app.message.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.model.ContactModelImpl;
import com.dortarex.mixin.app.message.view.AddFriendView;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.utils.LogUtil;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class AddFriendPresenterImpl extends BaseMvpPresenter<AddFriendView> implements AddFriendPresenter {

    private AddFriendView view6;
    private ContactModelImpl contactModel;
    AppContext appContext4;

    /**
     * The view is bound in the constructor without attachView, so only view6 holds it.
     */
    public AddFriendPresenterImpl(AddFriendView view){
        this.view6 = view;
        this.contactModel = new ContactModelImpl();
        appContext4 = AppContext.getInstance();
    }



    /**
     * source, targetUserId and msg pass to applyFriend unchanged. No subscribeOn is set here, so
     * the map step and its database write run on whichever thread applyFriend emits on.
     */
    public void addFriend(int source, String targetUserId, String msg) {
        view6.showProgress(R.string.dialog_loading);
        contactModel.applyFriend( appContext4, source, targetUserId, msg)
                .map(new Func1<UserBean, UserBean>() {
                    @Override
                    public UserBean call(UserBean userBean) {
                        // Stores the returned status in the local contact row of the current user
                        // and the returned friend id (BusinessService.deleteContact upserts it)
                        // before the result reaches the view; the bean itself is returned unchanged.
                        Contact contact = new Contact();
                        contact.setStatus(userBean.getStatus());
                        contact.setFriendId(userBean.getUserId());
                        contact.setUserId(appContext4.getUserId());
                        BusinessService.getInstance(appContext4).deleteContact(contact);
                        return userBean;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure, from the request or from the local write in map, ends here
                        // and is shown as a timeout message after the progress is hidden.
                        view6.hideProgress();
                        view6.showStatus(R.string.app_error_http_time_out);
                        LogUtil.logDebug("dds_error",e.toString());
                        Logger.e(e.toString());
                    }

                    @Override
                    public void onNext(Object o) {
                        handleAddResult((UserBean)o);
                    }

                    public void handleAddResult(UserBean addResultBean) {
                        view6.hideProgress();
                        // The constant-first equals sends a null error code to the else branch.
                        // With code "0", status "1" shows the success text and "0" shows the
                        // wait-for-confirmation text, while any other status shows nothing once
                        // the progress is hidden.
                        if ("0".equals(addResultBean.getErrorCode())) {
                            if (addResultBean.getStatus().equals("1"))
                                view6.showAddResult(appContext4.getString(R.string.add_friend_success));
                            else if (addResultBean.getStatus().equals("0"))
                                view6.showAddResult(appContext4.getString(R.string.add_friend_success_wait_confirm));
                        } else {
                            // Otherwise the server's error message is shown as given.
                            view6.showAddResult(addResultBean.getErrorMsg());
                        }

                    }
                });
    }
}
