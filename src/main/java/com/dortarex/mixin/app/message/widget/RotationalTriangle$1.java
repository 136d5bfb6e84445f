/*
 * Animator listener that, when an animation ends, flips the drawable's direction and sets its
 * progress back to 0, so the next run starts from the shape the last run ended on.
 */
package com.dortarex.mixin.app.message.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class RotationalTriangle$1 extends AnimatorListenerAdapter {
    /*synthetic*/ RotationalTriangle this$0;

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        this.this$0.drawable.setReversed(!this.this$0.drawable.isReversed());
        this.this$0.drawable.setProgress(0.0f);
    }
}
