/*
 * Extends the appraisal base with abstract hooks for setting data, receiving touch events and
 * resetting.
 */
package com.jalvenix.activity.fragment;

import android.view.MotionEvent;

public abstract class AppraiseTouchFragment extends AbstractAppraiseFragment
{
	public abstract void setData(Object obj);
	public abstract void onTouchEvent(MotionEvent ev);
	public abstract void reset();
}
