/*
 * Draws one row of weekday labels in equal columns across the view, greying the first and last
 * columns. The label text comes from a string array resource and the text colour and size come
 * from styled attributes. The constructor must call initAttributes before initPaint, because the
 * paint takes the colour and size read there. onMeasure uses fixed density-scaled sizes when the
 * parent gives only an upper bound.
 */
package com.dortarex.mixin.app.calendar.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.dortarex.mixin.R;

public class WeekBarView extends View {
    private Paint paint;
    private int textColor;
    private int weekendColor;
    private int textSize;
    private String[] weekNames;
    private DisplayMetrics displayMetrics;

    public WeekBarView(Context context) {
        this(context, null);
    }

    public WeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs);
        initPaint();
    }

    /**
     * Attributes are read by index 0 and 1 within R.styleable.WeekBarView, so reordering the
     * declared attributes changes which value lands where. The defaults are black text and size
     * 13, and the weekend colour is fixed rather than styleable.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WeekBarView);

        textColor = typedArray.getColor(0, Color.parseColor("#000000"));
        weekendColor = Color.parseColor("#ACA9BC");
        // The value is treated as sp: initPaint multiplies it by scaledDensity, so 13 at
        // scaledDensity 2 becomes 26 px.
        textSize = typedArray.getInteger(1, 13);
        weekNames = context.getResources().getStringArray(R.array.calendar_week);
        typedArray.recycle();
    }

    private void initPaint() {
        displayMetrics = getResources().getDisplayMetrics();
        paint = new Paint();
        paint.setColor(textColor);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize * displayMetrics.scaledDensity);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width, height;
        // Under AT_MOST a fixed size scaled by density is used instead of the offered size.
        // EXACTLY and UNSPECIFIED take the spec size.
        if (heightMode == MeasureSpec.AT_MOST) {
            // 30 dp here, which is 90 px at density 3; the width below uses 300 dp the same way.
            height = (int) (30 * displayMetrics.density);
        } else {
            height = heightSize;
        }
        if (widthMode == MeasureSpec.AT_MOST) {
            width = (int) (300 * displayMetrics.density);
        } else {
            width = widthSize;
        }
        setMeasuredDimension(width, height);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Integer division leaves width % 7 pixels unused at the right edge; for example, 1080 px
        // gives 154-px columns with 6 px spare.
        int dayLabelWidth = width / 7;

        int x, y;
        String label;

        for (int i = 0; i < weekNames.length; i++) {
            label = weekNames[i];
            x = dayLabelWidth * i + (dayLabelWidth - (int) paint.measureText(label)) / 2;
            // The ascent is negative, so (ascent + descent) / 2 is the offset from the baseline to
            // the middle of the glyphs. Subtracting it from half the height puts the text's middle
            // at the vertical centre.
            y = (int) (height / 2 - (paint.ascent() + paint.descent()) / 2);

            // The colour is set on every pass because one paint serves all labels; columns 0 and 6
            // get weekendColor.
            if (i == 0 || i == 6) {
                paint.setColor(weekendColor);
            } else {
                paint.setColor(textColor);
            }
            canvas.drawText(label, x, y, paint);
        }

    }
}
