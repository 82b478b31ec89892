package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress ring: a grey circle with an arc drawn clockwise from the top for progress percent
 * (0-100), shaded from the scheme's start colour to its end colour, as a project's detail shows
 * how far it has come. The loading callback hears each step of the progress.
 */
public class CircleProgressBar extends View {

	public interface LoadingCallBack {
		void onLoading(View view);
	}

	private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int startColor = 0xff4385f5;
	private int endColor = 0xff4385f5;
	private int progress = 0;
	private LoadingCallBack loadingCallBack;

	public CircleProgressBar(Context context) {
		this(context, null);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		backPaint.setStyle(Paint.Style.STROKE);
		backPaint.setColor(0xffdddddd);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setColorScheme(int startColor, int endColor) {
		this.startColor = startColor;
		this.endColor = endColor;
		invalidate();
	}

	public void setLoadingCallBack(LoadingCallBack loadingCallBack) {
		this.loadingCallBack = loadingCallBack;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
		if (loadingCallBack != null) {
			loadingCallBack.onLoading(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 12f);
		backPaint.setStrokeWidth(stroke);
		arcPaint.setStrokeWidth(stroke);
		bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		SweepGradient gradient = new SweepGradient(bounds.centerX(), bounds.centerY(), startColor, endColor);
		Matrix gradientMatrix = new Matrix();
		gradientMatrix.setRotate(-90, bounds.centerX(), bounds.centerY());
		gradient.setLocalMatrix(gradientMatrix);
		arcPaint.setShader(gradient);
		canvas.drawOval(bounds, backPaint);
		canvas.drawArc(bounds, -90, progress * 360f / 100, false, arcPaint);
	}
}
