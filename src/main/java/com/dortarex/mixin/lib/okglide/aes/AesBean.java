/*
 * Immutable model for AesLoader that pairs an encrypted file's path with the key used to read it.
 */
package com.dortarex.mixin.lib.okglide.aes;

/**
 * An encrypted local image for Glide: the file and the AES key it was encrypted with.
 */
public class AesBean {
    private final String path;
    private final String key;

    public AesBean(String path, String key) {
        this.path = path;
        this.key = key;
    }

    public String getPath() {
        return path;
    }

    public String getKey() {
        return key;
    }
}
