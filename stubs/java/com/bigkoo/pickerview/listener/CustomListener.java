// Stand-in for com.bigkoo.pickerview.listener.CustomListener (Android-PickerView library, not served).
package com.bigkoo.pickerview.listener;

import android.view.View;

/** Receives the caller's own layout once the picker has inflated it, to wire its buttons. */
public interface CustomListener {
    void customLayout(View v);
}
