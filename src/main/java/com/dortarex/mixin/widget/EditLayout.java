/*
 * A RelativeLayout that can be inflated from XML through its two-argument constructor;
 * getNormalText returns null.
 */
package com.dortarex.mixin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class EditLayout extends RelativeLayout {

    public EditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getNormalText(){
        return null;
    }
}
