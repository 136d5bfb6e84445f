/*
 * Gives a single shared entry point for loading images into ImageViews. Resource ids become
 * android.resource URIs that go through the ImageEngine, which here is always a GlideEngine.
 * String sources go straight to Glide after UriUtil.resolveUrl has turned null into "" and
 * relative paths into server URLs. Each method pairs the request with its own fallback drawable as
 * both placeholder and error image, and avatars and icons use a rounding transform.
 */
package com.dortarex.mixin.lib.engine;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dortarex.mixin.R;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.lib.engine.impl.GlideEngine;
import com.dortarex.mixin.lib.okglide.GlideRoundTransform;
import com.dortarex.mixin.utils.ImageTypeIcon;

public class ImageLoader {
	/**
	 * Set once in the constructor and never replaced.
	 */
	private ImageEngine engine;
	private ImageLoader() {
		engine = new GlideEngine();
	}
	
	/**
	 * The holder class is initialised on the first getInstance call, and JVM class initialisation
	 * creates exactly one instance without locking.
	 */
	private static final class InstanceHolder {
		private static final ImageLoader INSTANCE = new ImageLoader();
	}
	
	public static ImageLoader getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	public void loadResource(Context context, ImageView into, int id) {
		Uri uri = UriUtil.resourceUri(context, id);
		// A null holder means nothing is shown while the image loads or if it fails.
		engine.loadPlaceholder(context, null, into, uri);
	}

	public void loadResourceSized(Context context, ImageView into, int width, int height,
			int id) {
		Uri uri = UriUtil.resourceUri(context, id);
		engine.loadSized(context, width, height, into, uri);
	}
	
	public void loadRoundedResource(Context context, ImageView imageView, int resId) {
		// Loads by resource id directly, without the engine or a URI.
		Glide.with(context).load(Integer.valueOf(resId))
				.transform(new GlideRoundTransform(context))
				.into(imageView);
	}
	
	public void loadAvatar(Context context, ImageView imageView, String url) {
		url = UriUtil.resolveUrl(url);
		Glide
			   .with(context)
			   .load(url)
			   .transform(new GlideRoundTransform(context))
			   .error(R.drawable.app_avatar_default)
			   .placeholder(R.drawable.app_avatar_default)
			   .dontAnimate()
			   .into(imageView);
	}

	public void loadWithThumbnail(Context context, ImageView imageView, String thumbUrl,
			String url) {
		url = UriUtil.resolveUrl(url);
		// thumbUrl is used as given, without resolveUrl. It is shown rounded until the full image
		// replaces it.
		DrawableRequestBuilder<String> thumbAvatar = Glide.with(context)
				.load(thumbUrl)
				.transform(new GlideRoundTransform(context))
				.dontAnimate();

		Glide.with(context)
			 .load(url)
			 .thumbnail(thumbAvatar)
			 .transform(new GlideRoundTransform(context))
			 .error(R.drawable.app_avatar_default)
			 .placeholder(R.drawable.app_avatar_default)
			 .dontAnimate()
			 .into(imageView);
	}
	
    public void loadGroupAvatar(Context context, ImageView imageView, String url) {
		url = UriUtil.resolveUrl(url);
		Glide
				.with(context)
				.load(url)
				.transform(new GlideRoundTransform(context))
				.error(R.drawable.app_avatar_group)
				.placeholder(R.drawable.app_avatar_group)
				.dontAnimate()
				.into(imageView);
	}
	
	public void loadIcon(Context context, ImageView imageView, String extend, int type) {
		extend = UriUtil.resolveUrl(extend);
		// The same drawable, chosen by type at the default size, serves as both placeholder and
		// error image.
		int id = ImageTypeIcon.getIconRes(type, EnumType.PictureSize.DEFAULT.size);
		Glide
				.with(context)
				.load(extend)
				.transform(new GlideRoundTransform(context))
				.error(id)
				.fitCenter()
				.placeholder(id)
				.dontAnimate()
				.into(imageView);
	}
	
	public void loadIconResource(Context context, ImageView imageView, int type) {
		final int id = ImageTypeIcon.getIconRes(type, EnumType.PictureSize.DEFAULT.size);
		// FIT_XY is set on the view itself, while fitCenter scales the bitmap Glide decodes.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		Glide.with(context)
				.load(Integer.valueOf(id))
				.fitCenter()
				.dontAnimate()
				.into(imageView);
	}
	
	public void loadImage(Context context, ImageView imageView, String url, int width, int
			height) {
		url = UriUtil.resolveUrl(url);
		// This is a case-sensitive suffix test on the resolved URL: "a.gif" takes the GIF branch
		// and "a.GIF" does not. SOURCE caches the original bytes on disk.
		if (url.endsWith("gif")) {
			Glide
					.with(context)
					.load(url)
					.asGif()
					.error(R.drawable.message_holder)
					.placeholder(R.drawable.message_holder)
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.override(width, height)
					.centerCrop()
					.into(imageView);
		} else {
			Glide.with(context)
				 .load(url)
				 .error(R.drawable.message_holder)
				 .placeholder(R.drawable.message_holder)
				 .override(width, height)
				 .centerCrop()
				 .into(imageView);
		}

	}
	
	public void loadLink(Context context, ImageView imageView, String extend) {
		extend = UriUtil.resolveUrl(extend);
		if (extend == null) {
			extend = "";
		}
		Glide
				.with(context)
				.load(extend)
				.error(R.drawable.iv_chat_link_image_white)
				.placeholder(R.drawable.iv_chat_link_image_white)
				.dontAnimate()
				.into(imageView);
	}
}
