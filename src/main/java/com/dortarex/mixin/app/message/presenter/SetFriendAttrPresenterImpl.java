/*
 * Sends one friend attribute change through ContactModelImpl and passes the reply text straight to
 * the view. The request runs on the io scheduler and its callbacks run on the main thread. The
 * view reference is held for the whole request.
 */
package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.model.ContactModelImpl;
import com.dortarex.mixin.app.message.view.SetFriendAttrView;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 修改好友属性（备注）。The raw server reply goes to showAttrResult, which parses errCode itself; a
 * failed request hands it an empty string.
 */
public class SetFriendAttrPresenterImpl {

    private SetFriendAttrView view;
    private ContactModelImpl contactModel;

    public SetFriendAttrPresenterImpl(SetFriendAttrView view) {
        this.view = view;
        contactModel = new ContactModelImpl();
    }

    public void setFriendAttr(String value, Long contactId, Enum attrType) {
        // contactId is passed before value, the reverse of this method's own parameter order.
        Observable<String> request = contactModel.submitAttr(AppContext.getInstance(), contactId, value, attrType);
        // Only the remark has a request; other types send nothing.
        if (request == null) {
            return;
        }
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error details are dropped, so the view cannot tell a failed request
                        // from an empty reply.
                        view.showAttrResult("");
                    }

                    @Override
                    public void onNext(String response) {
                        // The response is passed on unparsed, exactly as the model emits it.
                        view.showAttrResult(response);
                    }
                });
    }
}
