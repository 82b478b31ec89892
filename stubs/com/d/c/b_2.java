package com.d.c;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

/**
 * Obfuscated name (com.d.c.b_2) of the property animation library's ViewPropertyAnimator, handed
 * on to the served nineoldandroids one: a(view) = animate, a(long) = duration, a(listener) =
 * listener, e = rotation, o = scale X, q = scale Y.
 */
public class b_2 {
	private final ViewPropertyAnimator animator;

	private b_2(View view) {
		this.animator = ViewPropertyAnimator.animate(view);
	}

	public static b_2 a(View view) {
		return new b_2(view);
	}

	public b_2 a(long duration) {
		animator.setDuration(duration);
		return this;
	}

	public b_2 a(final com.d.a.a_2.a_3 listener) {
		animator.setListener(listener == null ? null : new Animator.AnimatorListener() {
			public void onAnimationStart(Animator a) {
				listener.a(new com.d.a.a_2(a));
			}

			public void onAnimationCancel(Animator a) {
				listener.b(new com.d.a.a_2(a));
			}

			public void onAnimationEnd(Animator a) {
				listener.c(new com.d.a.a_2(a));
			}

			public void onAnimationRepeat(Animator a) {
				listener.d(new com.d.a.a_2(a));
			}
		});
		return this;
	}

	public b_2 e(float rotation) {
		animator.rotation(rotation);
		return this;
	}

	public b_2 o(float scaleX) {
		animator.scaleX(scaleX);
		return this;
	}

	public b_2 q(float scaleY) {
		animator.scaleY(scaleY);
		return this;
	}
}
