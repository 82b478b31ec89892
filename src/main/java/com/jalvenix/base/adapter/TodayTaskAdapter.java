/*
 * Loads the signed-in user's tasks for today in a background AsyncTask, keeps them in jobs and
 * shows them in a SwipeListView. The rows sit under a header TextView that the constructor adds
 * before starting the first load. At most one load runs at a time: reload starts a LoadTask only
 * while none is pending, and onPostExecute clears it. Every notifyDataSetChanged also reports the
 * task count, so edits from replaceTaskId, updateJob and a finished load all reach the count
 * listener. Row clicks and front-view clicks both go through openJob.
 */
package com.jalvenix.base.adapter;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.jalvenix.activity.fragment.SmartCoverTodayFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The Today board's list: the user's tasks that fall on today, loaded from the server, each row
 * its text and time; a tap opens the task, a task with a done-template opens its job tree. The
 * list's header shows the current work's running time.
 */
public class TodayTaskAdapter extends BaseAdapter implements SwipeListViewListener {

	public interface OnCountChangedListener {
		void onCountChanged(int count);
	}

	private final GroupsBaseActivity activity;
	private final SwipeListView listView;
	private final SmartCoverTodayFragment.JobItemListener jobListener;
	/**
	 * Replaced as a whole by each successful load, while updateJob and replaceTaskId edit it in
	 * place.
	 */
	private final ArrayList<JobItemContent> jobs = new ArrayList<JobItemContent>();
	private final TextView headerView;
	private OnCountChangedListener countListener;
	/**
	 * Non-null while a load runs; reload drops calls made during a load rather than queueing them.
	 */
	private LoadTask loadTask;
	/**
	 * Turns true after the first load that passes checkResult and stays true; a failed load leaves
	 * it as it was.
	 */
	private boolean loaded = false;

	public TodayTaskAdapter(GroupsBaseActivity activity, SwipeListView listView, SmartCoverTodayFragment.JobItemListener jobListener) {
		this.activity = activity;
		this.listView = listView;
		this.jobListener = jobListener;
		headerView = new TextView(activity);
		listView.addHeaderView(headerView, null, false);
		reload();
	}

	public void setOnCountChangedListener(OnCountChangedListener listener) {
		this.countListener = listener;
	}

	public TextView getHeaderView() {
		return headerView;
	}

	/** Loads today's tasks again. */
	public void reload() {
		if (loadTask == null) {
			loadTask = new LoadTask();
			// Runs on BaseRequestTask's executor instead of AsyncTask's default one.
			loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
		}
	}

	/** A task made offline got its server id. */
	public void replaceTaskId(String offlineTaskId, String onlineTaskId) {
		for (JobItemContent job : jobs) {
			// Every job carrying the offline id is renamed, not only the first.
			if (job.getId().equals(offlineTaskId)) {
				job.setId(onlineTaskId);
			}
		}
		notifyDataSetChanged();
	}

	/** A task changed in the job tree: type "delete" takes it off the board, anything else updates it. */
	public void updateJob(JobItemContent job, String type) {
		for (int i = 0; i < jobs.size(); i++) {
			// Matching is by id, and only the first match is removed or replaced. An unknown id
			// changes nothing but still redraws and reports the count.
			if (jobs.get(i).getId().equals(job.getId())) {
				if ("delete".equals(type)) {
					jobs.remove(i);
				} else {
					jobs.set(i, job);
				}
				break;
			}
		}
		notifyDataSetChanged();
	}

	/** The daily check-in prompt may show once the board has loaded. */
	public boolean shouldShowCheckin() {
		return loaded;
	}

	@Override
	public void notifyDataSetChanged() {
		// The override lets every change pass the new count on: a delete that leaves 3 tasks
		// reports 3.
		super.notifyDataSetChanged();
		if (countListener != null) {
			countListener.onCountChanged(jobs.size());
		}
	}

	@Override
	public int getCount() {
		return jobs.size();
	}

	@Override
	public Object getItem(int position) {
		return jobs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.listarray_today_task, null);
		}
		final JobItemContent job = jobs.get(position);
		((TextView) convertView.findViewById(R.id.today_task_content)).setText(job.getContent());
		String end = job.getEnd_date_normal();
		((TextView) convertView.findViewById(R.id.today_task_time)).setText(end.length() >= 16 ? end.substring(11, 16) : end);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openJob(job);
			}
		});
		return convertView;
	}

	private void openJob(JobItemContent job) {
		// A non-empty done-template id, with a listener present, opens the job tree through the
		// fragment's listener. Anything else opens the task detail.
		if (job.getJobDoneTemplateId() != null && !job.getJobDoneTemplateId().equals("") && jobListener != null) {
			jobListener.onJobSelected(job);
		} else {
			ActivityNavigator.openTaskDetail(activity, job.getId());
		}
	}

	@Override
	public void onOpened(int position, boolean toRight) {
	}

	@Override
	public void onClosed(int position, boolean fromRight) {
	}

	@Override
	public void onClickFrontView(int position) {
		// The bounds check drops any position outside jobs.
		if (position >= 0 && position < jobs.size()) {
			openJob(jobs.get(position));
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, JobListContent> {
		@Override
		protected JobListContent doInBackground(Void... params) {
			UserProfile user = UserSession.getUserProfile();
			// With no signed-in user no request is sent, and null goes to onPostExecute.
			if (user == null) {
				return null;
			}
			// Today's date in the device time zone, formatted with Locale.US so the digits stay
			// ASCII whatever the user's locale.
			String today = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date());
			return ApiClient.getJobListByDate(user.getId(), user.getToken(), today);
		}

		@Override
		protected void onPostExecute(JobListContent result) {
			// Cleared first so a later reload can start whether this load succeeded or not.
			loadTask = null;
			if (UiUtils.checkResult(result, activity, false)) {
				loaded = true;
				jobs.clear();
				if (result.getData() != null) {
					jobs.addAll(result.getData());
				}
				notifyDataSetChanged();
			}
		}
	}
}
