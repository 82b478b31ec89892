/*
 * Alphabet side bar that turns a touch's vertical position into a letter index from 0 to 25 and
 * posts it to a Handler. It posts -1 when the finger lifts or the touch is outside the letter
 * area. setHandler and setParentView must both be called before touches arrive, because
 * onTouchEvent targets handler and getLetterIndex measures against parentView's height.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class QuickAlphabeticBar extends ImageButton {
	public float letterHeight;
	public Handler handler;

	public ViewGroup parentView;
	public int paddingTop;
	public int paddingBottom;

	public Context context;
	public int lastIndex;

	public QuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuickAlphabeticBar(Context context) {
		super(context);
	}

	public void setHandler(Handler handler) {
		System.out.println("bar bar bar");
		this.handler = handler;
	}

	public void setParentView(ViewGroup parentView) {
		this.parentView = parentView;
		System.out.println(this.parentView.getHeight() + "");
		// Padding is captured only here, so call updatePadding again if the bar's padding changes
		// later.
		updatePadding();
	}

	public void updatePadding() {
		paddingTop = getPaddingTop();
		paddingBottom = getPaddingBottom();
	}

	public int getLetterIndex(float y) {
		int result = -1;
		if (y < paddingTop || y > parentView.getHeight() - paddingBottom)
			return result;
		// Example: a parent height of 540 with top and bottom padding of 10 gives a letter height
		// of 20, and y = 55 maps to (55 - 10) / 20 = 2.25, truncated to 2. The min caps a y
		// exactly at the bottom edge at 25.
		letterHeight = (parentView.getHeight() - paddingTop - paddingBottom) / 26.0f;
		System.out.println(letterHeight + "");
		result = Math.min((int) ((y - paddingTop) / letterHeight), 25);
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Message msg = new Message();
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_MOVE) {
			msg.what = getLetterIndex(event.getY());
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			msg.what = -1;
		}
		msg.setTarget(handler);
		msg.sendToTarget();
		return super.onTouchEvent(event);
	}

}
