package com.c.c;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

/**
 * Obfuscated name (com.c.c.b) of the property animation library's view animator, handed on to
 * the served nineoldandroids ViewPropertyAnimator: a(view) starts one, m = translation Y,
 * a(duration) = duration.
 */
public class b {
	private final ViewPropertyAnimator animator;

	private b(View view) {
		animator = ViewPropertyAnimator.animate(view);
	}

	public static b a(View view) {
		return new b(view);
	}

	public b m(float translationY) {
		animator.translationY(translationY);
		return this;
	}

	public b a(long duration) {
		animator.setDuration(duration);
		return this;
	}

	/** The animation's listener (com.c.a.a.a_2: a start, b cancel, c end, d repeat). */
	public b a(final com.c.a.a.a_2 listener) {
		animator.setListener(listener == null ? null : new Animator.AnimatorListener() {
			public void onAnimationStart(Animator animation) {
				listener.a(new com.c.a.a(animation));
			}

			public void onAnimationCancel(Animator animation) {
				listener.b(new com.c.a.a(animation));
			}

			public void onAnimationEnd(Animator animation) {
				listener.c(new com.c.a.a(animation));
			}

			public void onAnimationRepeat(Animator animation) {
				listener.d(new com.c.a.a(animation));
			}
		});
		return this;
	}

	public b setListener(Animator.AnimatorListener listener) {
		animator.setListener(listener);
		return this;
	}
}
