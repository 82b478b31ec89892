/*
 * Fetches an analysis summary in the background, either for the whole target or for one user, and
 * passes the data to a callback. With mode 1 it also stores the summary through DataService.
 * onPreExecute fires onStart and doInBackground fills the result field. onPostExecute forwards to
 * onLoaded, which checks the result and calls onResult with the data or with null.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jalvenix.content.AnalyseDetailContent;
import com.jalvenix.content.AnalyseDetailContent.AnalyseDetailContentWrapper;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

public class AnalyseSummaryTask extends AsyncTask<Void, Void, Void> {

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

	public AnalyseSummaryTask(Activity act,String targetId,String topicId,String forumId,String userId,int mode,LoadCallback lc) {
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
		// An empty userId selects the target-wide summary call; any other value selects the
		// per-user call with that userId.
		if (userId.equals("")) {
			result = ApiClient.getAnalyseSummary(userProfile.getId(),
					userProfile.getToken(), targetId, topicId, forumId, 30,mode);
		} else {
			result = ApiClient.getUserAnalyseSummary(userProfile.getId(),
					userProfile.getToken(), targetId, topicId, forumId, userId, 30, mode);
		}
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
			// Only mode 1 results are stored. The target summary is stored when no user was given,
			// and a user summary only when the requested user is the signed-in one, so summaries
			// of other users are not stored. Both are keyed by targetId.
			if(mode == 1)
			{
				if(userId.equals(""))
					DataService.getInstance().saveTargetSummary(targetId, this.result.getData().getSummary());
				else if(userProfile.getId().equals(userId))
					DataService.getInstance().saveUserSummary(targetId, this.result.getData().getSummary());
			}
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
