/*
 * Clears the error on a TextInputLayout as soon as the user edits its text.
 */
package com.dortarex.mixin.app.user.widget;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;

public class TextInputWatcher implements TextWatcher {
    private TextInputLayout inputLayout;

    public TextInputWatcher(TextInputLayout inputLayout) {
        this.inputLayout = inputLayout;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Passing null removes the error shown under the field, so any keystroke drops a stale
        // validation message.
        inputLayout.setError(null);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
