package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.View;

import com.jalvenix.activity.GroupLogActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.UserLogDetailContent.UserLogDetailWrapper;

/**
 * A department's log of the host's day (GroupLogActivity): its work records and likes; the day's
 * record count goes back to the daily report through the host.
 */
public class GroupLogFragment extends DayLogPageFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (((GroupLogActivity) activity).getDateTime() != null) {
			date = ((GroupLogActivity) activity).getDateTime();
		}
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected String getUserId() {
		return "";
	}

	@Override
	protected String getGroupId() {
		return (String) data;
	}

	@Override
	protected void onLogLoaded(UserLogDetailWrapper log) {
		((GroupLogActivity) activity).saveScore(date, log.getWr_sum());
	}

	@Override
	protected void openDetail() {
		ActivityNavigator.openGroupLogDetail(activity, getGroupId(), date);
	}
}
