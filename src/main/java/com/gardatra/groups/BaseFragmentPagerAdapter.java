package com.gardatra.groups;

import android.support.v4.app.FragmentManager;

/** The fragment pager base (FragmentPagerBase) under the name the log screens use. */
public abstract class BaseFragmentPagerAdapter extends FragmentPagerBase {
	public BaseFragmentPagerAdapter(FragmentManager fm, long id) {
		super(fm, id);
	}
}
