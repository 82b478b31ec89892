package com.jalvenix.activity.fragment;

import android.support.v4.app.Fragment;

import com.gardatra.groups.GroupsBaseActivity;

import hirondelle.date4j.DateTime;

/**
 * A page of the day log pagers (a department's or a member's day): made with its host, what it
 * shows (a group id or a member) and its position; it loads when first shown or when the host asks,
 * and shows another day through setDate.
 */
public abstract class BaseDayFragment extends Fragment {
	protected GroupsBaseActivity activity;
	protected Object data;
	protected int index;
	private boolean loaded = false;

	public void init(GroupsBaseActivity activity, Object data, int index) {
		this.activity = activity;
		this.data = data;
		this.index = index;
	}

	/** Loads the page when forced or when it has not loaded yet. */
	public void refresh(boolean force) {
		if (getView() == null) {
			return;
		}
		if (force || !loaded) {
			loaded = true;
			reloadData();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (activity != null && activity.getCurrentPage() == index) {
			activity.markPageShown();
			refresh(false);
		}
	}

	/** Fetches what the page shows again. */
	public abstract void reloadData();

	/** Shows the given day. */
	public abstract void setDate(DateTime date);
}
