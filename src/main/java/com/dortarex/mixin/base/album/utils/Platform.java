package com.dortarex.mixin.base.album.utils;

import android.os.Build;

/**
 * Additional checks for determining the android platform.
 */
public class Platform {
  /**
   * True on API 19 and later.
   */
  public static boolean isAtLeastKitKat() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

}
