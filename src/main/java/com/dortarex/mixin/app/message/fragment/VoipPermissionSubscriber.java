/*
 * Receives the result of a permission request on behalf of an OtherExtendFragment. When the
 * permission is granted and isLargeCacheEnabled is true, it starts a video VoIP in the hosting
 * MessageDetail; otherwise it shows a tip or a permission message.
 */
package com.dortarex.mixin.app.message.fragment;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.activity.MessageDetail;

import rx.Subscriber;

class VoipPermissionSubscriber extends Subscriber {
    /**
     * Must be assigned before any result arrives, or onPermissionResult throws
     * NullPointerException.
     */
    OtherExtendFragment fragment;
    @Override
    public void onCompleted() {
    }
    @Override
    public void onError(Throwable e) {
    }
    @Override
    public void onNext(Object o) {
        onPermissionResult((boolean) o);
    }
    public void onPermissionResult(boolean granted) {
        if (fragment.getActivity() == null) {
            return;
        }
        if (granted) {
            if(fragment.appContext.isLargeCacheEnabled()){
                ((MessageDetail) fragment.getActivity()).startVoip(true);
            }else {
                fragment.showCount(R.string.vip_tips_burn);
            }

        } else {
            fragment.showStatus(R.string.permission_tips);
        }
    }
}
