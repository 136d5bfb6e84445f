/*
 * Progress bar that draws a "done/total" size label centred over itself and animates changes.
 * updateProgress sets the percentage and the text. When the percentage is above zero, it then runs
 * a Timer task every 20 ms that counts the bar down to 0 and then up to the target, cancelling the
 * timer on arrival. The timer runs off the UI thread, so the timer field and the progress updates
 * are guarded by the view's own monitor.
 */
package com.dortarex.mixin.app.cloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.dortarex.mixin.utils.UnitConversion;
import com.dortarex.mixin.utils.WindowUtils;

import java.util.Timer;
import java.util.TimerTask;

public class CloudProgressBar extends ProgressBar {

    private Paint paint;
    private String progressText="0M/0M";
    /**
     * Set to null once an animation finishes; updateProgress recreates it under the lock before
     * scheduling again.
     */
    private Timer timer = new Timer();
    private int animationState;// 0回退到0，1增加到目标进度

    public CloudProgressBar(Context context) {
        super(context);
        initPaint();
    }

    public CloudProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CloudProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public void updateProgress(final long total, long done){
        // Percentage from 0 to 100, computed in long arithmetic before narrowing; for example done
        // 512 and total 2048 give 51200 / 2048 = 25. A zero total maps to 0 instead of dividing by
        // zero.
        final int progress = total == 0 ? 0 : (int) (done * 100 / total);
        updateProgressText(total, done);
        setProgress(progress);
        // At 0 no animation runs; postInvalidate forces a redraw so the new text still appears
        // even if the bar value did not change, and this is skipped when total is 0.
        if (getProgress() == 0) {
            if (total != 0) {
                postInvalidate();
            }
        } else {
            synchronized (this) {
            if (timer == null)
                timer = new Timer();

            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The target was already applied by setProgress above, so state 0 first walks
                    // the bar from it down to 0, one point per 20 ms tick, and then state 1 climbs
                    // back up to progress.
                    switch (animationState) {
                        case 0:
                            setProgress(getProgress() - 1);
                            if (getProgress() <= 0) {
                                setProgress(0);
                                animationState = 1;
                            }
                            break;
                        case 1:
                            setProgress(getProgress() + 1);
                            if (getProgress() >= progress) {
                                setProgress(progress);
                                synchronized (CloudProgressBar.this) {
                                    timer.cancel();
                                    // a cancelled Timer cannot be reused
                                    timer = null;
                                }
                            }
                            break;
                    }
                }
            }, 20, 20);
            }
        }
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);

    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds = new Rect();
        paint.getTextBounds(progressText, 0, progressText.length(), bounds);
        // Subtracting the text bounds' centre from the view's centre centres the label; for
        // example width 200 with a bounds centreX of 30 draws at x 70. Bounds sit above the
        // baseline, so centreY is negative and y lands below the middle, where the baseline
        // belongs.
        int x = getWidth() / 2 - bounds.centerX();
        int y = getHeight() / 2 - bounds.centerY();
        canvas.drawText(progressText, x, y, paint);
    }

    private void initPaint(){
        paint = new Paint();
        paint.setTextSize(WindowUtils.dip2px(getContext(), 10));
        paint.setColor(Color.WHITE);
    }

    /**
     *  当前进度和总进度的转换计算
     */
    private void updateProgressText(long total, long done){
        progressText = UnitConversion.formatFileSize(1.0 * done) + "/" + UnitConversion.formatFileSize(1.0 * total);
    }


}
