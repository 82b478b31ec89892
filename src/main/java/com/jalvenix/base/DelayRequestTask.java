package com.jalvenix.base;

import android.app.Activity;
import android.os.AsyncTask;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

import java.util.ArrayList;

/**
 * Moves a task to new start and end times (by diffMinutes from the old ones); with noticeSet, its
 * reminders too. cycleScope is the choice made for a repeating task ("" when it doesn't repeat).
 * The callback hears the values that were saved, or nulls when the call failed.
 */
public class DelayRequestTask extends AsyncTask<Void, Void, BaseContent> {

	public interface Callback {
		void onResult(boolean error, String message, String start_date, String end_date, ArrayList<String> notice);
	}

	private final Activity activity;
	private final String jobId;
	private final String startDate;
	private final String endDate;
	private final String diffMinutes;
	private final ArrayList<String> noticeSet;
	private final String cycleScope;
	private final Callback callback;

	public DelayRequestTask(Activity activity, String jobId, String startDate, String endDate, String diffMinutes,
			ArrayList<String> noticeSet, String cycleScope, Callback callback) {
		this.activity = activity;
		this.jobId = jobId;
		this.startDate = startDate;
		this.endDate = endDate;
		this.diffMinutes = diffMinutes;
		this.noticeSet = noticeSet;
		this.cycleScope = cycleScope;
		this.callback = callback;
	}

	@Override
	protected BaseContent doInBackground(Void... params) {
		UserProfile user = UserSession.getCurrentUser();
		if (user == null) {
			return null;
		}
		return ApiClient.delayJob(user.getId(), user.getToken(), jobId, startDate, endDate, diffMinutes, noticeSet, cycleScope);
	}

	@Override
	protected void onPostExecute(BaseContent result) {
		boolean success = UiUtils.checkResult(result, activity, true);
		if (success) {
			com.jalvenix.service.DataService.getInstance().notifyJobsChanged();
		}
		if (callback != null) {
			callback.onResult(!success, result == null ? "" : result.getMessage(), success ? startDate : null,
					success ? endDate : null, success ? noticeSet : null);
		}
	}
}
