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

	public b setListener(Animator.AnimatorListener listener) {
		animator.setListener(listener);
		return this;
	}
}
