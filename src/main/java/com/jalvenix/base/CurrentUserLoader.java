/*
 * Fetches the signed-in user's task list off the main thread with ApiClient.getUserInfo on
 * BaseRequestTask.EXECUTOR, wrapping the request in the callback's onStart and onResult and in a
 * loading flag that isLoading reports.
 */
package com.jalvenix.base;

import android.os.AsyncTask;

import com.jalvenix.content.JobListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;

/**
 * Loads the open tasks the signed-in user follows (the same call as UserInfoLoader), for the
 * screens that take a callback.
 */
public class CurrentUserLoader {

	public interface Callback {
		void onStart();

		void onResult(JobListContent jobList);
	}

	private final Callback callback;
	private boolean loading = false;

	public CurrentUserLoader(Callback callback) {
		this.callback = callback;
	}

	public void load() {
		final UserProfile user = UserSession.getCurrentUser();
		// With no signed-in user nothing happens: neither onStart nor onResult is called, and
		// loading keeps its old value.
		if (user == null) {
			return;
		}
		loading = true;
		if (callback != null) {
			callback.onStart();
		}
		new AsyncTask<Void, Void, JobListContent>() {
			@Override
			protected JobListContent doInBackground(Void... params) {
				return ApiClient.getUserInfo(user.getId(), user.getToken());
			}

			@Override
			protected void onPostExecute(JobListContent result) {
				// onPostExecute runs on the main thread, so the flag is cleared and onResult is
				// called there, with whatever getUserInfo returned, unchecked.
				loading = false;
				if (callback != null) {
					callback.onResult(result);
				}
			}
		}.executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	public boolean isLoading() {
		return loading;
	}
}
