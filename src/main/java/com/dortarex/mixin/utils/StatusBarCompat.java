/*
 * Colours or tints the status bar across API levels. On Lollipop and later it sets the window's
 * status bar colour directly. On KitKat it inserts a coloured view the height of the system status
 * bar, either into the content view or into the decor view with translucent status enabled. The
 * value -1 is the "no colour" sentinel: later versions then leave the colour unchanged, and KitKat
 * uses the default blue.
 */
package com.dortarex.mixin.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class StatusBarCompat {
	/**
	 * Fallback tint for KitKat when -1 is passed.
	 */
	private final static int DEFAULT_STATUS_BAR_COLOR = Color
			.parseColor("#1b82d2");

	/**
	 * Opaque white is 0xFFFFFFFF, which equals -1, so it cannot be requested here.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void applyStatusBarColor(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (color != -1)
				activity.getWindow().setStatusBarColor(color);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			int defaultColor = DEFAULT_STATUS_BAR_COLOR;
			// 在内容区顶部加一个着色View充当状态栏背景
			ViewGroup contentView = (ViewGroup) activity
					.findViewById(android.R.id.content);
			if (color == -1) {
				color = defaultColor;
			}
			// The tint view is added to the content view at the top; fitsSystemWindows pads the
			// content so it sits below the bar.
			View statusBarTintView = new View(activity);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight((Context)activity));
			statusBarTintView.setBackgroundColor(color);
			contentView.addView(statusBarTintView, layoutParams);
			contentView.setFitsSystemWindows(true);
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	/**
	 * Passes the sentinel, so Lollipop and later keep the current colour and KitKat gets the
	 * default blue bar.
	 */
	public static void setTransparentStatusBar(Activity activity){
		StatusBarCompat.applyStatusBarColor(activity, -1);
	}

	//获取状态栏高度
	public static int getStatusBarHeight(Context context){
		// Stays 0 when the platform has no status_bar_height dimen, which gives a zero-height tint
		// view.
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}


	/*setStatusBarTranslucent(Activity activity)方法和applyTranslucentStatusBar方法一起实现状态栏透明*/
	public static void setStatusBarTranslucent(Activity activity){
		// Passes -1, with the same sentinel meaning as in setTransparentStatusBar.
		StatusBarCompat.applyTranslucentStatusBar(activity, -1);
	}

	/*
	* Android 4.4上使用FLAG_TRANSLUCENT_STATUS把状态栏设为透明，
	* 并在decorView中加入一个着色View充当状态栏背景
	* */
	private static void applyTranslucentStatusBar(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (color != -1)
				activity.getWindow().setStatusBarColor(color);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			try {
				// Translucent status lets content draw under the bar; the view added next gives
				// the bar its colour.
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				int statusBarHeight = getStatusBarHeight(activity);
				View statusView = new View(activity);
				statusView.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,statusBarHeight ));
				if (color == -1) {
					color = DEFAULT_STATUS_BAR_COLOR;
				}
				statusView.setBackgroundColor(color);
				//直接添加到decorView中，占用状态栏位置
				ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
				// Added to the decor view rather than the content, so it occupies the status bar
				// area.
				decorView.addView(statusView);

				//让内容区的第一个子View适配系统窗口，避免与状态栏重叠
				ViewGroup mContainerView = (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
				// Throws if content has no child view; the catch below then skips the rest.
				mContainerView.setFitsSystemWindows(true);
				mContainerView.setClipToPadding(true);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
