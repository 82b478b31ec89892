/*
 * Shrinks the paint's text size one pixel at a time, starting from the size the view was created
 * with. It stops when the text's measured width fits the padded width or the size reaches half.
 * The fit runs again on every size change and every text change.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * One line of text that gets smaller (down to half its size) until it fits its width, so a long
 * company name stays whole.
 */
public class AutoAjustSizeTextView extends TextView {
	private float baseSize;

	public AutoAjustSizeTextView(Context context) {
		super(context);
		init();
	}

	public AutoAjustSizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setSingleLine(true);
		// baseSize is captured once, so each fit starts again from the first size and not from the
		// last shrunk size.
		baseSize = getTextSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit(w);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		fit(getWidth());
	}

	private void fit(int width) {
		int room = width - getPaddingLeft() - getPaddingRight();
		// Before layout the width is 0, so fitting waits for onSizeChanged.
		if (room <= 0 || baseSize == 0) {
			return;
		}
		float size = baseSize;
		getPaint().setTextSize(size);
		// For example, with a base of 40px the loop stops by 20px, even if the text still does not
		// fit.
		while (size > baseSize / 2 && getPaint().measureText(getText().toString()) > room) {
			size -= 1;
			getPaint().setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
