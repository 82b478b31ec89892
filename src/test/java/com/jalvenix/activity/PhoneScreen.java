package com.jalvenix.activity;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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

	/** Lays out the window that holds view at phone size, fails unless view has room there and shows something (a text, an image or a background in it or in a view inside it), then clicks it. */
	public static void tap(View view) {
		if (!shows(shown(view))) {
			throw new AssertionError(name(view) + " shows nothing on a phone: no text, image or background in it");
		}
		view.performClick();
	}

	private static boolean shows(View v) {
		if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0 || v.getHeight() == 0) {
			return false;
		}
		if (v.getBackground() != null && !(v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getAlpha() == 0)
				|| v instanceof TextView && ((TextView) v).getText().length() > 0 || v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private static String name(View v) {
		return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
	}
}
