package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * An app's name under its icon: one centred line.
 */
public class AppCustomTitleView extends TextView {

	public AppCustomTitleView(Context context) {
		super(context);
		init();
	}

	public AppCustomTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setSingleLine(true);
		setGravity(Gravity.CENTER_HORIZONTAL);
	}

	/** The colour behind the name (the search cover's grey). */
	public void setAppTitleViewackground(int color) {
		setBackgroundColor(color);
	}
}
