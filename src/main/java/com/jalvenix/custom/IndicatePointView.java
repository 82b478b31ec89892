/*
 * Draws pointCount circles centered in one horizontal row; the dot at currentPoint gets the
 * highlight color and the rest are grey. Each setter redraws at once, and an out-of-range current
 * index leaves every dot grey.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots under a pager: pointCount dots, the current one filled darker.
 */
public class IndicatePointView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int pointCount = 0;
	private int currentPoint = 0;

	public IndicatePointView(Context context) {
		super(context);
	}

	public IndicatePointView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPointCount(int count) {
		pointCount = count;
		invalidate();
	}

	public int getPointCount() {
		return pointCount;
	}

	public void setCurrentPoint(int index) {
		currentPoint = index;
		invalidate();
	}

	public int getCurrentPoint() {
		return currentPoint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pointCount == 0) {
			return;
		}
		// Sizes follow the height: at 40 px high, the radius is 10 and centers are 40 apart, so
		// three dots span 80 px between their outer centers, and the first center sits at (width -
		// 80) / 2.
		float radius = getHeight() / 4f;
		float gap = radius * 4;
		float left = (getWidth() - gap * (pointCount - 1)) / 2f;
		for (int i = 0; i < pointCount; i++) {
			paint.setColor(i == currentPoint ? 0xff2d8cf0 : 0xffcccccc);
			canvas.drawCircle(left + gap * i, getHeight() / 2f, radius, paint);
		}
	}
}
