/*
 * Draws a loaded bitmap through a shader into a same-size ARGB_8888 bitmap clipped to a rounded
 * rectangle, so only the corners are cut away.
 */
package com.dortarex.mixin.lib.okglide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Rounds the corners of a loaded bitmap (radius 4 dp).
 */
public class GlideRoundTransform extends BitmapTransformation {
    private static final int RADIUS_DP = 4;
    private final float radius;

    public GlideRoundTransform(Context context) {
        super(context);
        // The radius in pixels comes from the system display density. For example, at density 3
        // the 4 dp radius becomes 12 px.
        this.radius = Resources.getSystem().getDisplayMetrics().density * RADIUS_DP;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform == null) return null;
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // Reuses a pooled bitmap of the source size when Glide has one. outWidth and outHeight are
        // not used, so the result keeps the source's size.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(toTransform, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        // The rectangle matches the bitmap exactly, so the shader paints the source unchanged
        // except that pixels outside the rounded corners are not drawn.
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return result;
    }

    @Override
    public String getId() {
        // The id feeds Glide's cache key. Including the rounded pixel radius keeps results made
        // for different densities apart.
        return getClass().getName() + Math.round(radius);
    }
}
