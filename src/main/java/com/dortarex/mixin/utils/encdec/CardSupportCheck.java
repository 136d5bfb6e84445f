/*
 * Turns the card's support report into one callback call. If support is enabled, it reads the card
 * info and reports success or an error carrying the info's first element. If support is not
 * enabled, it reports an error at once.
 */
package com.dortarex.mixin.utils.encdec;

import com.lanbemex.oti.Card;

/**
 * callBack must be assigned before the card reports, or the call fails with NullPointerException.
 */
final class CardSupportCheck implements Card.SCSupported {
    EncDecUtil.CallBack callBack;

    @Override
    public void isSupported(boolean enabled) {
        if (enabled) {
            String[] info = EncDecUtil.card.GetCardInfo();
            // Only a first element of "0" counts as success. A null info array reports nothing.
            if (info != null && info[0].equals("0")){
                callBack.onSuccess();
            } else if (info != null){
                // For example, an info array of {"3"} gives onError("error:3").
                callBack.onError("error:" + info[0]);
            }
        } else {
            callBack.onError("error:Not support OTI");
        }
    }
}
