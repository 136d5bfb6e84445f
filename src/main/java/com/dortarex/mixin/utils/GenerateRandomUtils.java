/*
 * Builds random strings by drawing each character uniformly from a 62-character alphabet of
 * letters and digits with one shared SecureRandom.
 */
package com.dortarex.mixin.utils;

import java.security.SecureRandom;

/**
 * 生成随机字符串(密钥等)
 */
public class GenerateRandomUtils {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * length 个字母和数字组成的随机字符串
     */
    public static String generateRandomString(int length) {
        // A length of 0 gives an empty string, while a negative length makes the StringBuilder
        // constructor throw.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
