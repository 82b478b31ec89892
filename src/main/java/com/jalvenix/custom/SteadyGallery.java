/*
 * Replaces Gallery's fling with one D-pad key step, so a fling moves exactly one item.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A gallery of full-width pages that moves one page per fling, however fast the fling.
 */
@SuppressWarnings("deprecation")
public class SteadyGallery extends Gallery {
	public SteadyGallery(Context context) {
		super(context);
	}

	public SteadyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SteadyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A positive velocityX is a swipe to the right, which brings the previous item, so it
		// sends LEFT. Returning true marks the fling as handled.
		onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}
}
