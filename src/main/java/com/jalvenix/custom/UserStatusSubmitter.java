/*
 * Marks one group user as complete. When the network is available and the id does not start with
 * "offline", it runs a StringUtils request. Otherwise it updates the user locally and saves an
 * offline status.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.jalvenix.base.JobActionHelper;
import com.jalvenix.base.StringUtils;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.request.BaseRequestTask;

/**
 * 提交成员的完成状态
 */
public class UserStatusSubmitter {
	private DialogInterface.OnDismissListener dismissListener = null;
	private StringUtils.StatusListener callback = null;
	private Activity activity = null;
	private EditText nameInput = null;
	private AlertDialog dialog = null;

	private String id = "";
	private String groupId = "";
	private GroupInfoContent.GroupUser user = null;

	public UserStatusSubmitter(Activity activity, String id, GroupInfoContent.GroupUser user, String groupId, StringUtils.StatusListener callback) {
		this.activity = activity;
		this.callback = callback;
		this.id = id;
		this.user = user;
		this.groupId = groupId;
	}

	public void submit() {
		// Online with a null user, nothing happens. Offline, the user's status becomes
		// "5-complete" and progress "100", JobActionHelper saves the change, and the callback is
		// called with true.
		if (UiUtils.isNetworkAvailable(activity) && !id.startsWith("offline")) {
			if (user != null) {
				new StringUtils(null, "5-complete", user, "", id, groupId, callback).executeOnExecutor(
						BaseRequestTask.EXECUTOR, new Void[]{});
			}
		} else {
			user.setStatu("5-complete");
			user.setProgress("100");
			JobActionHelper.saveOfflineStatus(activity, id, "", groupId);
			if (callback != null) {
				callback.onComplete(user, true);
			}
		}
	}
}
