package com.jalvenix.base;

import android.app.Activity;
import android.os.AsyncTask;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;

/**
 * Invites someone (a phone number or a mail address) to the user's company; the callback hears
 * the outcome with the request's tag.
 */
public class InviteRequest {

	public interface Callback {
		void onSuccess(Object requestTag);

		void onFailure(Object requestTag);
	}

	private final Activity activity;
	private final String userId;
	private final Object requestTag;
	private final Callback callback;
	private String invitee = "";
	private String name = "";
	private String message = "";

	public InviteRequest(Activity activity, String userId, Object requestTag, Callback callback) {
		this.activity = activity;
		this.userId = userId;
		this.requestTag = requestTag;
		this.callback = callback;
	}

	/** invitee: the phone number or mail address; name: how the invitation addresses them. */
	public void setInvitee(String invitee, String name, String message) {
		this.invitee = invitee == null ? "" : invitee;
		this.name = name == null ? "" : name;
		this.message = message == null ? "" : message;
	}

	public void send() {
		new AsyncTask<Void, Void, BaseContent>() {
			@Override
			protected BaseContent doInBackground(Void... params) {
				UserProfile user = UserSession.getUserProfile();
				if (user == null) {
					return null;
				}
				return ApiClient.invite(userId, user.getToken(), invitee, name, message);
			}

			@Override
			protected void onPostExecute(BaseContent result) {
				if (UiUtils.checkResult(result, activity, true)) {
					if (callback != null) {
						callback.onSuccess(requestTag);
					}
				} else if (callback != null) {
					callback.onFailure(requestTag);
				}
			}
		}.executeOnExecutor(BaseRequestTask.EXECUTOR);
	}
}
