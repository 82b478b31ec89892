/*
 * Base for appraisal page fragments: subclasses supply onVisible and init, and onViewCreated calls
 * onVisible with reset set to true once the view exists.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class AbstractAppraiseFragment extends Fragment
{
	public abstract void onVisible(boolean reset);
	public abstract void init(Activity paramActivity, Object paramObject, int paramInt);

	@Override
	public void onViewCreated(View view,
			Bundle bundle)
	{
		super.onViewCreated(view, bundle);
		onVisible(true);
	}
}
