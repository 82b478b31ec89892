/*
 * Pages through the tasks whose ids come in INTENT_JOB_LIST_KEY. Every task starts as a null slot
 * in jobs, and each one is loaded in the background; each finished load stores the task and calls
 * notifyDataSetChanged. Because DetailAdapter answers POSITION_NONE, that call rebuilds the pages
 * and bind draws them again with the loaded data. Every change to a task (completing, reopening,
 * postponing, commenting, editing) goes through changed. That sets result 5, tells DataService,
 * and reloads only that page's task.
 */
package com.jalvenix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.JobActionHelper;
import com.jalvenix.base.StringUtils;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobDetailResultContent.JobFeedContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.CompleteTaskToast;
import com.jalvenix.custom.TaskDelayDialog;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;

import java.util.ArrayList;

/**
 * The task detail pager over INTENT_JOB_LIST_KEY (task ids), opened at INTENT_JOB_INDEX_KEY. Each
 * page shows a task with its people, times and comments, and can complete it (with the undo
 * toast), take a completion back, postpone it (TaskDelayDialog), comment on it, and open the
 * editor of its title and description (read-only for those who are neither its creator nor an
 * owner). Answers 5 when a task changed.
 */
public class JobDetaiActivity extends GroupsBaseActivity {
	/**
	 * Task ids in page order; jobs is kept at the same size and order, so a position indexes both
	 * lists.
	 */
	private ArrayList<String> jobIds = new ArrayList<String>();
	/**
	 * One slot per page, null until that page's task has loaded.
	 */
	private final ArrayList<JobDetailContent> jobs = new ArrayList<JobDetailContent>();
	private String groupName = "";
	private ViewPager pager;
	private TextView titleText;
	private DetailAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_detail);
		ArrayList<String> ids = getIntent().getStringArrayListExtra("INTENT_JOB_LIST_KEY");
		if (ids != null) {
			jobIds = ids;
		}
		groupName = getIntent().getStringExtra("INTENT_GROUP_NAME_KEY");
		if (groupName == null) {
			groupName = "";
		}
		// Filling with nulls first lets load(i) call jobs.set(i, ...) in any order, since set on
		// an empty list would throw.
		for (int i = 0; i < jobIds.size(); i++) {
			jobs.add(null);
		}
		titleText = (TextView) findViewById(R.id.job_detail_title);
		findViewById(R.id.job_detail_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pager = (ViewPager) findViewById(R.id.job_detail_pager);
		adapter = new DetailAdapter();
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateTitle();
			}
		});
		int index = getIntent().getIntExtra("INTENT_JOB_INDEX_KEY", 0);
		// Clamps the requested page into range. With 5 ids and index 9 it opens page 4; with no
		// ids, min(9, -1) is -1 and max(0, -1) gives 0.
		pager.setCurrentItem(Math.max(0, Math.min(index, jobIds.size() - 1)), false);
		updateTitle();
		// Every page is requested at once, not just the visible one, so paging never waits on the
		// network; each load runs as a separate task on BaseRequestTask.EXECUTOR.
		for (int i = 0; i < jobIds.size(); i++) {
			load(i);
		}
	}

	private void updateTitle() {
		// With more than one task, group "Design", 5 ids and page 1 shown, the title reads
		// "Design(2/5)"; with no group name a default label is used instead.
		String prefix = groupName.equals("") ? "任务详情" : groupName;
		titleText.setText(jobIds.size() > 1 ? prefix + "(" + (pager.getCurrentItem() + 1) + "/" + jobIds.size() + ")" : prefix);
	}

	/** The task on the page shown. */
	public JobDetailContent getCurrentJob() {
		// Null both when there are no pages and while the shown page is still loading.
		return jobs.isEmpty() ? null : jobs.get(pager.getCurrentItem());
	}

	/** Loads page position's task (a task made offline comes from the device). */
	void load(final int position) {
		final String jobId = jobIds.get(position);
		// Ids starting with "offline" are read from the device synchronously, so no server request
		// is made for them.
		if (jobId.startsWith("offline")) {
			jobs.set(position, JobActionHelper.getJobDetail(jobId));
			adapter.notifyDataSetChanged();
			return;
		}
		new AsyncTask<Void, Void, JobDetailResultContent>() {
			@Override
			protected JobDetailResultContent doInBackground(Void... params) {
				UserProfile user = UserSession.getCurrentUser();
				return user == null ? null : ApiClient.getJobDetail(user.getId(), user.getToken(), jobId);
			}

			@Override
			protected void onPostExecute(JobDetailResultContent result) {
				// On a failed check or empty data the slot stays null and the page keeps its
				// loading text.
				if (UiUtils.checkResult(result, JobDetaiActivity.this, true) && result.getData() != null) {
					jobs.set(position, result.getData());
					DataService.getInstance().updateJob(result.getData());
					adapter.notifyDataSetChanged();
				}
			}
		}.executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	/**
	 * Result 5 tells the opening screen that a task changed; the reload then redraws the page with
	 * the server's new state.
	 */
	private void changed(int position) {
		setResult(5);
		DataService.getInstance().notifyJobsChanged();
		load(position);
	}

	/**
	 * Only the task's creator or one of its owners may change it. With no user signed in, uid is
	 * "", which matches only a task whose creator id is empty.
	 */
	private static boolean canChange(JobDetailContent job, String uid) {
		return uid.equals(job.getUser_id()) || job.findOwner(uid) != null;
	}

	private void bind(final View page, final int position) {
		final JobDetailContent job = jobs.get(position);
		// A page that is not loaded yet only gets its loading text and returns; its buttons keep
		// their layout defaults and get no listeners.
		if (job == null) {
			((TextView) page.findViewById(R.id.job_detail_content)).setText("加载中...");
			return;
		}
		UserProfile me = UserSession.getCurrentUser();
		final String uid = me == null ? "" : me.getId();
		((TextView) page.findViewById(R.id.job_detail_content)).setText(job.getContent());
		((TextView) page.findViewById(R.id.job_detail_desc)).setText(Html.fromHtml(job.getContent_rich()).toString().trim());
		((TextView) page.findViewById(R.id.job_detail_state)).setText(job.isJobComplete() ? "已完成" : job.isJobExired() ? "已过期" : "进行中");
		// Joins whichever of start and end exist, e.g. only an end gives just the deadline part;
		// with neither, the no-deadline text is shown.
		String time = "";
		if (!job.getStart_date().equals("")) {
			time = "开始 " + UiUtils.formatDateTime(job.getStart_date()) + "  ";
		}
		if (!job.getEnd_date_normal().equals("")) {
			time += "截止 " + UiUtils.formatDateTime(job.getEnd_date_normal());
		}
		((TextView) page.findViewById(R.id.job_detail_time)).setText(time.equals("") ? "无截止日期" : time);
		((TextView) page.findViewById(R.id.job_detail_owners)).setText("负责人: " + UiUtils.getNicknames(job.getOwners()));
		((TextView) page.findViewById(R.id.job_detail_followers)).setText("关注人: " + (job.getFollowers() == null ? 0 : job.getFollowers().size()));

		final boolean editable = canChange(job, uid);
		Button complete = (Button) page.findViewById(R.id.job_detail_complete);
		complete.setText(job.isJobComplete() ? "重新打开" : "完成");
		// Also disabled while CompleteTaskToast still holds a pending completion for this task, so
		// it cannot be completed twice during the undo window.
		complete.setEnabled(editable && !CompleteTaskToast.isPending(job.getId()));
		complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A user who is not an owner (the creator) acts through a new GroupUser that
				// carries only their uid.
				GroupUser owner = job.findOwner(uid);
				if (owner == null) {
					owner = new GroupUser();
					owner.setUser_id(uid);
				}
				StringUtils.StatusListener done = new StringUtils.StatusListener() {
					@Override
					public void onComplete(GroupUser user, boolean isSuccess) {
						changed(position);
					}
				};
				// Reopening is sent to the server at once. Completing goes through the undo toast,
				// which calls done only when it goes through, and the button stays disabled
				// meanwhile. Either way, done reloads the page.
				if (job.isJobComplete()) {
					new StringUtils(JobDetaiActivity.this, "2-normal", owner, "", job.getId(), job.getFrom_group_id(), done)
							.executeOnExecutor(BaseRequestTask.EXECUTOR);
				} else {
					v.setEnabled(false);
					CompleteTaskToast.show2(JobDetaiActivity.this, job.getId(), owner, done);
				}
			}
		});
		Button delay = (Button) page.findViewById(R.id.job_detail_delay);
		// Postponing is offered only for open tasks the user may change. The page reloads whether
		// the dialog reports success or not.
		delay.setEnabled(editable && !job.isJobComplete());
		delay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TaskDelayDialog(JobDetaiActivity.this, job, new TaskDelayDialog.ResultCallback() {
					@Override
					public void onResult(boolean isOk) {
						changed(position);
					}
				}).show();
			}
		});
		page.findViewById(R.id.job_detail_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The editor opens read-only when editable is false; when it saves, it answers 4,
				// which onActivityResult handles.
				ActivityNavigator.openJobEdit(JobDetaiActivity.this, job, editable);
			}
		});

		LinearLayout feeds = (LinearLayout) page.findViewById(R.id.job_detail_feeds);
		// Clears the list before adding, so binding the same view again does not repeat comments.
		feeds.removeAllViews();
		if (job.getFeeds() != null) {
			for (JobFeedContent feed : job.getFeeds()) {
				TextView line = new TextView(this);
				line.setText(feed.getNickname() + ": " + feed.getContent());
				feeds.addView(line);
			}
		}
		final EditText comment = (EditText) page.findViewById(R.id.job_detail_comment);
		page.findViewById(R.id.job_detail_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String text = comment.getText().toString().trim();
				// A comment that is empty after trimming is refused with a toast and never sent.
				if (text.equals("")) {
					UiUtils.showToast("评论内容不能为空", 10);
					return;
				}
				new AsyncTask<Void, Void, BaseContent>() {
					@Override
					protected BaseContent doInBackground(Void... params) {
						UserProfile user = UserSession.getCurrentUser();
						return user == null ? null : ApiClient.commentJob(user.getId(), user.getToken(), job.getId(), text);
					}

					@Override
					protected void onPostExecute(BaseContent result) {
						// The field is cleared only on success, so a failed comment stays in the
						// field and can be sent again.
						if (UiUtils.checkResult(result, JobDetaiActivity.this, true)) {
							comment.setText("");
							changed(position);
						}
					}
				}.executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The editor saved the task (4), or its times were set (2).
		if (resultCode == 4 || resultCode == 2) {
			// Reloads the page shown now, which is taken to be the one the editor or time screen
			// was opened from.
			changed(pager.getCurrentItem());
		}
	}

	/**
	 * Each page is inflated fresh and bound from jobs. getItemPosition answers POSITION_NONE so
	 * that notifyDataSetChanged destroys and rebuilds every page, which is how loaded tasks
	 * replace the loading text.
	 */
	class DetailAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return jobIds.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = getLayoutInflater().inflate(R.layout.job_detail_page, container, false);
			// Records which position the page was built for.
			page.setTag(position);
			bind(page, position);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
}
