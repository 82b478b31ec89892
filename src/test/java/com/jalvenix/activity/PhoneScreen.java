package com.jalvenix.activity;

import android.view.View;

/** Lays a screen out as a phone does (its window measured and laid out at 480x800 px), so tests read what has room on it. */
public final class PhoneScreen {
	private PhoneScreen() {
	}

	/** Lays out the window that holds view at phone size and fails unless view, and each view that holds it, is shown with room; returns view. */
	public static <T extends View> T shown(T view) {
		View root = view.getRootView();
		if (!root.getClass().getSimpleName().endsWith("DecorView")) {
			throw new AssertionError(name(view) + " is in no window (a list with no room holds no rows)");
		}
		for (int pass = 0; pass < 2; pass++) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0 || v.getHeight() == 0) {
				throw new AssertionError(name(view) + " has no room on a phone: " + name(v) + " is " + v.getWidth() + "x" + v.getHeight()
						+ (v.getVisibility() == View.VISIBLE ? "" : ", not visible"));
			}
		}
		return view;
	}

	private static String name(View v) {
		return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
	}
}
