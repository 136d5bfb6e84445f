/*
 * Configures Glide when it builds: bitmaps are decoded as RGB_565, which uses 2 bytes per pixel
 * instead of 4, and the disk cache goes in a "glide" folder of the internal cache. It also
 * registers two loaders that produce streams, one for GlideUrl and one for AesBean models.
 */
package com.dortarex.mixin.lib.okglide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.dortarex.mixin.lib.okglide.aes.AesBean;
import com.dortarex.mixin.lib.okglide.aes.AesLoader;

import java.io.InputStream;

public class OkHttpGlideModule implements GlideModule {
	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_RGB_565);//解码的设置
		// The cap is 100 * 1000000 = 100,000,000 bytes.
		builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "glide", 100 * 1000000));
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
		// GlideUrl requests run through OkHttpUrlLoader, which by default uses OkGo's shared
		// OkHttpClient.
		glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory());
		glide.register(AesBean.class, InputStream.class, new AesLoader.Factory());
	}
}
