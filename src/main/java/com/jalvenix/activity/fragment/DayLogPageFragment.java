/*
 * Shows one day's log for a member or a department and lets the current user like or unlike it.
 * reloadData requests the day with FetchThreeStringsTask, cancelling any earlier request. The
 * reply fills the list, the like line and the like button. The subclass supplies the ids and hears
 * each loaded log. date is the day shown and log is the last loaded one, which the like button and
 * like() read and change in place.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.UiUtils;
import com.jalvenix.base.adapter.LogListAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserLogDetailContent;
import com.jalvenix.content.UserLogDetailContent.UserLogDetailWrapper;
import com.jalvenix.request.FetchThreeStringsTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.SetFlagRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * The day page shared by a department's log (GroupLogFragment) and a member's (LogFragment): the
 * day's work records, who liked the day and a like button, and a button to the full log with its
 * comments. The subclass says whose log it is and hears the day's record count.
 */
public abstract class DayLogPageFragment extends BaseDayFragment {
	/**
	 * Starts at today in the device's time zone; setDate replaces it.
	 */
	protected DateTime date = DateTime.today(TimeZone.getDefault());
	/**
	 * Stays null until the first load succeeds; the like button does nothing before then.
	 */
	protected UserLogDetailWrapper log;
	protected TextView dateText;
	protected TextView summaryText;
	protected TextView zanText;
	protected TextView zanButton;
	private LogListAdapter adapter;
	private FetchThreeStringsTask loader;

	/** The member whose log this is ("" for a department). */
	protected abstract String getUserId();

	/** The department whose log this is ("" for a member). */
	protected abstract String getGroupId();

	/** The day's log arrived. */
	protected abstract void onLogLoaded(UserLogDetailWrapper log);

	/** Opens the full log of the day. */
	protected abstract void openDetail();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_day_log, container, false);
		dateText = (TextView) view.findViewById(R.id.day_log_date);
		summaryText = (TextView) view.findViewById(R.id.day_log_summary);
		zanText = (TextView) view.findViewById(R.id.day_log_zan_text);
		zanButton = (TextView) view.findViewById(R.id.day_log_zan_btn);
		ListView list = (ListView) view.findViewById(R.id.day_log_list);
		adapter = new LogListAdapter(getActivity());
		list.setAdapter(adapter);
		view.findViewById(R.id.day_log_detail_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDetail();
			}
		});
		zanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (log != null) {
					// Toggles: adds a like when the current user has not liked the day, and
					// removes it otherwise.
					like(!log.isEvaluate(GroupsBaseActivity.currentUser.getId()));
				}
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loads as soon as the view exists. A later reloadData, such as BaseDayFragment's first
		// refresh, cancels this loader and starts again.
		reloadData();
	}

	@Override
	public void setDate(DateTime date) {
		// A null date keeps the current day but still reloads it.
		if (date != null) {
			this.date = date;
		}
		if (getView() != null) {
			reloadData();
		}
	}

	@Override
	public void reloadData() {
		if (getView() == null) {
			return;
		}
		// The header shows month and day without padding, e.g. 3-7, then the weekday text.
		dateText.setText(date.getMonth() + "-" + date.getDay() + "  " + UiUtils.getWeekDayText(date.getWeekDay()));
		// Only one loader is kept; the previous one is cancelled before the new one starts.
		if (loader != null) {
			loader.cancel();
		}
		// The day is captured so the reply can be matched against the day shown when it arrives.
		final String day = date.format("YYYY-MM-DD");
		loader = new FetchThreeStringsTask(getUserId(), getGroupId(), day);
		loader.setListener(new RequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(BaseContent result) {
				// A reply is dropped if the view is gone or the date has moved meanwhile. Example:
				// a slow reply for day 5 arrives after the user paged to day 6, and is ignored.
				if (getView() != null && day.equals(date.format("YYYY-MM-DD"))
						&& UiUtils.checkResult(result, activity, false)) {
					log = ((UserLogDetailContent) result).getData();
					adapter.setData(log.getProject_info(), log.getWr_list());
					updateZan();
					onLogLoaded(log);
				}
			}
		});
		loader.execute();
	}

	private void updateZan() {
		ArrayList<String> likes = log.getEvaluations();
		zanText.setText(likes == null || likes.isEmpty() ? "" : UiUtils.getUserNames(likes) + "点了赞");
		zanButton.setText(log.isEvaluate(GroupsBaseActivity.currentUser.getId()) ? "取消赞" : "赞");
	}

	private void like(final boolean add) {
		// The like request uses the day shown now, together with the same user and group ids as
		// the load.
		SetFlagRequestTask task = new SetFlagRequestTask(date.format("YYYY-MM-DD"), add, getUserId(), getGroupId());
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(BaseContent result) {
				if (log != null && UiUtils.checkResult(result, activity, false)) {
					String me = GroupsBaseActivity.currentUser.getId();
					// Removing first, then adding back when add is true, keeps the current user in
					// the list at most once, even if the same like is sent twice.
					log.getEvaluations().remove(me);
					if (add) {
						log.getEvaluations().add(me);
					}
					// The evaluation list is updated even without a view; only the labels wait for
					// one.
					if (getView() != null) {
						updateZan();
					}
				}
			}
		});
		task.execute();
	}
}
