/*
 * Lays out the rotated text of a TXTReaderActivity. After a 100 ms pause on its own thread, it
 * posts a UI-thread task that sets the activity's text in bold, makes rotateContainer as tall as
 * scrollView and tilts rotateTextView by the angle of the scroll view's diagonal. activity must be
 * assigned before start().
 */
package com.dortarex.mixin.app.user.activity;

import android.graphics.Typeface;
import android.view.ViewGroup;

class TextLayoutThread extends Thread {
    TXTReaderActivity activity;

    @Override
    public void run() {
        try {
            sleep(100);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.rotateTextView.setText(activity.text + "\n");
                    activity.rotateTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    int scrollViewWidth = activity.scrollView.getWidth();
                    int scrollViewHeight = activity.scrollView.getHeight();
                    // Multiplying by 1.0 forces floating division. For example, width 1080 and
                    // height 1920 give atan(1.78), about 60.6 degrees, which is truncated to 60.
                    int rotateAngle = (int) Math.toDegrees(Math.atan(scrollViewHeight
                            / (scrollViewWidth * 1.0)));
                    ViewGroup.LayoutParams params = activity.rotateContainer.getLayoutParams();
                    params.height = scrollViewHeight;
                    activity.rotateContainer.setLayoutParams(params);
                    activity.rotateTextView.setDegrees(rotateAngle);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
