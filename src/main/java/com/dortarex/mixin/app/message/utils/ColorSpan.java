/*
 * Clickable text span that paints its text in the package-set color with no underline. Clicking it
 * does nothing.
 */
package com.dortarex.mixin.app.message.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

final class ColorSpan extends ClickableSpan {
    /**
     * ARGB value applied in updateDrawState. It has package access, so only code in this package
     * sets it.
     */
    int color;

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(color);
        ds.setUnderlineText(false);
    }


    @Override
    public void onClick(View widget) {

    }
}
