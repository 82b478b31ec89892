package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * An app's name in the older app grid: one centred line no wider than the cell.
 */
public class AppCustomView extends TextView {

	public AppCustomView(Context context) {
		super(context);
		init();
	}

	public AppCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setSingleLine(true);
		setGravity(Gravity.CENTER_HORIZONTAL);
	}

	/** Shows title in at most widthDp dp. */
	public void setTitle(String title, int widthDp) {
		setMaxWidth((int) (widthDp * getResources().getDisplayMetrics().density + 0.5f));
		setText(title);
	}
}
