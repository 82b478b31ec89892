/*
 * A centered text view that starts hidden and is shown or hidden on request; showHint and hideHint
 * only forward to show and hide.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The hint shown in place of a list that has nothing in it.
 */
public class EmptyListHintView extends TextView {

	public EmptyListHintView(Context context) {
		super(context);
		init();
	}

	public EmptyListHintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setGravity(Gravity.CENTER);
		// A text set through layout attributes is kept; only an empty text gets the default hint.
		if (getText().length() == 0) {
			setText("暂无内容");
		}
		setVisibility(GONE);
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}

	public void showHint() {
		show();
	}

	public void hideHint() {
		hide();
	}
}
