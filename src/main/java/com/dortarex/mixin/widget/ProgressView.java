/*
 * Draws a circular progress indicator. onMeasure works out a centre, an outer radius and a pie
 * rectangle inset by ringInset pixels. onDraw draws a white 1 dp outline with a translucent white
 * wedge inside it, whose angle follows progress over max. setProgress and setMaxProgress only
 * store their values and invalidate.
 */
package com.dortarex.mixin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

    Paint paint;
    RectF arcRect;
    /**
     * 最大进度
     */
    private int max = 100;
    /**
     * 当前进度
     */
    private int progress = 0;
    private int centerX;
    private int centerY;
    private int radius;
    private int arcRadius;
    private int ringInset = 5;

    public ProgressView(Context context) {
        super(context);
        initPaint(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The radius comes from the shorter side, so the circle fits a view that is not square.
        // arcRadius sits ringInset (5 px) inside it, which leaves a gap between the outline and
        // the wedge.
        this.radius = width > height ? height / 2 : width / 2
                - dpToPx(getContext(), 1);
        this.arcRadius = radius - ringInset;
        this.centerX = width / 2;
        this.centerY = height / 2;
        // Rebuilt on every measure so the wedge follows size changes.
        arcRect = new RectF(centerX - arcRadius, centerY - arcRadius, centerX
                + arcRadius, centerY + arcRadius);
    }

    /**
     * 设置进度并刷新界面
     *
     * @param progress
     */
    public void setProgress(int progress) {
        // Stored as given, with no clamping to 0..max.
        this.progress = progress;
        invalidate();
    }

    public void setMaxProgress(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public int getMax() {
        return max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // reset clears the FILL style and alpha left over from the previous frame before the
        // outline is drawn.
        paint.reset();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(getContext(), 1));
        canvas.drawCircle(centerX, centerY, radius, paint);

        paint.setStyle(Paint.Style.FILL);
        // Set after setColor, because setColor would replace the alpha. The result is roughly
        // half-transparent white.
        paint.setAlpha(0x88);
        // Starts at 0 degrees (the 3 o'clock direction) and sweeps clockwise through the centre,
        // so progress 25 of 100 gives a 90 degree wedge.
        canvas.drawArc(arcRect, 0, progress * 360f / max, true, paint);
    }

    /**
     * Rounds to the nearest pixel for positive values, so 1 dp at density 2.75 gives 3.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
