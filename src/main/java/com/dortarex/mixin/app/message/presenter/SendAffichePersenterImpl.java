/*
 * Turns the two group notice calls of GroupListModelImpl into one request flow. Both public
 * methods only build an Observable and hand it to submit. submit shows a progress dialog, runs the
 * request on the io scheduler and delivers the single Result on the main thread. Callbacks that
 * arrive after the view is gone return early.
 */
package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.model.GroupListModelImpl;
import com.dortarex.mixin.app.message.view.SendAfficheView;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 发布和编辑群公告。The view gets the server's error code and message through onAfficheSent.
 */
public class SendAffichePersenterImpl extends BaseMvpPresenter<SendAfficheView> {

    private GroupListModelImpl groupListModel;

    public SendAffichePersenterImpl(SendAfficheView view) {
        attachView(view);
        groupListModel = new GroupListModelImpl();
    }

    /**
     * 发布新公告
     */
    public void sendAffiche(String title, String content, long groupId) {
        // Nothing is sent until submit subscribes, so the progress dialog is always up before the
        // request starts.
        submit(groupListModel.sendGroupNotice(appContext, title, content, groupId));
    }

    /**
     * 修改公告，isStick 为 1 时置顶
     */
    public void sendAfficheWithType(String title, String content, long afficheId, int isStick) {
        // Same flow as sendAffiche, but it targets an existing notice by afficheId instead of a
        // group.
        submit(groupListModel.updateGroupNotice(appContext, title, content, afficheId, isStick));
    }

    /**
     * The returned Subscription is not held, so the request runs to its end even after the view
     * leaves, which is why the callbacks below check for a view.
     */
    private void submit(Observable<Result> request) {
        // This call has no null check, so a view must be attached; the constructor attaches it
        // before any request can start.
        getView().showProgress(R.string.dialog_loading);
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (getView() == null) return;
                        getView().hideProgress();
                        // Every failure shows the time-out message, whatever the cause.
                        getView().showStatus(R.string.app_error_http_time_out);
                    }

                    @Override
                    public void onNext(Result result) {
                        if (getView() == null) return;
                        getView().hideProgress();
                        // Both accepted and refused requests land here, and the view decides from
                        // the error code.
                        getView().onAfficheSent(result.getErrorCode(), result.getErrorMsg());
                    }
                });
    }
}
