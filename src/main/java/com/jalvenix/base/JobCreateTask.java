package com.jalvenix.base;

import android.os.AsyncTask;

import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.RefreshFileIdResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

import java.io.File;

/**
 * Creates a task on the server: first uploads the files that are still on the device (their
 * file_url is a local path), then sends the task. ownerType is the field that places the task
 * (from_group_id, customer_id, or p2p_another_uid).
 */
public class JobCreateTask extends AsyncTask<Void, Void, JobDetailResultContent> {

	public interface JobCreateCallback {
		void onStart();

		void onFinish();

		void onSuccess(JobItemContent result);

		void onFailure();
	}

	private final JobDetailContent job;
	private final String ownerType;
	private final JobCreateCallback callback;
	private final boolean silent;

	/** silent: failures are not shown to the user. */
	public JobCreateTask(JobDetailContent job, String ownerType, JobCreateCallback callback, boolean silent) {
		this.job = job;
		this.ownerType = ownerType;
		this.callback = callback;
		this.silent = silent;
	}

	@Override
	protected void onPreExecute() {
		if (callback != null) {
			callback.onStart();
		}
	}

	@Override
	protected JobDetailResultContent doInBackground(Void... params) {
		UserProfile user = UserSession.getCurrentUser();
		if (user == null) {
			return null;
		}
		if (job.getFiles() != null) {
			for (GroupFileContent file : job.getFiles()) {
				File local = new File(file.getFile_url());
				if (local.isFile()) {
					RefreshFileIdResultContent uploaded = ApiClient.uploadJobFile(user.getId(), user.getToken(), local);
					if (uploaded == null || !uploaded.isSuccess()) {
						return null;
					}
					file.setFile_url(uploaded.getData());
				}
			}
		}
		return ApiClient.createJob(user.getId(), user.getToken(), job, ownerType);
	}

	@Override
	protected void onPostExecute(JobDetailResultContent result) {
		if (callback != null) {
			callback.onFinish();
		}
		if (UiUtils.checkResult(result, null, !silent) && result.getData() != null) {
			if (callback != null) {
				callback.onSuccess(result.getData());
			}
		} else if (callback != null) {
			callback.onFailure();
		}
	}
}
