package com.jalvenix.base;

import android.app.Activity;
import android.os.AsyncTask;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

/**
 * Two things under one name, as its callers use it: the text check isEmpty, and the request that
 * sets one owner's status on a task ("5-complete" completes it), telling a StatusListener how it
 * went. On success the owner's status is changed in place.
 */
public class StringUtils extends AsyncTask<Void, Void, BaseContent> {

	public interface StatusListener {
		void onComplete(GroupUser user, boolean isSuccess);
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	private final Activity activity;
	private final String statu;
	private final GroupUser user;
	private final String remark;
	private final String jobId;
	private final String groupId;
	private final StatusListener listener;

	public StringUtils(Activity activity, String statu, GroupUser user, String remark, String jobId, String groupId, StatusListener listener) {
		this.activity = activity;
		this.statu = statu;
		this.user = user;
		this.remark = remark;
		this.jobId = jobId;
		this.groupId = groupId;
		this.listener = listener;
	}

	@Override
	protected BaseContent doInBackground(Void... params) {
		UserProfile profile = UserSession.getCurrentUser();
		if (profile == null) {
			return null;
		}
		return ApiClient.updateJobStatus(profile.getId(), profile.getToken(), jobId, user.getUser_id(), groupId, statu, remark, "");
	}

	@Override
	protected void onPostExecute(BaseContent result) {
		boolean success = UiUtils.checkResult(result, activity, activity != null);
		if (success) {
			user.setStatu(statu);
			if (AppConstants.PRIORITY_COMPLETE_KEY.equals(statu)) {
				com.jalvenix.service.DataService.getInstance().notifyJobCompleted(jobId);
			}
		}
		if (listener != null) {
			listener.onComplete(user, success);
		}
	}
}
