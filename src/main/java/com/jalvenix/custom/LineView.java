/*
 * Draws a single hairline in one colour, along the top edge when the view is wider than tall and
 * along the left edge otherwise.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LineView extends View {
	private Paint paint = null;
	private int color = 0xffe0e0e0;

	public LineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineView(Context context) {
		super(context);
	}

	/**
	 * Only this constructor changes the colour from the default light grey.
	 */
	public LineView(Context context, int color) {
		super(context);
		this.color = color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The paint is built on the first draw, so it takes the colour from the field. A stroke
		// width of 0 draws a one-pixel hairline at any scale.
		if (paint == null) {
			paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(0);
			paint.setColor(color);
		}

		if (this.getWidth() > this.getHeight()) {

			canvas.drawLine(0, 0, this.getWidth(), 0, paint);
		} else {
			canvas.drawLine(0, 0, 0, this.getHeight(), paint);
		}

	}
}
