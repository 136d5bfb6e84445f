/*
 * Implements Badger and holds a content URI parsed once per instance from a fixed string.
 */
package com.dortarex.mixin.utils.shortcut.impl;

import android.net.Uri;

import com.dortarex.mixin.utils.shortcut.Badger;

/**
 * <br>功能简述:
 * ZUK
 */
public class ZukHomeBadger implements Badger {

    private final Uri badgeUri = Uri.parse("content://com.android.badge/badge");

}
