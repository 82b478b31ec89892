/*
 * Draws a grey full ring with a green arc over it. setProgress clamps the sweep to 0-360 degrees
 * and asks for a redraw, and onDraw works out the stroke width and bounds from the view's current
 * size on every pass.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top by progress degrees (0-360).
 */
public class ProgressWheel extends View {
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int progress = 0;

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setColor(0xffdddddd);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setColor(0xff2bba2a);
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(360, progress));
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is a twelfth of the smaller side, but at least 2 px, and the bounds are inset
		// by it: a 120x96 view gives stroke 8 and bounds 8,8 to 112,88.
		float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 12f);
		rimPaint.setStrokeWidth(stroke);
		barPaint.setStrokeWidth(stroke);
		bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		// The arc starts at -90 degrees, which is 12 o'clock, and a positive sweep runs clockwise,
		// so progress 90 fills the top-right quarter.
		canvas.drawArc(bounds, -90, progress, false, barPaint);
	}
}
