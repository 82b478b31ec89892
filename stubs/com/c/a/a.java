package com.c.a;

import com.nineoldandroids.animation.Animator;

/**
 * Obfuscated name (com.c.a.a) of the property animation library's Animator, handed on to the
 * served nineoldandroids Animator. a_2 is its listener: a = start, b = cancel, c = end,
 * d = repeat.
 */
public class a {
	public interface a_2 {
		void a(a animation);

		void b(a animation);

		void c(a animation);

		void d(a animation);
	}

	private final Animator animator;

	public a(Animator animator) {
		this.animator = animator;
	}

	public void cancel() {
		animator.cancel();
	}
}
