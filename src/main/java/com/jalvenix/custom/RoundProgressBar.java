package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress mark: a grey disc with a sector filled clockwise from the top for progress
 * percent (0-100), as a project row shows how far the project has come.
 */
public class RoundProgressBar extends View {
	private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint sectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int progress = 0;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		backPaint.setColor(0xffdddddd);
		sectorPaint.setColor(0xff4385f5);
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		bounds.set(0, 0, getWidth(), getHeight());
		canvas.drawOval(bounds, backPaint);
		canvas.drawArc(bounds, -90, progress * 360f / 100, true, sectorPaint);
	}
}
