package com.d.a;

import com.nineoldandroids.animation.Animator;

/**
 * Obfuscated name (com.d.a.a_2) of the property animation library's Animator, handed on to the
 * served nineoldandroids Animator. a_3 is its listener: a = start, b = cancel, c = end,
 * d = repeat.
 */
public class a_2 {
	public interface a_3 {
		void a(a_2 animator);

		void b(a_2 animator);

		void c(a_2 animator);

		void d(a_2 animator);
	}

	private final Animator animator;

	public a_2(Animator animator) {
		this.animator = animator;
	}

	public void cancel() {
		animator.cancel();
	}
}
