/*
 * Movement method for TextViews with links that passes unhandled taps to the parent view group, so
 * the containing item still receives its click.
 */
package com.dortarex.mixin.app.message.utils;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

public class MatchphonenumberUtil {
	public static class CustomLinkMovementMethod extends LinkMovementMethod {

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

			boolean result = super.onTouchEvent(widget, buffer, event);

			// Only a finger-up event that no link consumed is forwarded, as a performClick on a
			// ViewGroup parent.
			if (!result && event.getAction() == MotionEvent.ACTION_UP) {

				// check if there is a ViewGroup parent
				ViewParent parent = widget.getParent();
				if (parent instanceof ViewGroup) {

					result = ((ViewGroup) parent).performClick();
				}
			}
			return result;
		}
	}
}
