/*
 * Lazily creates one shared factory, checking the field again under a class lock so that
 * concurrent first calls build only one. It makes an EmojiCommFragment1 for an emoticon package id
 * packed into a Bundle.
 */
package com.dortarex.mixin.app.emoticon.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dortarex.mixin.app.emoticon.fragment.EmojiCommFragment1;

public class FragmentFactory {
    private static FragmentFactory instance;
    private FragmentFactory() {}
    public static FragmentFactory getInstance() {
        if (instance == null) {
            synchronized (FragmentFactory.class) {
                if (instance == null) {
                    instance = new FragmentFactory();
                }
            }
        }
        return instance;
    }

    public Fragment createPackageFragment(long pkgId) {
        Fragment fragment = null;
        Bundle data = new Bundle();
        // The package id travels in the Bundle under the key "emotion_pkg_id".
        data.putLong("emotion_pkg_id", pkgId);

        fragment = EmojiCommFragment1.newFragment(EmojiCommFragment1.class, data);
        return fragment;
    }
}
