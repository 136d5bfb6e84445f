/*
 * Implements ImageEngine by turning each call into one Glide request bound to the given Context.
 * Neither method animates the change to the new image.
 */
package com.dortarex.mixin.lib.engine.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.lib.engine.ImageEngine;

public class GlideEngine implements ImageEngine {

    @Override
    public void loadPlaceholder(Context mContext, Drawable holder, ImageView imageview,
            Uri uri) {
        Glide
                .with(mContext)
                .load(uri)
                .error(holder)
                .placeholder(holder)
                .dontAnimate()
                .into(imageview);
    }

    @Override
    public void loadSized(Context mContext, int width, int height, ImageView imageview,
            Uri uri) {
        Glide
                .with(mContext)
                .load(uri)
                .override(width, height)
                .dontAnimate()
                .centerCrop()
                .into(imageview);
    }
}
