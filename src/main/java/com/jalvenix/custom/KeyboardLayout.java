/*
 * Infers whether the soft keyboard is open from the bottom edge this layout receives. The largest
 * bottom seen is the baseline: a smaller bottom means the keyboard is shown, and a return to the
 * baseline means it is hidden. After construction and after each configuration change, resetState
 * opens a 400 ms window in which the baseline just follows layout, and then reports STATE_UNKNOWN
 * to the listener.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class KeyboardLayout extends RelativeLayout {
	public static final byte STATE_SHOWN = -3;
	public static final byte STATE_HIDDEN = -2;
	public static final byte STATE_UNKNOWN = -1;
	private OnKeyboardStateListener stateListener;
	public byte keyboardState = STATE_HIDDEN;

	public void dispatchConfigurationChanged(Configuration newConfig) {
		super.dispatchConfigurationChanged(newConfig);
		// A configuration change can change the full height, so the baseline is learned again.
		resetState();
	}

	private void resetState() {
		initialized = false;
		keyboardState = STATE_UNKNOWN;
		// The Handler field is initialised before any constructor body runs, so it is ready here.
		// It posts to the looper of the thread that built the view.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				initialized = true;
				if (stateListener != null) {
					stateListener.onStateChanged(STATE_UNKNOWN);
				}
			}
		}, 400);
	}

	public void setOnkbdStateListener(OnKeyboardStateListener listener) {
		stateListener = listener;
	}

	private int baseHeight;

	// 在onLayout中根据高度变化判断键盘状态
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!initialized) {
			baseHeight = b;
		} else if (b != lastBottom) {
			lastBottom = b;
			// The baseline only grows. Example: it stays at 1800 when the bottom drops to 1100
			// with the keyboard up, and that smaller bottom then reads as shown.
			baseHeight = baseHeight < b ? b : baseHeight;
		} else {
			return;
		}
		if (initialized && baseHeight > b) {
			keyboardOpen = true;
			if (stateListener != null) {
				stateListener.onStateChanged(STATE_SHOWN);
				keyboardState = STATE_SHOWN;
			}
		}
		if (initialized && keyboardOpen && baseHeight == b) {
			keyboardOpen = false;
			if (stateListener != null) {
				stateListener.onStateChanged(STATE_HIDDEN);
				keyboardState = STATE_HIDDEN;
			}

		}
	}

	private boolean keyboardOpen;
	private boolean initialized = false;
	private int lastBottom = Integer.MIN_VALUE;
	private Handler handler = new Handler();

	public static interface OnKeyboardStateListener {
		public void onStateChanged(int state);

	}

	public KeyboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		resetState();
	}

	public byte getKeyboardState() {
		return keyboardState;
	}

	public KeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		resetState();
	}

	public KeyboardLayout(Context context) {
		super(context);
		resetState();
	}

}
