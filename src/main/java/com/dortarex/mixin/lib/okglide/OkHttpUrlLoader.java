package com.dortarex.mixin.lib.okglide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.dortarex.mixin.lib.okgo.OkGo;

import java.io.InputStream;

import okhttp3.OkHttpClient;

/**
 * width and height are ignored, so the full stream is always fetched.
 */
public class OkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {
	private final OkHttpClient client;

	public OkHttpUrlLoader(OkHttpClient client) {
		this.client = client;
	}

	@Override public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
		return new OkHttpStreamFetcher(client, model);
	}

	/**
	 * The default factory for {@link OkHttpUrlLoader}s.
	 */
	public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
		private  OkHttpClient client;

		/**
		 * Reuses the client OkGo hands out instead of building a separate one.
		 */
		private static OkHttpClient defaultClient() {
			return OkGo.getInstance().getOkHttpClient();
		}

		/**
		 * Constructor for a new Factory that runs requests using the shared OkGo client.
		 */
		public Factory() {
			// Reads OkGo at construction, so OkGo must be usable by the time Glide registers
			// components.
			this(defaultClient());
		}

		/**
		 * Constructor for a new Factory that runs requests using given client.
		 *
		 * @param client this is typically an instance of {@code OkHttpClient}.
		 */
		public Factory(OkHttpClient client) {
			this.client = client;
		}

		@Override public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
			// Every loader built by this factory shares the factory's client.
			return new OkHttpUrlLoader(client);
		}

		@Override public void teardown() {
			// Do nothing, this instance doesn't own the client.
		}
	}
}
