/*
 * Shows, as plain text in the page_day_text layout, the departments of the member passed in as
 * data, which is cast to GroupUser. It fills the text when the view is created and again on every
 * reloadData call. The date is not used.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenix.activity.UserLogDetailActivity;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

/** The teams of the member of the host (UserDayLogActivity): the departments they belong to. */
public class TeamFragment extends BaseDayFragment {
	private TextView text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_day_text, container, false);
		text = (TextView) view.findViewById(R.id.day_text);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		reloadData();
	}

	@Override
	public void reloadData() {
		// Skips the work when reloadData comes before the view exists; onViewCreated then calls it
		// again.
		if (text != null) {
			UserLogDetailActivity.showBelongGroups(text, (GroupUser) data);
		}
	}

	@Override
	public void setDate(DateTime date) {
	}
}
