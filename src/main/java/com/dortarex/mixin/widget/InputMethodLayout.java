/*
 * RelativeLayout that reports soft keyboard changes to one listener as int codes, worked out from
 * the bottom edge of each layout pass. It keeps the largest bottom seen so far. The first layout
 * reports -1. A bottom below the maximum reports -3, and a return to the maximum after that
 * reports -2.
 */
package com.dortarex.mixin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class InputMethodLayout extends RelativeLayout {

    private boolean initialized;
    private boolean keyboardVisible;
    private int maxLayoutHeight;
    private onKeyboardsChangeListener keyboardListener;


    public InputMethodLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InputMethodLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputMethodLayout(Context context) {
        super(context);
    }

    public  void setOnkeyboarddStateListener(onKeyboardsChangeListener listener){

        keyboardListener=listener;
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b){

        super.onLayout(changed,l,t,r,b);
        if(!initialized) {

            initialized = true;
            // b is the bottom coordinate given to onLayout, used here as the measure of available
            // height.
            maxLayoutHeight=b;
            notifyKeyboardState(-1);// 初始化
        }else {

            // The maximum only grows and is never reset.
            maxLayoutHeight=maxLayoutHeight<b?b:maxLayoutHeight;
        }

        // -3 is sent on every layout pass while b stays below the maximum, not just on the first
        // change; e.g. with max 1800 and b 1000, each pass reports -3.
        if(initialized && maxLayoutHeight>b){

            keyboardVisible=true;
            notifyKeyboardState(-3);// 键盘弹出
        }

        // This needs keyboardVisible, so layouts at the maximum before any shrink send nothing.
        if(initialized && keyboardVisible && maxLayoutHeight==b){

            keyboardVisible=false;
            notifyKeyboardState(-2);// 键盘收起
        }
    }

    public interface onKeyboardsChangeListener{

        void  onKeyboardStateChanged(int state);
    }

    public void notifyKeyboardState(int state){
        // With no listener set, the state is dropped.
        if(keyboardListener!=null){
            keyboardListener.onKeyboardStateChanged(state);
        }
    }

}
