/*
 * Sets a remark text and picks its path by the ids it was built with. When contactId is positive
 * it sends editMark to the server. On success it updates the member remark in GroupService and the
 * contact remark in BusinessService, then refreshes the member, contact and chat views. Otherwise,
 * unless onlyModifyContact is set, it writes the member remark to GroupService on an IO thread
 * with no server call. Ids default to -1, which the contactId > 0 test treats as absent.
 */
package com.dortarex.mixin.app.user.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.UserConfig;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.UIHelper;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class InputMarkPresenterImpl extends AbstractInputPresenter {

    private long contactId = -1;
    private long groupId = -1;
    private long memberId = -1;
    /**
     * Set only by the constructor that takes a boolean; it stops the local-only path from running.
     */
    private boolean onlyModifyContact;

    public InputMarkPresenterImpl(long contactId, long groupId, long memberId) {
        this.contactId = contactId;
        this.groupId = groupId;
        this.memberId = memberId;
    }

    /**
     * A contact remark without a group: groupId is forced to -1.
     */
    public InputMarkPresenterImpl(long contactId, long memberId, boolean onlyModifyContact) {
        this(contactId, -1, memberId);
        this.onlyModifyContact = onlyModifyContact;
    }

    /**
     * A group member remark without a contact; this always takes the local path because contactId
     * is -1.
     */
    public InputMarkPresenterImpl(long groupId, long memberId) {
        this(-1, groupId, memberId);
    }

    @Override
    public void submitRequest() {
        view.showProgress(R.string.dialog_loading);
        // A contact id of 0 or below falls to the local branch.
        if (contactId > 0) {
            subscription = userModel.editMark(contactId, inputValue)
                    .map(new Func1<Result, Result>() {
                        @Override
                        public Result call(Result result) {
                            if ("0".equals(result.getErrorCode())) {
                                // The member copy is updated through memberId as well as the
                                // contact copy, so both places show the same remark.
                                GroupService.getInstance(appContext)
                                        .updateMember(appContext.getUserId(), memberId, inputValue);
                                UIHelper.notifyMemberMarkChanged(appContext, memberId, inputValue);
                                BusinessService.getInstance(appContext)
                                        .updateContactRemark(appContext.getUserId(), contactId, inputValue);
                                UIHelper.refreshContactList(appContext);
                                UIHelper.refreshChatList(appContext);
                            }
                            return result;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Result>() {
                        @Override
                        public void onNext(Result result) {
                            handleResult(result);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failure of any kind is shown as an HTTP time-out status.
                            view.hideProgress();
                            view.showStatus(R.string.app_error_http_time_out);
                            LogUtil.logError("dds_error", e.getMessage());
                            Logger.e(e.toString());
                        }

                        @Override
                        public void onCompleted() {

                        }

                        public void handleResult(Result result) {
                            view.hideProgress();
                            if ("0".equals(result.getErrorCode())) {
                                view.showToast(appContext.getString(R.string.mark_success));
                                view.showHint(inputValue);
                            } else {
                                view.showToast(result.getErrorMsg());
                            }
                        }
                    });
        } else {
            // Returns before any request is built, so nothing is saved in this case.
            if (onlyModifyContact) {
                LogUtil.logDebug("dds", "onlyModifyContact true contactId= " + contactId, "contact");
                return;
            }
            // Group member mark is only stored locally
            subscription = Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    // Runs on Schedulers.io because of subscribeOn below, which keeps the
                    // GroupService write off the main thread.
                    GroupService.getInstance(appContext)
                            .addGroupMember(appContext.getUserId(), groupId, memberId, inputValue);
                    // No item is emitted; success is signalled only through onCompleted.
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Object>() {
                        @Override
                        public void onCompleted() {
                            // The success UI lives here rather than in onNext because the source
                            // only completes.
                            view.hideProgress();
                            view.showToast(appContext.getString(R.string.mark_success));
                            view.showHint(inputValue);
                        }

                        @Override
                        public void onNext(Object o) {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed local write hides progress and logs, with no message to the
                            // user.
                            view.hideProgress();
                            Logger.e(e.toString());
                        }
                    });

        }
    }

    @Override
    boolean validate() {
        // Remarks are capped by the signature length setting, not the remark one; null or empty
        // input is not rejected here.
        final int MESSAGE_MAX_LENGTH = UserConfig.maxSignatureLength;
        if (StringUtils.calculateLength(inputValue) > MESSAGE_MAX_LENGTH) {
            // The toast shows double the limit, for example 30 for a limit of 15.
            view.showToast(appContext.getString(R.string.remarks_not_space_max, MESSAGE_MAX_LENGTH * 2));
            return false;
        }
        return true;
    }
}
