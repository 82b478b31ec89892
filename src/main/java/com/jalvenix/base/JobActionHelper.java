package com.jalvenix.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.gardatra.groups.GroupsBaseActivity;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Task changes made without a network: tasks created offline (ids starting with "offline") and
 * completions are kept on the device and sent when the network is back. When an offline task gets
 * its server id, the screen in front hears event 0 with {offlineTaskId, onlineTaskId}. Also keeps
 * the full details of the tasks created here.
 */
public class JobActionHelper {

	/** A completion waiting to be sent: task id, description, group. */
	static class PendingStatus {
		final String jobId;
		final String remark;
		final String groupId;

		PendingStatus(String jobId, String remark, String groupId) {
			this.jobId = jobId;
			this.remark = remark;
			this.groupId = groupId;
		}
	}

	private static final Map<String, JobDetailContent> details = new HashMap<String, JobDetailContent>();
	private static final Map<String, PendingStatus> pendingStatus = new LinkedHashMap<String, PendingStatus>();
	/** Server ids of the tasks made offline, by their offline ids. */
	private static final Map<String, String> onlineIds = new HashMap<String, String>();
	private static BroadcastReceiver networkReceiver;
	private static boolean syncing = false;

	/** Keeps the full detail of a task that was just created. */
	public static synchronized void saveJobDetail(JobDetailContent job) {
		details.put(job.getId(), job);
	}

	public static synchronized JobDetailContent getJobDetail(String jobId) {
		return details.get(jobId);
	}

	/** Keeps a task made offline; it shows in the lists at once and is created when the network is back. */
	public static void saveOfflineJob(Context context, JobDetailContent job) {
		DataService.getInstance().addOfflineJob(job);
		DataService.getInstance().addJob(job);
		saveJobDetail(job);
		DataService.getInstance().notifyJobsChanged();
		waitForNetwork(context);
	}

	/** Keeps the user's completion of a task, to be sent when the network is back. */
	public static void saveOfflineStatus(Context context, String jobId, String remark, String groupId) {
		synchronized (JobActionHelper.class) {
			pendingStatus.put(jobId, new PendingStatus(jobId, remark, groupId));
		}
		DataService.getInstance().notifyJobCompleted(jobId);
		waitForNetwork(context);
	}

	/** Sends at once when there is a network, else when it comes back. */
	private static synchronized void waitForNetwork(Context context) {
		if (context != null && UiUtils.isNetworkAvailable(context)) {
			syncOffline();
			return;
		}
		if (networkReceiver != null || context == null) {
			return;
		}
		final Context app = context.getApplicationContext();
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				if (UiUtils.isNetworkAvailable(app)) {
					syncOffline();
				}
			}
		};
		app.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Sends what was kept offline: the tasks first, then the completions. */
	public static void syncOffline() {
		synchronized (JobActionHelper.class) {
			if (syncing) {
				return;
			}
			syncing = true;
		}
		new AsyncTask<Void, Void, Map<String, String>>() {
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Map<String, String> swapped = new LinkedHashMap<String, String>();
				UserProfile user = UserSession.getCurrentUser();
				if (user == null) {
					return swapped;
				}
				for (JobDetailContent job : DataService.getInstance().getOfflineJobDetails()) {
					JobDetailResultContent created = ApiClient.createJob(user.getId(), user.getToken(), job, ownerType(job));
					if (created == null || !created.isSuccess() || created.getData() == null) {
						continue;
					}
					DataService.getInstance().removeOfflineJob(job.getId());
					swapped.put(job.getId(), created.getData().getId());
				}
				ArrayList<PendingStatus> statuses;
				synchronized (JobActionHelper.class) {
					statuses = new ArrayList<PendingStatus>(pendingStatus.values());
				}
				for (PendingStatus status : statuses) {
					String jobId;
					synchronized (JobActionHelper.class) {
						onlineIds.putAll(swapped);
						jobId = onlineIds.containsKey(status.jobId) ? onlineIds.get(status.jobId) : status.jobId;
					}
					if (jobId.startsWith("offline")) {
						continue;
					}
					BaseContent result = ApiClient.updateJobStatus(user.getId(), user.getToken(), jobId, user.getId(), status.groupId,
							AppConstants.PRIORITY_COMPLETE_KEY, status.remark, "");
					if (result != null && result.isSuccess()) {
						synchronized (JobActionHelper.class) {
							pendingStatus.remove(status.jobId);
						}
					}
				}
				return swapped;
			}

			@Override
			protected void onPostExecute(Map<String, String> swapped) {
				synchronized (JobActionHelper.class) {
					syncing = false;
				}
				for (Map.Entry<String, String> entry : swapped.entrySet()) {
					com.jalvenix.content.JobListContent.JobItemContent job = DataService.getInstance().getJob(entry.getKey());
					if (job != null) {
						job.setId(entry.getValue());
					}
					HashMap<String, String> idMap = new HashMap<String, String>();
					idMap.put("offlineTaskId", entry.getKey());
					idMap.put("onlineTaskId", entry.getValue());
					if (GroupsBaseActivity.currentActivity != null) {
						GroupsBaseActivity.currentActivity.onEvent(0, idMap);
						GroupsBaseActivity.currentActivity.onEventReceived(0, idMap);
					}
				}
				if (!swapped.isEmpty()) {
					DataService.getInstance().notifyJobsChanged();
				}
			}
		}.executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	static String ownerType(JobDetailContent job) {
		if (!job.getFrom_group_id().equals("")) {
			return "from_group_id";
		}
		if (!job.getCustomer_id().equals("")) {
			return "customer_id";
		}
		return "p2p_another_uid";
	}
}
