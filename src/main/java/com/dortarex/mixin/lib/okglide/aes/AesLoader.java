/*
 * Glide model loader for AesBean. Each request gets its own fetcher, which opens the file through
 * EncDecUtil with the bean's key and returns the resulting stream. Factory builds a new stateless
 * loader whenever Glide asks for one.
 */
package com.dortarex.mixin.lib.okglide.aes;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets Glide show an encrypted file: the fetcher decrypts it with EncDecUtil.aesEncryptStream
 * (which returns the plain bytes of the file).
 */
public class AesLoader implements ModelLoader<AesBean, InputStream> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(final AesBean model, int width, int height) {
        return new DataFetcher<InputStream>() {
            private InputStream stream;

            @Override
            public InputStream loadData(Priority priority) throws Exception {
                stream = EncDecUtil.aesEncryptStream(model.getPath(), model.getKey());
                // A null stream means the file could not be opened or processed. The load then
                // fails as FileNotFoundException carrying the path.
                if (stream == null) {
                    throw new FileNotFoundException(model.getPath());
                }
                return stream;
            }

            @Override
            public void cleanup() {
                if (stream != null) {
                    try {
                        // Any error while closing is ignored, so cleanup never throws.
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            @Override
            public String getId() {
                // The cache id is the path alone, so the same file requested with another key
                // gives the same cached image.
                return model.getPath();
            }

            @Override
            public void cancel() {
            }
        };
    }

    public static class Factory implements ModelLoaderFactory<AesBean, InputStream> {
        @Override
        public ModelLoader<AesBean, InputStream> build(Context context, GenericLoaderFactory factories) {
            // A new loader per build, which holds no state, so teardown has nothing to release.
            return new AesLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
