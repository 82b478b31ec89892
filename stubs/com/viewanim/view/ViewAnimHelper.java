package com.viewanim.view;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.viewanim.animation.BaseAnimator;

/**
 * Stand-in for the outside view animation helper (com.viewanim.view.ViewAnimHelper; the tree also
 * called it com.anim.view / com.animation.view): animate(view) with chained properties. Hands the
 * work to the served nineoldandroids ViewPropertyAnimator.
 */
public class ViewAnimHelper {
	private final ViewPropertyAnimator animator;

	private ViewAnimHelper(View view) {
		this.animator = ViewPropertyAnimator.animate(view);
	}

	public static ViewAnimHelper animate(View view) {
		return new ViewAnimHelper(view);
	}

	public ViewAnimHelper setDuration(long duration) {
		animator.setDuration(duration);
		return this;
	}

	public ViewAnimHelper alpha(float value) {
		animator.alpha(value);
		return this;
	}

	public ViewAnimHelper scaleX(float value) {
		animator.scaleX(value);
		return this;
	}

	public ViewAnimHelper scaleY(float value) {
		animator.scaleY(value);
		return this;
	}

	public ViewAnimHelper setListener(final BaseAnimator.Listener listener) {
		if (listener == null) {
			animator.setListener(null);
			return this;
		}
		animator.setListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator a) {
				listener.onStart(new BaseAnimator(a));
			}

			public void onAnimationEnd(Animator a) {
				listener.onEnd(new BaseAnimator(a));
			}

			public void onAnimationCancel(Animator a) {
				listener.onCancel(new BaseAnimator(a));
			}

			public void onAnimationRepeat(Animator a) {
				listener.onRepeat(new BaseAnimator(a));
			}
		});
		return this;
	}
}
