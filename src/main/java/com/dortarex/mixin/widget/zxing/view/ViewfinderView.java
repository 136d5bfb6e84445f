/*
 * On every draw, computes a centred square window of 5/8 of the view's shorter side, dims
 * everything outside it and draws eight corner bars. It then moves the scan line and schedules a
 * redraw of just the window every 30 ms, so the animation runs for as long as the view keeps
 * drawing. The CameraManager only gates drawing and is not read.
 */
package com.dortarex.mixin.widget.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dortarex.mixin.widget.zxing.camera.CameraManager;

/**
 * Draws the scan window: a dimmed surround, green corners and a moving scan line. Nothing is drawn
 * until a CameraManager is set.
 */
public class ViewfinderView extends View {

    /**
     * A 30 ms delay gives roughly 33 redraws a second.
     */
    private static final long ANIMATION_DELAY_MS = 30L;

    private final Paint maskPaint = new Paint();
    private final Paint cornerPaint = new Paint();
    private final Rect frame = new Rect();
    private CameraManager cameraManager;
    private int lineOffset;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(Color.argb(96, 0, 0, 0));
        cornerPaint.setColor(Color.GREEN);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        // The redraw makes the window appear as soon as a manager is set.
        invalidate();
    }

    /**
     * Restarts the scan line for a new scan.
     */
    public void drawViewfinder() {
        lineOffset = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // For a 1080x1920 view, side is 675, left is 202 and top is 622.
        int side = Math.min(width, height) * 5 / 8;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        frame.set(left, top, left + side, top + side);

        // The four strips cover the top, left, right and bottom without overlapping the window.
        canvas.drawRect(0, 0, width, frame.top, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
        canvas.drawRect(0, frame.bottom, width, height, maskPaint);

        float density = getResources().getDisplayMetrics().density;
        // At density 3 each corner bar is 48 px long and 12 px thick.
        int length = (int) (16 * density);
        int thick = (int) (4 * density);
        canvas.drawRect(frame.left, frame.top, frame.left + length, frame.top + thick, cornerPaint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + length, cornerPaint);
        canvas.drawRect(frame.right - length, frame.top, frame.right, frame.top + thick, cornerPaint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + length, cornerPaint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + length, frame.bottom, cornerPaint);
        canvas.drawRect(frame.left, frame.bottom - length, frame.left + thick, frame.bottom, cornerPaint);
        canvas.drawRect(frame.right - length, frame.bottom - thick, frame.right, frame.bottom, cornerPaint);
        canvas.drawRect(frame.right - thick, frame.bottom - length, frame.right, frame.bottom, cornerPaint);

        // The scan line walks down the window and starts over at the top.
        lineOffset = (lineOffset + (int) (3 * density)) % Math.max(1, side);
        int lineY = frame.top + lineOffset;
        // The line is inset by the corner thickness and is half as tall, but at least 1 px.
        canvas.drawRect(frame.left + thick, lineY, frame.right - thick, lineY + Math.max(1, thick / 2), cornerPaint);

        // Only the window is invalidated. The loop stops whenever onDraw returns early for lack of
        // a manager.
        postInvalidateDelayed(ANIMATION_DELAY_MS, frame.left, frame.top, frame.right, frame.bottom);
    }
}
