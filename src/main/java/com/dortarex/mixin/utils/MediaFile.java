/*
 * Classifies a path as image, video or audio by looking up its lower-cased extension in three
 * fixed sets; the file itself is never opened.
 */
package com.dortarex.mixin.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 按扩展名判断媒体文件类型
 */
public class MediaFile {

    private static final Set<String> IMAGE = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp"));
    private static final Set<String> VIDEO = new HashSet<>(Arrays.asList(
            "mp4", "3gp", "3gpp", "mkv", "avi", "mov", "wmv", "flv", "m4v", "webm"));
    private static final Set<String> AUDIO = new HashSet<>(Arrays.asList(
            "mp3", "amr", "wav", "aac", "m4a", "ogg", "flac", "wma", "mid"));

    public static boolean isImageFile(String path) {
        return IMAGE.contains(getExtension(path));
    }

    public static boolean isVideoFile(String path) {
        return VIDEO.contains(getExtension(path));
    }

    public static boolean isAudioFile(String path) {
        return AUDIO.contains(getExtension(path));
    }

    private static String getExtension(String path) {
        if (path == null) return "";
        int dot = path.lastIndexOf('.');
        // A dot before the last '/' belongs to a directory name, so "a.d/file" has no extension,
        // and "x." gives an empty extension, which is in none of the sets.
        if (dot < 0 || dot < path.lastIndexOf('/')) return "";
        // Locale.US keeps "GIF" lowering to "gif" on a device whose locale, such as Turkish, would
        // map 'I' to a dotless i.
        return path.substring(dot + 1).toLowerCase(Locale.US);
    }
}
