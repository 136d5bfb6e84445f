/*
 * CountDownTimer subclass built with zero duration and zero interval. Its tick and finish
 * callbacks do nothing.
 */
package com.dortarex.mixin.app.message.view;

import android.os.CountDownTimer;

public class TimeDown extends CountDownTimer {

    protected TimeDown() {
        super(0, 0);
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
    }
}
