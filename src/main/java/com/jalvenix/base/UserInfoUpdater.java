/*
 * Runs one profile change on BaseRequestTask's executor: the background step reads the signed-in
 * user and calls the server, then the main-thread step hands the result to UiUtils.checkResult and
 * tells the listener.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.os.AsyncTask;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;

/**
 * Changes one field of a member's profile (email, nickname, phoneno, QQ, title, weixin, or avatar,
 * whose value is a local picture that is uploaded first) and tells the listener the value kept.
 */
public class UserInfoUpdater {

	public interface OnUpdateListener {
		void onSuccess(String changedType, String value);

		void onFailure(String changedType, String value);
	}

	private final Activity activity;
	private final String type;
	private final String value;
	private final String userId;
	private final OnUpdateListener listener;

	public UserInfoUpdater(Activity activity, String type, String value, String userId, OnUpdateListener listener) {
		this.activity = activity;
		this.type = type;
		this.value = value;
		this.userId = userId;
		this.listener = listener;
	}

	public void execute() {
		new AsyncTask<Void, Void, BaseContent>() {
			// Starts as the given value; only the avatar branch swaps in the uploaded picture's
			// URL, so onSuccess reports what the server stored.
			private String kept = value;

			@Override
			protected BaseContent doInBackground(Void... params) {
				UserProfile user = UserSession.getUserProfile();
				if (user == null) {
					return null;
				}
				if (type.equals("avatar")) {
					com.jalvenix.content.UploadFileResultContent upload = ApiClient.uploadFile("", value, null);
					if (upload == null || !upload.isSuccess() || upload.getData() == null) {
						// A failed upload is returned as it is, so the profile update is skipped
						// and checkResult sees the upload's own result.
						return upload;
					}
					kept = upload.getData().getUrl();
				}
				return ApiClient.updateMemberInfo(user.getId(), user.getToken(), userId, type, kept);
			}

			@Override
			protected void onPostExecute(BaseContent result) {
				if (UiUtils.checkResult(result, activity, true)) {
					listener.onSuccess(type, kept);
				} else {
					// Gets the caller's value, not kept, which may already hold the URL after a
					// successful upload.
					listener.onFailure(type, value);
				}
			}
		}.executeOnExecutor(BaseRequestTask.EXECUTOR);
	}
}
