package com.jalvenix.base;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that acts once per touch, when the finger goes down (a button that reacts at
 * once, before the keyboard or the list can take the touch).
 */
public abstract class TouchActionListener implements View.OnTouchListener {

	public abstract void onTouchAction();

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			onTouchAction();
		}
		return true;
	}
}
