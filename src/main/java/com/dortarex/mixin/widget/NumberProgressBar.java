/*
 * Draws a horizontal progress bar as a reached bar, a percentage label and an unreached bar,
 * styled from theme attributes with built-in defaults. setProgress and setMax store their values
 * and invalidate. onDraw then recomputes the rectangles and the text position on every frame,
 * through updateWithText when the label is shown and updateBarRects when it is not. The colour
 * setters update the matching Paint, so initPaints must have run first, which the constructor and
 * onRestoreInstanceState ensure. Colours, sizes, max and progress are saved in a Bundle that wraps
 * the superclass state.
 */
package com.dortarex.mixin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.dortarex.mixin.R;

public class NumberProgressBar extends View {
    /**
     * For save and restore instance of progressbar.
     */
    private static final String INSTANCE_STATE = "saved_instance";
    private static final String INSTANCE_TEXT_COLOR = "text_color";
    private static final String INSTANCE_TEXT_SIZE = "text_size";
    private static final String INSTANCE_REACHED_BAR_HEIGHT = "reached_bar_height";
    private static final String INSTANCE_UNREACHED_COLOR = "unreached_bar_height";
    private static final String INSTANCE_REACHED_BAR_COLOR = "reached_bar_color";
    private static final String INSTANCE_UNREACHED_BAR_COLOR = "unreached_bar_color";
    private static final String INSTANCE_MAX = "max";
    private static final String INSTANCE_PROGRESS = "progress";

    /**
     * The width of the text that to be drawn.
     */
    private float textWidth;
    /**
     * The drawn text start.
     */
    private float textX;
    /**
     * THe drawn text baseline.
     */
    private float textY;
    /**
     * Label such as "42%", rebuilt on each draw by updateWithText.
     */
    private String progressText;
    private Paint reachedPaint;
    private Paint unreachedPaint;
    private Paint textPaint;
    /**
     * The max progress.
     */
    private int max = 100;
    /**
     * Current progress, can not exceed the max progress.
     */
    private int progress = 0;
    private final int defaultTextColor = Color.rgb(66, 145, 241);
    private final int defaultReachedColor = Color.rgb(66, 145, 241);
    private final int defaultUnreachedColor = Color.rgb(204, 204, 204);
    private RectF unreachedRect = new RectF(0, 0, 0, 0);
    private RectF reachedRect = new RectF(0, 0, 0, 0);
    /**
     * Flags read by onDraw. updateWithText recomputes reachedVisible and unreachedVisible, while
     * textVisible comes from the style or from setProgressTextVisibility.
     */
    private boolean unreachedVisible = true;
    private boolean reachedVisible = true;
    private boolean textVisible = true;

    /**
     * The default height of the reached progress bar.
     */
    private final float defaultReachedBarHeight = dpToPx(1.5f);
    /**
     * The default height of the unreached progress bar.
     */
    private final float defaultUnreachedBarHeight = dpToPx(1f);
    /**
     * The size of the progress text.
     */
    private final float defaultTextSize = spToPx(10);
    /**
     * The offset of the text end to the unreached bar start.
     * The offset of the text end to the reached bar end.
     */
    private final float defaultTextOffset = dpToPx(3);

    /**
     * Effective values: the style attribute when it is set, otherwise the defaults above. The
     * public setters and state restore overwrite them.
     */
    private int reachedBarColor;
    private int unreachedBarColor;
    private int textColor;
    private float progressTextSize;
    private float reachedBarHeight;
    private float unreachedBarHeight;
    private float progressTextOffset;

    public enum ProgressTextVisibility {
        Visible, Invisible
    }


    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.NumberProgressBarStyle);
    }

    public NumberProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Resolves attrs, then the theme style that defStyleAttr points to, against the
        // NumberProgressBar styleable. The TypedArray is recycled once it has been read.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumberProgressBar, defStyleAttr, 0);

        reachedBarColor = attributes.getColor(3, defaultReachedColor);
        unreachedBarColor = attributes.getColor(9, defaultUnreachedColor);
        textColor = attributes.getColor(4, defaultTextColor);
        progressTextSize = attributes.getDimension(6, defaultTextSize);

        reachedBarHeight = attributes.getDimension(2, defaultReachedBarHeight);
        unreachedBarHeight = attributes.getDimension(8, defaultUnreachedBarHeight);
        progressTextOffset = attributes.getDimension(5, defaultTextOffset);

        // Any nonzero value hides the label. Zero, or an absent attribute, leaves it shown.
        int textVisible = attributes.getInt(7, 0);
        if (textVisible != 0) {
            this.textVisible = false;
        }

        // Both setters ignore out-of-range values, which leaves the field defaults in place.
        setProgress(attributes.getInt(1, 0));
        setMax(attributes.getInt(0, 100));

        attributes.recycle();
        // Paints are built only after all colours and sizes are resolved, because they copy those
        // values.
        initPaints();

    }

    @Override
    protected int getSuggestedMinimumWidth() {
        // At least one text size wide, so the label can fit when the width is not fixed.
        return (int) progressTextSize;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // Tall enough for the largest of the label size and the two bar heights. With density and
        // scaledDensity 2, the defaults give a 20 px label against bars of 3.5 and 2.5 px.
        return Math.max((int) progressTextSize, Math.max((int) reachedBarHeight, (int) unreachedBarHeight));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureSize(widthMeasureSpec, true);
        int height = measureSize(heightMeasureSpec, false);
        setMeasuredDimension(width, height);
    }

    /**
     * EXACTLY returns the given size. Otherwise the result is padding plus the suggested minimum,
     * which under AT_MOST widens to fill the available width but is capped by the available
     * height. Example: AT_MOST 300 wide with a 40 px minimum gives 300, and AT_MOST 10 high
     * against a 20 px minimum gives 10.
     */
    private int measureSize(int measureSpec, boolean isWidth) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int padding = isWidth ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = isWidth ? (padding + getSuggestedMinimumWidth()) : (padding + getSuggestedMinimumHeight());

            if (mode == MeasureSpec.AT_MOST) {
                if (isWidth)
                    result = Math.max(result, size);
                else
                    result = Math.min(result, size);
            }
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Geometry is recomputed on every draw from the current size, padding and progress, so the
        // setters only need to invalidate.
        if (textVisible) {
            updateWithText();
        } else {
            updateBarRects();
        }
        if (reachedVisible) {
            canvas.drawRect(reachedRect, reachedPaint);
        }
        if (unreachedVisible) {
            canvas.drawRect(unreachedRect, unreachedPaint);
        }
        if (textVisible) {
            canvas.drawText(progressText, textX, textY, textPaint);
        }
    }


    private void initPaints() {
        reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        reachedPaint.setColor(reachedBarColor);

        unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unreachedPaint.setColor(unreachedBarColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(progressTextSize);
    }

    /**
     * With the label hidden, the reached bar runs from the left padding to the progress fraction
     * of the content width, and the unreached bar fills the rest. Both are centred vertically at
     * their own heights. Example: width 200, no padding, max 100 and progress 25 give reached
     * 0..50 and unreached 50..200.
     */
    private void updateBarRects() {
        reachedRect.left = getPaddingLeft();
        reachedRect.top = getHeight() / 2.0f - reachedBarHeight / 2.0f;
        reachedRect.right = (getWidth() - getPaddingLeft() - getPaddingRight()) / (getMax() * 1.0f) * getProgress() + getPaddingLeft();
        reachedRect.bottom = getHeight() / 2.0f + reachedBarHeight / 2.0f;

        unreachedRect.left = reachedRect.right;
        unreachedRect.right = getWidth() - getPaddingRight();
        unreachedRect.top = getHeight() / 2.0f + -unreachedBarHeight / 2.0f;
        unreachedRect.bottom = getHeight() / 2.0f + unreachedBarHeight / 2.0f;
    }


    private void updateWithText() {
        // Integer percentage, truncated: progress 1 of max 3 shows 33%.
        progressText = String.format("%d%%", getProgress() * 100 / getMax());
        textWidth = textPaint.measureText(progressText);

        // At zero the reached bar is skipped and the label starts at the left padding.
        if (getProgress() == 0) {
            reachedVisible = false;
            textX = getPaddingLeft();
        } else {
            reachedVisible = true;
            reachedRect.left = getPaddingLeft();
            reachedRect.top = getHeight() / 2.0f - reachedBarHeight / 2.0f;
            // The reached bar stops one offset short of the progress point, and the label starts
            // one offset after it. Example: width 200, no padding, max 100, progress 50 and offset
            // 3 give right = 97 and textX = 100.
            reachedRect.right = (getWidth() - getPaddingLeft() - getPaddingRight()) / (getMax() * 1.0f) * getProgress() - progressTextOffset + getPaddingLeft();
            reachedRect.bottom = getHeight() / 2.0f + reachedBarHeight / 2.0f;
            textX = reachedRect.right + progressTextOffset;
        }

        // Centres the glyphs vertically. Ascent is negative, so subtracting half of descent +
        // ascent puts the baseline below the centre line.
        textY = (int) (getHeight() / 2.0f - (textPaint.descent() + textPaint.ascent()) / 2.0f);

        // When the label would pass the right padding edge, it is pinned there and the reached bar
        // is pulled back to stay one offset before it. Near 100% this is the usual case.
        if ((textX + textWidth) >= getWidth() - getPaddingRight()) {
            textX = getWidth() - getPaddingRight() - textWidth;
            reachedRect.right = textX - progressTextOffset;
        }

        float unreachedBarStart = textX + textWidth + progressTextOffset;
        // The unreached bar is drawn only if some space is left after the label and its offset.
        if (unreachedBarStart >= getWidth() - getPaddingRight()) {
            unreachedVisible = false;
        } else {
            unreachedVisible = true;
            unreachedRect.left = unreachedBarStart;
            unreachedRect.right = getWidth() - getPaddingRight();
            unreachedRect.top = getHeight() / 2.0f + -unreachedBarHeight / 2.0f;
            unreachedRect.bottom = getHeight() / 2.0f + unreachedBarHeight / 2.0f;
        }
    }

    public int getTextColor() {
        return textColor;
    }

    public float getProgressTextSize() {
        return progressTextSize;
    }

    public int getUnreachedBarColor() {
        return unreachedBarColor;
    }

    public int getReachedBarColor() {
        return reachedBarColor;
    }

    public int getProgress() {
        return progress;
    }

    public int getMax() {
        return max;
    }

    public float getReachedBarHeight() {
        return reachedBarHeight;
    }

    public float getUnreachedBarHeight() {
        return unreachedBarHeight;
    }

    /**
     * The setters below change the field and its Paint together, then redraw.
     */
    public void setProgressTextSize(float textSize) {
        this.progressTextSize = textSize;
        textPaint.setTextSize(this.progressTextSize);
        invalidate();
    }

    public void setProgressTextColor(int textColor) {
        this.textColor = textColor;
        textPaint.setColor(this.textColor);
        invalidate();
    }

    public void setUnreachedBarColor(int barColor) {
        this.unreachedBarColor = barColor;
        unreachedPaint.setColor(this.unreachedBarColor);
        invalidate();
    }

    public void setReachedBarColor(int progressColor) {
        this.reachedBarColor = progressColor;
        reachedPaint.setColor(this.reachedBarColor);
        invalidate();
    }

    /**
     * Values of zero or less are ignored, which keeps zero out of the divisions in the drawing
     * code.
     */
    public void setMax(int maxProgress) {
        if (maxProgress > 0) {
            this.max = maxProgress;
            invalidate();
        }
    }

    /**
     * Accepts only 0..max inclusive. Any other value is ignored and the old progress stays.
     */
    public void setProgress(int progress) {
        if (progress <= getMax() && progress >= 0) {
            this.progress = progress;
            invalidate();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is nested under INSTANCE_STATE. Text visibility is not saved.
        Bundle bundle = new Bundle();
        bundle.putParcelable(INSTANCE_STATE, super.onSaveInstanceState());
        bundle.putInt(INSTANCE_TEXT_COLOR, getTextColor());
        bundle.putFloat(INSTANCE_TEXT_SIZE, getProgressTextSize());
        bundle.putFloat(INSTANCE_REACHED_BAR_HEIGHT, getReachedBarHeight());
        bundle.putFloat(INSTANCE_UNREACHED_COLOR, getUnreachedBarHeight());
        bundle.putInt(INSTANCE_REACHED_BAR_COLOR, getReachedBarColor());
        bundle.putInt(INSTANCE_UNREACHED_BAR_COLOR, getUnreachedBarColor());
        bundle.putInt(INSTANCE_MAX, getMax());
        bundle.putInt(INSTANCE_PROGRESS, getProgress());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            textColor = bundle.getInt(INSTANCE_TEXT_COLOR);
            progressTextSize = bundle.getFloat(INSTANCE_TEXT_SIZE);
            reachedBarHeight = bundle.getFloat(INSTANCE_REACHED_BAR_HEIGHT);
            unreachedBarHeight = bundle.getFloat(INSTANCE_UNREACHED_COLOR);
            reachedBarColor = bundle.getInt(INSTANCE_REACHED_BAR_COLOR);
            unreachedBarColor = bundle.getInt(INSTANCE_UNREACHED_BAR_COLOR);
            // Paints are rebuilt so that the restored colours and text size take effect. Max is
            // restored before progress, so progress is checked against the restored max: with a
            // current max of 100, a saved max 500 with progress 300 would otherwise be rejected.
            initPaints();
            setMax(bundle.getInt(INSTANCE_MAX));
            setProgress(bundle.getInt(INSTANCE_PROGRESS));
            super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE));
            return;
        }
        // Any state that is not a Bundle goes straight to the superclass.
        super.onRestoreInstanceState(state);
    }

    /**
     * Adds 0.5 px to the scaled value without truncating it, so 3 dp at density 2 gives 6.5.
     */
    public float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density + 0.5f;
    }

    /**
     * Uses scaledDensity, so the text size follows the user's font scale.
     */
    public float spToPx(float sp) {
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Only Visible shows the label. Invisible switches onDraw to the bar-only layout.
     */
    public void setProgressTextVisibility(ProgressTextVisibility visibility) {
        if (visibility == ProgressTextVisibility.Visible) {
            textVisible = true;
        } else {
            textVisible = false;
        }
        invalidate();
    }
}
