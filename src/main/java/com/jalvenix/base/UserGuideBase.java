package com.jalvenix.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A guide drawn over a screen: guideView covers the activity's content while the listener says
 * the guide is needed; a tap on it closes it (onGuideClosed, then onGuideFinished).
 */
public class UserGuideBase {
	public enum USER_GUIDE_TYPE {
		HOME
	}

	public interface GuideListener {
		void onGuideClosed(UserGuideBase userGuideFullScreen, USER_GUIDE_TYPE userGuideType);

		boolean isGuideNeeded(USER_GUIDE_TYPE userGuideType);

		void onGuideFinished();
	}

	private final USER_GUIDE_TYPE type;
	private final View guideView;
	private final Activity activity;
	private GuideListener listener;

	/**
	 * type: which guide (null: the screen's only one); anchor: the view it points at (null: none;
	 * this guide covers the whole screen either way).
	 */
	public UserGuideBase(USER_GUIDE_TYPE type, View anchor, View guideView, Activity activity) {
		this.type = type;
		this.guideView = guideView;
		this.activity = activity;
	}

	public void setGuideListener(GuideListener listener) {
		this.listener = listener;
	}

	private boolean isShowing() {
		return guideView.getParent() != null;
	}

	/** Shows the guide when it is needed (and not shown yet). */
	public void show() {
		if (isShowing() || listener != null && !listener.isGuideNeeded(type)) {
			return;
		}
		final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(guideView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		guideView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				content.removeView(guideView);
				if (listener != null) {
					listener.onGuideClosed(UserGuideBase.this, type);
					listener.onGuideFinished();
				}
			}
		});
	}
}
