/*
 * Two static string-keyed maps, one of long timestamps and one of CountDownTimer objects, shared
 * by all callers. Nothing here fills or clears them.
 */
package com.dortarex.mixin.app.message.utils;

import android.os.CountDownTimer;

import java.util.HashMap;

public class Timer {
    public static HashMap<String, Long> timestamps = new HashMap<>();
    public static HashMap<String, CountDownTimer> timers = new HashMap<>();
}
