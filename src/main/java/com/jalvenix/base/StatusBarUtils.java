package com.jalvenix.base;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;

import com.gardatra.groups.R;

/**
 * The status bar in the colour of a screen's title bar.
 */
public class StatusBarUtils {
	/** Colours the status bar like titleBar's background (null: the app's blue). */
	public static void apply(Activity activity, View titleBar) {
		int color = activity.getResources().getColor(R.color.blue);
		if (titleBar != null && titleBar.getBackground() instanceof ColorDrawable) {
			color = ((ColorDrawable) titleBar.getBackground()).getColor();
		}
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		activity.getWindow().setStatusBarColor(color);
	}
}
