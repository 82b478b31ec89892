/*
 * Loads job lists in two independent ways. With the Callback constructor, load fetches the
 * signed-in user's tasks through an inner AsyncTask on the shared request executor, can hand over
 * a cached list first, and tracks a loading flag. With the companyId constructor, the instance
 * itself is executed as an AsyncTask. It fetches that company's jobs in the background, and
 * onJobsLoaded reports them to the JobListListener with unfinished items first. Each constructor
 * sets only its own listener.
 */
package com.jalvenix.base;

import android.os.AsyncTask;

import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

import java.util.ArrayList;

public class JobListLoader extends AsyncTask<Void, Void, Void> {
	JobListListener listener;
	JobListContent jobList;
	private String companyId = "";
	public interface JobListListener {
		public void onStart();

		public void onLoaded(boolean isComplete, ArrayList<JobItemContent> story);
	}

	/** What the screens that reload the user's open tasks hear: the list, and whether it came from the server. */
	public interface Callback {
		public void onStart();

		public void onResult(JobListContent jobList, boolean fromNet);
	}

	private Callback callback;
	private boolean loading = false;

	public JobListLoader(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Loads the signed-in user's open tasks; with cachedFirst, the list the last load got is
	 * handed over first. Each call runs a new request.
	 */
	public void load(final boolean cachedFirst) {
		final UserProfile user = UserSession.getCurrentUser();
		// Without a signed-in user, load returns before onStart and leaves loading unchanged.
		if (user == null) {
			return;
		}
		loading = true;
		if (callback != null) {
			callback.onStart();
		}
		if (cachedFirst) {
			// This call runs on the calling thread before the network task starts, so its onResult
			// with fromNet false arrives first.
			JobListContent cached = ApiClient.getJobList(user.getId(), user.getToken(), 1000, 1, false, true);
			if (cached != null && callback != null) {
				callback.onResult(cached, false);
			}
		}
		new AsyncTask<Void, Void, JobListContent>() {
			@Override
			protected JobListContent doInBackground(Void... params) {
				return ApiClient.getJobList(user.getId(), user.getToken(), 1000, 1, false, false);
			}

			@Override
			protected void onPostExecute(JobListContent result) {
				// loading is cleared only here, so it stays true until the network result is
				// delivered, including a null result.
				loading = false;
				if (callback != null) {
					callback.onResult(result, true);
				}
			}
		}.executeOnExecutor(com.jalvenix.request.BaseRequestTask.EXECUTOR);
	}

	public boolean isLoading() {
		return loading;
	}

	public JobListLoader(String companyId, JobListListener listener) {
		this.companyId = companyId;
		this.listener = listener;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		jobList = null;
		jobList = ApiClient.getJobList(companyId);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		onJobsLoaded(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(listener!=null)
		{
			listener.onStart();
		}
	}

	protected void onJobsLoaded(Void result) {
		super.onPostExecute(result);
		if (UiUtils.checkResult(jobList, null, false)) {
			
			if(jobList.getData() != null && ! jobList.getData().isEmpty()){
				jobList.sortItemByCreateTime();
			}
			
			// The list returned here, sorted by creation time, is the one split below.
			ArrayList<JobItemContent> jobList=this.jobList.sortItemByCreateTime();

			
			
			ArrayList<JobItemContent> unCompletedProject = new ArrayList<JobItemContent>();
			ArrayList<JobItemContent> completedProject = new ArrayList<JobItemContent>();
			
			if(jobList != null){
				for(JobItemContent item : jobList){
					// Items whose status equals the complete key go to the completed bucket, and
					// null items land in the unfinished one. Appending completed after unfinished
					// keeps each group's order, e.g. [done A, open B, done C] becomes [open B,
					// done A, done C].
					if(item!=null &&item.getStatu().equals(AppConstants.PRIORITY_COMPLETE_KEY))
						completedProject.add(item);
					else {
						unCompletedProject.add(item);
					}
				}
				unCompletedProject.addAll(completedProject);
			}
			
			// An empty list after the split is reported as not complete with a null list.
			if(unCompletedProject != null && !unCompletedProject.isEmpty())
				listener.onLoaded(true, unCompletedProject);
			else {
				listener.onLoaded(false, null);
			}
		} 
		else{
				listener.onLoaded(false, null);
		}
	}
}
