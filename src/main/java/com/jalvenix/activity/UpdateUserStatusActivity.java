/*
 * Lets the user post a new status by choosing one of eight preset statuses in a header grid, one
 * of their pending tasks, or a free text typed in the search box. onCreate runs loadTasks before
 * initViews, so the task lists are filled before the two TaskAdapter instances first read them.
 * Typing hides the task list and shows the search list, which filter refills with matching
 * statuses and tasks. Every submission goes through SubmitTask, which posts the action on a
 * background thread and on success returns RESULT_OK and closes the screen. Task rows go through
 * startTask first, which may open the pomodoro screen, ask for confirmation or show a tip dialog
 * instead of submitting.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.AppConstants.StatusItem;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.PomodoroManager;
import com.jalvenix.base.PomodoroState;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UpdateStausResultContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 更新用户状态Activity
 */

public class UpdateUserStatusActivity extends GroupsBaseActivity {
	// 控件
	ListView taskList, searchList;
	LinearLayout titleLeftButton;
	TextView titleText;
	LinearLayout titleRightButton;
	TextView titleRightText;
	EditText searchEdit;
	TextView emptyHint;

	/**
	 * taskAdapter reads pendingTasks; searchAdapter reads matchedStatuses and then matchedTasks.
	 */
	TaskAdapter taskAdapter, searchAdapter;
	/**
	 * Inflated in initViews and added as the first row of taskList, so it scrolls with the tasks
	 * and is hidden during search.
	 */
	View headerView;

	// 数据
	ArrayList<JobItemContent> pendingTasks = new ArrayList<JobItemContent>(); // 我的任务
	/**
	 * Holds every visible task, not only pending ones, and is the pool that filter searches.
	 */
	ArrayList<JobItemContent> allTasks = new ArrayList<JobListContent.JobItemContent>();
	ArrayList<JobItemContent> matchedTasks = new ArrayList<JobItemContent>(); // 匹配任务
	/**
	 * Holds the task the user picked while a running pomodoro must first be confirmed as finished;
	 * onActivityResult starts it and then clears it.
	 */
	JobItemContent selectedTask = null; // 选中的任务
	ArrayList<StatusItem> matchedStatuses = new ArrayList<StatusItem>();
	HashMap<String, Integer> statusIndexMap = new HashMap<String, Integer>();

	/**
	 * statusNames, statusTextIds, statusRootIds, statusImageIds and statusRoots are parallel by
	 * index and must keep the same length, because the header loop runs over statusTextIds.length
	 * and indexes all of them.
	 */
	String[] statusNames = { "开会", "思考", "休息", "签到", "学习", "拜访客户", "路上", "抽烟" };
	int[] statusTextIds = new int[] { R.id.status_text_1, R.id.status_text_2,
			R.id.status_text_3, R.id.status_text_4, R.id.status_text_5,
			R.id.status_text_6, R.id.status_text_7, R.id.status_text_8 };
	LinearLayout[] statusRoots = new LinearLayout[statusTextIds.length];
	int[] statusRootIds = new int[] { R.id.status_root_1, R.id.status_root_2,
			R.id.status_root_3, R.id.status_root_4, R.id.status_root_5,
			R.id.status_root_6, R.id.status_root_7, R.id.status_root_8, };
	int[] statusImageIds = new int[] { R.id.status_img_1, R.id.status_img_2,
			R.id.status_img_3, R.id.status_img_4, R.id.status_img_5,
			R.id.status_img_6, R.id.status_img_7, R.id.status_img_8, };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_user_status);

		// The lists must be filled before initViews attaches the adapters; the result then
		// defaults to RESULT_CANCELED until a submission or child screen reports success.
		loadTasks();
		initViews();

		// 默认回调
		setResult(RESULT_CANCELED);
	}

	public void initViews() {
		taskList = (ListView) findViewById(R.id.task_list);
		searchList = (ListView) findViewById(R.id.search_list);
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				UpdateUserStatusActivity.this.finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("更新状态");
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label is read at click time, so titleRightText being assigned further down
				// in initViews is enough.
				String text = titleRightText.getText().toString();
				if (text.equals("下班")) {
					ActivityNavigator.startStatusAction(UpdateUserStatusActivity.this,
							"31-go_off_work");
				}
				if (text.equals("上班")) {
					ActivityNavigator.startStatusAction(UpdateUserStatusActivity.this,
							"28-go_to_work");
				} else if (text.equals("确定")) {
					// Once anything is typed the button reads "确定", and the trimmed search text is
					// sent as a free-form "25-other" status.
					new SubmitTask("25-other", searchEdit.getText()
							.toString().trim()).execute();
				}
			}

		});

		emptyHint = (TextView) findViewById(R.id.edit_empty_hint);
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);

		searchEdit = (EditText) findViewById(R.id.edit_text);

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the text brings back the task list and its header grid and hides the
				// search results.
				if (s.toString().equals("")) {
					taskList.setVisibility(View.VISIBLE);
					headerView.setVisibility(View.VISIBLE);
					searchList.setVisibility(View.GONE);
					resetSearch();
					emptyHint.setVisibility(View.VISIBLE);
				} else {
					// Any non-empty text switches to the search list and reruns filter on every
					// edit.
					taskList.setVisibility(View.GONE);
					headerView.setVisibility(View.GONE);
					searchList.setVisibility(View.VISIBLE);
					titleRightText.setText("确定");
					filter(s.toString());
					emptyHint.setVisibility(View.INVISIBLE);
				}
			}
		});

		// Assigned after the watcher is added; the watcher only touches headerView on later text
		// changes, by which point this has run.
		headerView = getLayoutInflater().inflate(
				R.layout.head_update_user_status_layout, null);

		// Each header cell gets its label and icon from the status found by name; the status is
		// captured per cell so each listener submits its own action.
		for (int i = 0; i < statusTextIds.length; i++) {
			final StatusItem status = AppConstants.findStatus(statusNames[i]);
			((TextView) headerView.findViewById(statusTextIds[i]))
					.setText(statusNames[i]);
			((ImageView) headerView.findViewById(statusImageIds[i]))
					.setImageResource(status.headerIconRes);
			statusRoots[i] = (LinearLayout) headerView
					.findViewById(statusRootIds[i]);
			statusRoots[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (status != null) {
						// Check-in opens its own screen through ActivityNavigator instead of being
						// posted directly.
						if (status.action.equals("34-checkin")) {
							ActivityNavigator.startStatusAction(UpdateUserStatusActivity.this,
									"34-checkin");
						} else {
							new SubmitTask(status.action, status.name).execute();
						}
					}
				}
			});
		}

		// The header is added before setAdapter, which older ListView versions require.
		taskList.addHeaderView(headerView);
		searchList.setVisibility(View.GONE);

		taskAdapter = new TaskAdapter(false);
		taskList.setAdapter(taskAdapter);

		searchAdapter = new TaskAdapter(true);
		searchList.setAdapter(searchAdapter);
	}

	/**
	 * Has no body; it is called when the search text is cleared and on refresh requests.
	 */
	public void resetSearch() {
		
	}

	/**
	 * Substring match on status names and on each task's display text, with statuses listed first;
	 * for example "路" matches the status "路上" and any task whose text contains it. An empty input
	 * leaves both lists empty.
	 */
	public void filter(String inputStr) {
		matchedTasks.clear();
		matchedStatuses.clear();

		if (!inputStr.equals("")) {
			for (int i = 0; i < statusNames.length; i++) {
				if (statusNames[i].contains(inputStr)) {
					matchedStatuses.add(AppConstants.findStatus(statusNames[i]));
				}
			}
			for (JobItemContent task : allTasks) {
				String desc = UiUtils.getJobContent(task);
				if (desc.contains(inputStr)) {
					matchedTasks.add(task);
				}
			}
		}
		// Called even when nothing matched, so stale rows from the previous query are removed.
		searchAdapter.notifyDataSetChanged();
	}

	/**
	 * Merges the cached job list with offline job details converted to job items, keeps the tasks
	 * isVisibleTask accepts, and picks the pending ones. It appends without clearing, so each call
	 * would add the tasks again; onCreate calls it once.
	 */
	public void loadTasks() {
		ArrayList<JobItemContent> orgTasks = new ArrayList<JobItemContent>();

		ArrayList<JobItemContent> myJobs = DataService.getInstance().getJobList();
		if (myJobs != null) {
			orgTasks.addAll(myJobs);
		}

		List<JobDetailContent> liveJobs = DataService.getInstance().getOfflineJobDetails();
		if (liveJobs != null) {
			for (JobDetailContent tmpObj : liveJobs) {
				orgTasks.add(UiUtils.toJobItem(tmpObj));
			}
		}

		for (JobItemContent task : orgTasks) {
			if (!isVisibleTask(task)) {
				continue;
			}

			// Every visible task is searchable, even those that do not qualify as pending below.
			allTasks.add(task);

			// A task counts as pending if it is expired, due today, or has a reminder time valid
			// today; checks run in that order and the first hit wins.
			if (task.isJobExired()) {
				pendingTasks.add(task);
				continue;
			}

			String taskDueDate = task.getEnd_date_normal();

			// A task with no end date is never pending unless already expired, and is skipped
			// before the day calculation.
			if (taskDueDate.equals("")) {
				continue;
			}

			// A difference of 0 days from today means it is due today.
			if (UiUtils.getDaysFromToday(taskDueDate) == 0) {
				pendingTasks.add(task);
				continue;
			}

			if (!task.getTodayVaildRemindTime().equals("")) {
				pendingTasks.add(task);
			}
		}

		// 排序
		Collections.sort(pendingTasks, new JobListContent.JobOrderComparator());
	}

	/**
	 * A task is shown only if the current account appears among its owners and that owner's status
	 * is not "5-complete"; with no owner entry it is hidden.
	 */
	public boolean isVisibleTask(JobItemContent task) {
		GroupUser owner = task.findOwner(account.getId());
		if (owner != null) {
			// 是否已完成
			String status = owner.getStatu();
			if (status.equals("5-complete")) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Three gates come before submission: the task already running in the pomodoro reopens it,
	 * another active pomodoro asks to finish it first, and a start tip may be shown once per
	 * choice.
	 */
	public void startTask(final JobItemContent task) {
		if (PomodoroManager.getInstance().getCurrentTaskId().equals(task.getId())) {
			// 如果任务是当前番茄钟的要执行的任务,直接进入番茄钟模式
			PomodoroManager.getInstance().openPomodoro(UpdateUserStatusActivity.this);
			return;
		}

		// The task is parked in selectedTask; onActivityResult restarts it when a result with
		// request code 35 and RESULT_OK arrives.
		if (PomodoroState.isActive()) {
			selectedTask = task;
			ActivityNavigator.confirmFinishCurrentTask(UpdateUserStatusActivity.this);
			return;
		}

		if (PomodoroState.shouldShowStartTip()) {
			DialogUtils2
					.createTitledBuilder(this, "")
					.setPositiveButton("开始",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									new SubmitTask(task).execute();
								}
							})

					.setNegativeButton("不再提醒",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Both buttons submit the task; this one also turns the tip
									// off for later starts.
									PomodoroState.disableStartTip();
									new SubmitTask(task).execute();
								}
							}).setTitle("番茄钟")
					.setMessage("你将启动一份番茄钟,你不必在意是否能在25分钟内完成它,但请尽量确保全情投入。").create()
					.show();
			return;
		}

		new SubmitTask(task).execute();
	}

	@Override
	public void onRefreshRequested(boolean force) {
		resetSearch();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onObjectResult(Object result) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Resumes the task parked by startTask, running the gates in startTask again before
		// submitting.
		if (requestCode == 35
				&& resultCode == RESULT_OK) {
			startTask(selectedTask);
			selectedTask = null;
		} else if (requestCode == 42) {
			// A success from the request-42 screen is passed on as this activity's own result.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
			}
		}
	}

	/**
	 * One class serves both lists: searchMode chooses between pendingTasks and the concatenation
	 * of matchedStatuses and matchedTasks.
	 */
	public class TaskAdapter extends BaseAdapter {
		private boolean searchMode = false;
		/**
		 * taskType and searchType are view-type values and searchViewType is the type count, so
		 * both values must stay below it.
		 */
		int taskType = 0, searchType = 1, searchViewType = 2;

		TaskAdapter(boolean searchMode) {
			this.searchMode = searchMode;
		}

		@Override
		public int getCount() {
			if (searchMode) {
				return matchedStatuses.size() + matchedTasks.size();
			} else {
				return pendingTasks.size();
			}
		}

		@Override
		public Object getItem(int position) {
			if (searchMode) {
				// Positions index statuses first, then tasks offset by the status count; with 2
				// statuses and 3 tasks, position 3 returns matchedTasks.get(1) and position 5
				// returns null.
				if (position < matchedStatuses.size()) {
					return matchedStatuses.get(position);
				} else if (position < (matchedStatuses.size() + matchedTasks
						.size())) {
					return matchedTasks.get(position - matchedStatuses.size());
				} else {
					return null;
				}
			} else {
				return pendingTasks.get(position);
			}
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			// The type is fixed per adapter, so a recycled row always comes from the same layout
			// and its holder tag matches.
			int viewType = getItemViewType(position);
			if (viewType == taskType) {
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = getLayoutInflater().inflate(
							R.layout.listarray_update_user_status_task, null);
					holder.contentView = (TextView) convertView
							.findViewById(R.id.task_content);
					holder.rootView = (RelativeLayout) convertView
							.findViewById(R.id.task_root);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
			} else {
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = getLayoutInflater().inflate(
							R.layout.listarray_update_user_status_search, null);
					holder.contentView = (TextView) convertView
							.findViewById(R.id.task_content);
					holder.stateIcon = (ImageView) convertView
							.findViewById(R.id.state_icon);
					holder.rootView = (RelativeLayout) convertView
							.findViewById(R.id.task_root);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
			}

			final Object obj = getItem(position);
			if (obj instanceof JobItemContent) {
				final JobItemContent task = (JobItemContent) obj;
				if (viewType == searchType) {
					// Only the search layout has a state icon; in the task layout stateIcon stays
					// null, so it is touched only for searchType.
					holder.stateIcon.setVisibility(View.VISIBLE);
					holder.stateIcon.setImageResource(R.drawable.task_02);
				}
				holder.contentView.setText(UiUtils.getJobContent(task));
				// The listener is reset on every bind because recycled rows would otherwise keep
				// the previous item's listener.
				holder.rootView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startTask(task);
					}
				});
			} else if (obj instanceof StatusItem) {
				final StatusItem status = (StatusItem) obj;

				if (viewType == searchType) {
					holder.stateIcon.setVisibility(View.VISIBLE);
					holder.stateIcon.setImageResource(status.listIconRes);
				}
				holder.contentView.setText(status.name);
				holder.rootView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (status.action.equals("34-checkin")) {
							ActivityNavigator.startStatusAction(UpdateUserStatusActivity.this,
									"34-checkin");
						} else {
							new SubmitTask(status.action, status.name).execute();
						}
					}
				});
			}
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			if (searchMode) {
				return searchType;
			} else {
				return taskType;
			}
		}

		@Override
		public int getViewTypeCount() {
			// Returns 2, covering both type values 0 and 1.
			return searchViewType;
		}
	}

	public class ViewHolder {
		ImageView stateIcon;
		TextView contentView;
		RelativeLayout rootView;
	}

	/**
	 * Shows a non-cancelable progress dialog, posts the status on a background thread, then
	 * handles the reply on the UI thread; it reads the activity's account, so it must run while
	 * the activity is alive.
	 */
	public class SubmitTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;
		UpdateStausResultContent result;
		String actionType = "", actionContent = "";
		JobItemContent task = null;

		String taskId = "";

		/**
		 * Task submission: action "01-do_task", with the task's id and display text; a non-empty
		 * taskId later selects the timer branch.
		 */
		SubmitTask(JobListContent.JobItemContent task) {
			actionType = "01-do_task";
			this.task = task;
			taskId = task.getId();
			actionContent = UiUtils.getJobContent(task);
		}

		/**
		 * Status submission: taskId stays empty and task stays null, so the success path never
		 * reads task.
		 */
		SubmitTask(String actionType, String actionContent) {
			this.actionType = actionType;
			this.actionContent = actionContent;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The three empty strings are unused fields of the status call; taskId is empty for
			// plain statuses.
			result = ApiClient.updateStatus(account.getId(), account.getToken(), actionType,
					actionContent, "", "", "", taskId);
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createProgressDialog(UpdateUserStatusActivity.this,
					"提交中...");
			// Not cancelable, so the user cannot leave the screen while the request is in flight.
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result2) {
			super.onPostExecute(result2);
			progressDialog.cancel();

			if (UiUtils.checkResult(result, UpdateUserStatusActivity.this, false)) {
				// After a task starts, the task timer opens with the current time as its start.
				if (!taskId.equals("")) {
					ActivityNavigator.openTaskTimer(UpdateUserStatusActivity.this,
							task.getFrom_group_id(), "", task.getId(),
							UiUtils.getJobContent(task), System.currentTimeMillis());
				} else {
					// After a plain status succeeds, any status stored by the pomodoro manager is
					// applied and then cleared so it is applied only once.
					if (PomodoroManager.getInstance().hasPendingStatus()) {
						UiUtils.applyStatus(PomodoroManager.getInstance().getPendingStatus());
						PomodoroManager.getInstance().clearPendingStatus();
					}
				}

				// For the smoking status the reply carries a running count, shown in a toast.
				if (actionType.equals("22-smoking")) {
					UiUtils.showToast("你今天抽的第" + result.getData().getIndex()
							+ "只烟,请注意健康", 10);
				}
				setResult(RESULT_OK);
				// RESULT_OK is set before the delayed finish, so the caller receives it.
				IKanApplication.finishActivityDelayed(UpdateUserStatusActivity.this);
			}
		}
	}
}
