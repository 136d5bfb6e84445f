/*
 * Image view whose own drawable morphs between a white triangle outline and two parallel vertical
 * bars as a progress value moves from 0 to 1. The reversed flag picks the direction: when reversed
 * the progress runs triangle to bars, and otherwise bars to triangle. The end shape of each
 * direction equals the start shape of the other. setParameter passes progress into the drawable,
 * which then redraws itself, and every shape is drawn in fixed pixel coordinates around (30, 30).
 */
package com.dortarex.mixin.app.message.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class RotationalTriangle extends AppCompatImageView {

    /**
     * Package-visible so the animator listener can flip its direction and reset its progress.
     */
    RotationalTriangleDrawable drawable;

    public RotationalTriangle(Context context) {
        super(context);
        initDrawable();
    }

    public RotationalTriangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawable();
    }

    public RotationalTriangle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawable();
    }

    class RotationalTriangleDrawable extends Drawable{

        private float mainAngle;
        private float leftAngle;
        private float rightAngle;
        private Paint strokePaint, alphaPaint;
        private int alpha;
        /**
         * Starts reversed, so the first run goes from the triangle to the bars.
         */
        private boolean reversed = true;
        private float progress;
        private float lineHalfLength;

        private RotationalTriangleDrawable() {
        }

        @Override
        public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {

        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // Both paints are rebuilt on every draw as 6-pixel white strokes; only alphaPaint
            // takes the fading alpha, for example reversed at progress 0.5 gives 255 - 127 = 128.
            initPaints();
            if (reversed) {
                    alpha = 255 - (int) (progress * 255);
            } else {
                alpha = (int) (progress * 255);
            }
            alphaPaint.setAlpha(alpha);
            //lineHalfLength = 24   mainAngle = 180    leftAngle = 60      rightAngle = 90
            if (reversed) {
                mainAngle = progress * 180;
                leftAngle = 60 - 60 * progress;
                rightAngle = 60 + 30 * progress;
                lineHalfLength = 24 - 24 * progress;
            } else {

                mainAngle = 180 + progress * 180;
                leftAngle = progress * 60;
                rightAngle = 90 - 30 * progress;
                lineHalfLength = 24 * progress;
            }

            canvas.save();
            // Each side lies 8√3 from the centre with half length 24, the inradius of an
            // equilateral triangle of side 48, so sides rotated 120 degrees apart meet exactly at
            // the corners.
            canvas.translate(30, 30);

            canvas.rotate(mainAngle);
            canvas.drawLine((float) -(8 * Math.sqrt(3)), 24, (float) -(8 * Math.sqrt(3)), -24, strokePaint);
            // The second and third sides rotate relative to the main side's frame, and each
            // save/restore pair keeps one side's extra rotation away from the next.
            canvas.save();
            canvas.rotate(leftAngle);
            canvas.drawLine((float) (8 * Math.sqrt(3)), 24, (float) (8 * Math.sqrt(3)), -24, strokePaint);
            canvas.restore();
            canvas.save();
            canvas.rotate(-rightAngle);
            canvas.drawLine((float) (8 * Math.sqrt(3)), lineHalfLength, (float) (8 * Math.sqrt(3)), -lineHalfLength, alphaPaint);
            canvas.restore();
            canvas.restore();
        }

        private void initPaints(){
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setColor(0xffffffff);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(6);

            alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            alphaPaint.setColor(0xffffffff);
            alphaPaint.setStyle(Paint.Style.STROKE);
            alphaPaint.setStrokeWidth(6);
        }

        public void setProgress(float progress) {
            this.progress = progress;
            // invalidateSelf asks the hosting view to redraw, so changing the progress alone
            // animates the shape.
            invalidateSelf();
        }

        public float getProgress() {
            return this.progress;
        }

        public void setReversed(boolean reversed){
            // Does not redraw by itself; the new direction shows on the next progress change.
            this.reversed = reversed;
        }

        public boolean isReversed() {
            return this.reversed;
        }

    }

    public void initDrawable(){
        drawable = new RotationalTriangleDrawable();
        setImageDrawable(drawable);
    }



    private float parameter;

    /**
     * Reads the drawable's progress rather than the stored parameter field.
     */
    public float getParameter() {
        return drawable.getProgress();
    }

    public void setParameter(float parameter) {
        this.parameter = parameter;
        drawable.setProgress(parameter);
    }
}
