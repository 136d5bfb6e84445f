/*
 * The loading operations ImageLoader needs: a Uri into an ImageView with either a placeholder
 * drawable or a fixed target size.
 */
package com.dortarex.mixin.lib.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {

	void loadPlaceholder(Context mContext, Drawable holder, ImageView imageview, Uri
			uri);

	void loadSized(Context mContext, int width, int height, ImageView imageview, Uri uri);
}
