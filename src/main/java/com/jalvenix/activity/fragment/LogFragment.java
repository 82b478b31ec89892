package com.jalvenix.activity.fragment;

import android.view.View;

import com.jalvenix.activity.UserDayLogActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ScoreListContent.ScoreItem;
import com.jalvenix.content.UserLogDetailContent.UserLogDetailWrapper;

/**
 * A member's log of a day (UserDayLogActivity): their summary, work records and likes; the day's
 * record count goes back through the host; the full log (summary editing, comments) opens from it.
 */
public class LogFragment extends DayLogPageFragment {

	@Override
	protected String getUserId() {
		return ((GroupUser) data).getUser_id();
	}

	@Override
	protected String getGroupId() {
		return "";
	}

	@Override
	protected void onLogLoaded(UserLogDetailWrapper log) {
		summaryText.setVisibility(View.VISIBLE);
		summaryText.setText(log.getContent());
		ScoreItem score = new ScoreItem();
		score.setDayis(date.format("YYYY-MM-DD"));
		score.setScore(log.getWr_sum());
		((UserDayLogActivity) activity).addScore(score);
	}

	@Override
	protected void openDetail() {
		ActivityNavigator.openUserLogDetail(activity, getUserId(), date);
	}
}
