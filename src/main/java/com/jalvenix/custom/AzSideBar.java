/*
 * Draws the 27 labels of LETTERS evenly down the view's height and turns the finger's y position
 * into a letter index. The listener hears a letter only when the index changes, so sliding within
 * one letter reports it once. touched is shared by onDraw, which highlights that letter, and
 * onTouchEvent, which updates it and redraws.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The A-Z bar beside a name list: touching or sliding over a letter tells the listener the letter
 * ("#" last, for names that don't start with a letter).
 */
public class AzSideBar extends View {

	public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String letter);
	}

	private OnTouchingLetterChangedListener listener;
	/**
	 * Index of the highlighted letter, or -1 while no finger is down.
	 */
	private int touched = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AzSideBar(Context context) {
		super(context);
	}

	public AzSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With zero height each cell and the text size would be 0, so nothing is drawn.
		if (getHeight() == 0) {
			return;
		}
		// For example, a height of 540 gives cell 20 and text size 14, and letter i gets its
		// baseline at 20 * (i + 0.8), so "A" sits at 16.
		float cell = getHeight() / (float) LETTERS.length;
		paint.setTextSize(cell * 0.7f);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == touched ? 0xff3fa9f5 : Color.GRAY);
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 0.8f), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Lifting only clears the highlight; the listener is not called.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touched = -1;
			invalidate();
			return true;
		}
		// For example, y 270 of 540 gives 0.5 * 27 = 13.5, truncated to 13, which is "N". A zero
		// height maps to 0 to avoid dividing by zero.
		int index = getHeight() == 0 ? 0 : (int) (event.getY() / getHeight() * LETTERS.length);
		// The finger can slide above or below the view, which gives an index below 0 or of 27 or
		// more.
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		if (index != touched) {
			touched = index;
			if (listener != null) {
				listener.onTouchingLetterChanged(LETTERS[index]);
			}
			invalidate();
		}
		// Returning true for every event, the down event included, keeps the move events coming to
		// this view.
		return true;
	}
}
