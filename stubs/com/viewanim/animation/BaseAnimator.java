package com.viewanim.animation;

/**
 * Stand-in for the outside view animation helper's animator type (com.viewanim.animation): the
 * running animation that listeners are told about. The work is handed to the served
 * nineoldandroids library (see com.viewanim.view.ViewAnimHelper).
 */
public class BaseAnimator {
	public interface Listener {
		void onStart(BaseAnimator animator);

		void onEnd(BaseAnimator animator);

		void onCancel(BaseAnimator animator);

		void onRepeat(BaseAnimator animator);
	}

	private final com.nineoldandroids.animation.Animator animator;

	public BaseAnimator(com.nineoldandroids.animation.Animator animator) {
		this.animator = animator;
	}

	public void cancel() {
		if (animator != null) {
			animator.cancel();
		}
	}
}
