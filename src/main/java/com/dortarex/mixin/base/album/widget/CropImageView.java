/*
 * Draws the picture with FIT_CENTER, then on top a dark overlay with a square hole, a white frame
 * and four corner handles. imageRect (the picture's on-screen bounds) and frameRect are computed
 * lazily by prepareFrame on the first draw, touch or crop. They are recomputed after a new bitmap
 * or a size change clears frameReady. A touch near a corner resizes around the opposite corner, a
 * touch inside moves the frame, and both keep the frame within imageRect. getCroppedBitmap maps
 * frameRect back to bitmap pixels.
 */
package com.dortarex.mixin.base.album.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a picture fitted to the view with a square crop frame on top. The frame is moved by
 * dragging inside it and resized by dragging a corner handle; getCroppedBitmap returns the part of
 * the picture under the frame.
 */
public class CropImageView extends ImageView {

    /**
     * Set on ACTION_DOWN and read on each ACTION_MOVE until UP or CANCEL resets it to TOUCH_NONE.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_RESIZE = 2;

    private final Paint overlayPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * On-screen bounds of the shown picture, padding included; the frame is kept inside it.
     */
    private final RectF imageRect = new RectF();
    private final RectF frameRect = new RectF();
    /**
     * False until prepareFrame has run for the current bitmap and size. Clearing it sends the
     * frame back to its starting square.
     */
    private boolean frameReady;
    private float handleSize;

    private int touchMode = TOUCH_NONE;
    /**
     * The corner that stays put while another corner is dragged.
     */
    private float anchorX;
    private float anchorY;
    /**
     * The last touch point, so a move drags by the change since the previous event.
     */
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.FIT_CENTER);
        // Alpha 153 of 255, about 60% black.
        overlayPaint.setColor(Color.argb(153, 0, 0, 0));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        // A 2 dp stroke, converted to pixels with the screen density.
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        handlePaint.setColor(Color.WHITE);
        setHandleSizeInDp(12);
    }

    public void setHandleSizeInDp(int handleSizeInDp) {
        // Example: 12 dp on a density-2 screen gives a 24 px handle. The minimum frame side and
        // the touch reach are based on this size.
        handleSize = handleSizeInDp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Resetting the frame makes the next draw fit it to the new picture.
        frameReady = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The image matrix depends on the view size, so imageRect has to be mapped again.
        frameReady = false;
    }

    /**
     * Maps the drawable's bounds through the image matrix, then starts the frame as a centred
     * square of 80% of the shorter side.
     */
    private boolean prepareFrame() {
        Drawable drawable = getDrawable();
        // Without a drawable, or with one that has no intrinsic size, there is nothing to map, so
        // drawing and touch behave as a plain ImageView.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return false;
        }
        if (frameReady) {
            return true;
        }
        imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The image matrix works in the content area, so padding is added afterwards. Example: a
        // 2000 x 1000 bitmap fitted to a 500 px wide area maps to 500 x 250, and the frame starts
        // 200 px square.
        getImageMatrix().mapRect(imageRect);
        imageRect.offset(getPaddingLeft(), getPaddingTop());
        float side = Math.min(imageRect.width(), imageRect.height()) * 0.8f;
        frameRect.set(imageRect.centerX() - side / 2, imageRect.centerY() - side / 2,
                imageRect.centerX() + side / 2, imageRect.centerY() + side / 2);
        frameReady = true;
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!prepareFrame()) {
            return;
        }
        // Darken everything outside the frame.
        canvas.drawRect(0, 0, getWidth(), frameRect.top, overlayPaint);
        // The top and bottom bands span the full width. The side bands cover only the frame's
        // height, so no area is darkened twice.
        canvas.drawRect(0, frameRect.bottom, getWidth(), getHeight(), overlayPaint);
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, overlayPaint);
        canvas.drawRect(frameRect.right, frameRect.top, getWidth(), frameRect.bottom, overlayPaint);
        canvas.drawRect(frameRect, framePaint);

        float half = handleSize / 2;
        // Handle squares are centred on the corners, half inside and half outside the frame.
        float[] xs = {frameRect.left, frameRect.right};
        float[] ys = {frameRect.top, frameRect.bottom};
        for (float x : xs) {
            for (float y : ys) {
                canvas.drawRect(x - half, y - half, x + half, y + half, handlePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!prepareFrame()) {
            // Without a frame, touches go to ImageView as usual.
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TOUCH_NONE;
                // The corner hit area is the larger of 1.5 handles and 24 dp. Example at density 2
                // with a 24 px handle: max(36, 48) = 48 px to either side of the corner.
                float reach = Math.max(handleSize * 1.5f, 24 * getResources().getDisplayMetrics().density);
                float[] xs = {frameRect.left, frameRect.right};
                float[] ys = {frameRect.top, frameRect.bottom};
                // Corners are tried left-top, left-bottom, right-top, right-bottom, and the first
                // in reach wins. This order matters on a small frame, where the corners' reach
                // areas overlap.
                for (int i = 0; i < 2 && touchMode == TOUCH_NONE; i++) {
                    for (int j = 0; j < 2; j++) {
                        if (Math.abs(x - xs[i]) <= reach && Math.abs(y - ys[j]) <= reach) {
                            touchMode = TOUCH_RESIZE;
                            // The diagonally opposite corner stays fixed during the resize.
                            anchorX = xs[1 - i];
                            anchorY = ys[1 - j];
                            break;
                        }
                    }
                }
                if (touchMode == TOUCH_NONE && frameRect.contains(x, y)) {
                    touchMode = TOUCH_MOVE;
                }
                lastX = x;
                lastY = y;
                // Returning false for a touch outside the frame means this view gets no more
                // events of that gesture.
                return touchMode != TOUCH_NONE;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TOUCH_MOVE) {
                    moveFrame(x - lastX, y - lastY);
                } else if (touchMode == TOUCH_RESIZE) {
                    resizeFrame(x, y);
                }
                lastX = x;
                lastY = y;
                // Redraw after every move event; the frame itself changes only in moveFrame or
                // resizeFrame.
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = TOUCH_NONE;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Moves the frame, keeping it inside the picture.
     */
    private void moveFrame(float dx, float dy) {
        // Each delta is clamped to the gap between frame and picture on either side. Example: with
        // the frame 20 px right of the image's left edge, a dx of -50 becomes -20.
        dx = Math.max(imageRect.left - frameRect.left, Math.min(dx, imageRect.right - frameRect.right));
        dy = Math.max(imageRect.top - frameRect.top, Math.min(dy, imageRect.bottom - frameRect.bottom));
        frameRect.offset(dx, dy);
    }

    /**
     * Resizes the frame around the anchor corner, keeping it square, inside the picture and no
     * smaller than three handles.
     */
    private void resizeFrame(float x, float y) {
        // Example: anchor (100,100), picture right 500 and bottom 400, finger at (300,250). side =
        // max(200,150) = 200; the room is 400 across and 300 down, so the frame becomes 100,100 to
        // 300,300.
        float dirX = x >= anchorX ? 1 : -1;
        float dirY = y >= anchorY ? 1 : -1;
        // The larger finger offset sets the side, so the square follows whichever axis moved
        // further.
        float side = Math.max(Math.abs(x - anchorX), Math.abs(y - anchorY));
        float maxX = dirX > 0 ? imageRect.right - anchorX : anchorX - imageRect.left;
        float maxY = dirY > 0 ? imageRect.bottom - anchorY : anchorY - imageRect.top;
        // Capped by the room from the anchor to the picture's edges in the drag directions, so the
        // square always fits.
        side = Math.min(side, Math.min(maxX, maxY));
        // Then raised to three handles, but never beyond that room, so the cap wins when the
        // picture is smaller.
        side = Math.max(side, Math.min(handleSize * 3, Math.min(maxX, maxY)));
        float otherX = anchorX + dirX * side;
        float otherY = anchorY + dirY * side;
        // min and max put the corners in order when the finger is left of or above the anchor.
        frameRect.set(Math.min(anchorX, otherX), Math.min(anchorY, otherY),
                Math.max(anchorX, otherX), Math.max(anchorY, otherY));
    }

    /**
     * The part of the shown bitmap under the frame, at the bitmap's own resolution; null when no
     * bitmap is shown.
     */
    public Bitmap getCroppedBitmap() {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || !prepareFrame()) {
            return null;
        }
        Bitmap source = ((BitmapDrawable) drawable).getBitmap();
        if (source == null) {
            return null;
        }
        // One scale serves both axes because FIT_CENTER keeps the aspect ratio. Example: a 2000 px
        // wide bitmap shown 500 px wide gives scale 4. A frame 50 px in and 300 px wide then crops
        // from pixel 200, 1200 px wide.
        float scale = source.getWidth() / imageRect.width();
        // Rounding can push an edge just outside the bitmap, so left and top are held at 0 and
        // width and height at what remains.
        int left = Math.max(0, Math.round((frameRect.left - imageRect.left) * scale));
        int top = Math.max(0, Math.round((frameRect.top - imageRect.top) * scale));
        int width = Math.min(source.getWidth() - left, Math.round(frameRect.width() * scale));
        int height = Math.min(source.getHeight() - top, Math.round(frameRect.height() * scale));
        // A frame that maps to no pixels returns null instead of calling createBitmap with an
        // empty size.
        if (width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createBitmap(source, left, top, width, height);
    }
}
