/*
 * Fetches analysis detail for a topic, forum and user in the background and hands the unwrapped
 * data to a caller-supplied callback. AsyncTask runs onPreExecute first, which fires onStart. Then
 * doInBackground reads the session profile and stores the API response in the result field.
 * Finally onPostExecute runs on the UI thread and forwards to onLoaded, which calls onResult once
 * with the data wrapper when the check passes and the data is present, or with null otherwise,
 * provided a callback is set.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jalvenix.content.AnalyseDetailContent;
import com.jalvenix.content.AnalyseDetailContent.AnalyseDetailContentWrapper;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

public class AnalyseDetailTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Written on the background thread and read only in onLoaded, after AsyncTask has delivered
	 * onPostExecute.
	 */
	private AnalyseDetailContent result;
	private String targetId = "";
	private String topicId  = "";
	private String forumId  = "";
	private String userId   = "";
	private int    mode;
	
	private UserProfile userProfile = null;
	private LoadCallback callback;
	private ProgressDialog progressDialog;
	private Activity activity;
	
	public interface LoadCallback {
		public void onStart();

		public void onResult(AnalyseDetailContentWrapper result);
	}

	public AnalyseDetailTask(Activity act,String targetId,String topicId,String forumId,String userId,int mode,LoadCallback lc) {
		this.activity = act;
		this.targetId = targetId;
		this.topicId = topicId;
		this.forumId = forumId;
		this.userId = userId;
		this.mode = mode;
		this.callback = lc;
	}

	@Override
	protected Void doInBackground(Void... params) {
		userProfile = UserSession.getUserProfile();
			result = ApiClient.getAnalyseDetail(userProfile.getId(),
					userProfile.getToken(), topicId, forumId, userId, 30, mode);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		onLoaded(result);
	}

	@Override
	protected void onPreExecute() {
		if (callback != null) {
			callback.onStart();
		}
		
		super.onPreExecute();
	}

	protected void onLoaded(Void result) {
		if (UiUtils.checkResult(this.result,
				activity, false) && this.result.getData()!=null) {
			if (callback != null) {
				callback.onResult(this.result.getData());
			}
		} else {
			if (callback != null) {
				callback.onResult(null);
			}
		}
		super.onPostExecute(result);
	}
}
