/*
 * Clickable span whose color is picked from a list by index and drawn without underline. Clicks do
 * nothing.
 */
package com.dortarex.mixin.app.message.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.List;

final class ListColorSpan extends ClickableSpan {
    List colors;
    int index;

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // The list is raw, so the element is unboxed through a cast. colors must hold Integer
        // color values and index must be within its size.
        ds.setColor((int) colors.get(index));
        ds.setUnderlineText(false);
    }


    @Override
    public void onClick(View widget) {
    }
}
