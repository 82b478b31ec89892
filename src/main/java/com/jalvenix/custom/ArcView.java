/*
 * Keeps the target percent and the drawn value, shown, apart; onDraw uses only shown. setPercent
 * either copies the target into shown at once or runs a ValueAnimator from 0 to the target that
 * updates shown on every frame. Only one animator is tracked at a time: a new animated call
 * cancels the running one, whose listener then stays silent.
 */
package com.jalvenix.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top to a percentage (0..100) in its colour. setPercent may
 * grow the arc from empty in an animation; the listener hears when the arc has reached its value.
 */
public class ArcView extends View {

	public interface AnimationEndListener {
		/** The arc shows its value; isAnimation tells whether it got there by animating. */
		void onAnimationEnd(boolean isAnimation);
	}

	private static final long ANIMATION_MS = 600;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private float percent = 0f;
	private float shown = 0f;
	private ValueAnimator running;

	public ArcView(Context context) {
		super(context);
		init();
	}

	public ArcView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xff000000);
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public float getPercent() {
		return percent;
	}

	public void setPercent(float value, final boolean animate, final AnimationEndListener listener) {
		// Clamps the value, so 150 becomes 100 and -5 becomes 0.
		percent = Math.max(0f, Math.min(100f, value));
		if (!animate) {
			shown = percent;
			invalidate();
			if (listener != null) {
				listener.onAnimationEnd(false);
			}
			return;
		}
		// Cancelling makes the old animator report cancel and then end. Its cancelled flag stops
		// it from overwriting shown or calling its listener. The new animation always starts from
		// 0, not from the value shown so far.
		if (running != null) {
			running.cancel();
		}
		ValueAnimator animator = ValueAnimator.ofFloat(0f, percent);
		running = animator;
		animator.setDuration(ANIMATION_MS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				shown = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.addListener(new android.animation.AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(android.animation.Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(android.animation.Animator animation) {
				// Clears running only if it still points to this animator, so an old cancelled one
				// cannot drop a newer one.
				if (running == animation) {
					running = null;
				}
				if (cancelled) {
					return;
				}
				shown = percent;
				invalidate();
				if (listener != null) {
					listener.onAnimationEnd(true);
				}
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is a tenth of the smaller side, but at least 2px. For a 100x80 view it is 8,
		// and the oval is inset by 4 so the whole stroke stays inside the view.
		float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 10f);
		paint.setStrokeWidth(stroke);
		bounds.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
		// Starts at -90° (twelve o'clock) and sweeps clockwise 360*shown/100; for example, shown
		// 25 gives 90°.
		canvas.drawArc(bounds, -90f, 360f * shown / 100f, false, paint);
	}
}
