/*
 * Shows one of several task lists, chosen by the integer list type in the launching intent. The
 * title bar has back and refresh buttons, and most types also get bottom buttons to create a task
 * by form or by voice. Type 4 pages its rows from the server, 20 to a page, through LoadTasksTask
 * into taskItems and a DoneJobAdapter with a load-more footer. Every other type shows a
 * JobListAdapter refreshed through JobListLoader, or CurrentUserLoader for type 5, and both
 * loaders store results in DataService before refreshList redraws. refreshList and updateTitle are
 * the common path after any load, activity result or event, and the rotating title-bar image marks
 * a load in progress.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dateparser.DateParser;
import com.fortysevendeg.swipelistview.BottomAlignPullToRefreshUISwipeTableView;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.CurrentUserLoader;
import com.jalvenix.base.DoneJobAdapter;
import com.jalvenix.base.JobListAdapter;
import com.jalvenix.base.JobListLoader;
import com.jalvenix.base.JobSectionConfig;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.custom.VoiceInputDialog;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

public class TaskListActivity extends GroupsBaseActivity {
	
	/**
	 * 刷新列表
	 */
	public static final String ACTION_NOTIFY_TASK_LIST = "action.notify.task_list";

	private LinearLayout leftBtn = null;
	private RelativeLayout rightBtn = null;
	private ImageView failImage = null;
	private ImageView rotateImage = null;

	private TextView titleText = null;
	
	/**
	 * offlineAdapter, loadMoreHelper and taskItems are created only for list type 4 in initViews;
	 * the other types use taskAdapter and leave these null.
	 */
	private DoneJobAdapter offlineAdapter = null;
	private LoadMoreController2 loadMoreHelper = null;
    
	private BottomAlignPullToRefreshUISwipeTableView taskListView = null;
	private RelativeLayout bottomRoot = null;
	private LinearLayout bottomCreate = null;
	private LinearLayout bottomVoice = null;
	
	/**
	 * Non-null while a page request is running; loadJobs starts no new request until onPostExecute
	 * resets it.
	 */
	private LoadTasksTask loadTask = null;
	private ArrayList<JobListContent.JobItemContent> taskItems = null;
	
	private JobListAdapter taskAdapter = null;
	
	/**
	 * Read from the intent in onCreate and 0 when absent; it picks the title, adapter, loader and
	 * bottom bar throughout this class.
	 */
	private int listType = 0;
	
	/**
	 * 拉取远程完成任务列表
	 */
	public class LoadTasksTask extends AsyncTask<Void, Void, Void>
	{
		private JobListContent jobList = null;
		private int pageIndex = 1;
		
		LoadTasksTask(int pageIndex){
			this.pageIndex = pageIndex;
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Runs off the main thread and only stores the response; all view and list changes
			// wait for onPostExecute. The page size of 20 matches the arithmetic in loadJobs and
			// onPostExecute.
			jobList = ApiClient.fetchJobs(userInfo.getId(), 
					userInfo.getToken(), 20, pageIndex,
					true, false);

			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			// Page 1 is a full refresh and spins the title-bar image; later pages show loading in
			// the list footer instead.
			if(this.pageIndex == 1)
			{
				startRotateAnimation(rotateImage);
				failImage.setVisibility(View.INVISIBLE);
			}
			else if(this.pageIndex > 1)
			{
				loadMoreHelper.showLoading();
			}
			
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(final Void result) 
		{
			// Cleared first so that loadJobs can start another request whatever the outcome.
			loadTask = null;
			
			rotateImage.clearAnimation();
			
			if(UiUtils.checkResponse(jobList, TaskListActivity.this, false) && 
					jobList.getData() != null)
			{
				if(pageIndex == 1)
				{
					// The success toast appears only when rows were already shown, so filling an
					// empty list is silent. Clearing here makes page 1 replace the list rather
					// than append to it.
					if(!taskItems.isEmpty())
					{
						UiUtils.showToast("刷新成功", 10);
					}
					taskItems.clear();
				}
				
				// A short page means the server has no more rows: a page of 20 rows keeps the
				// load-more footer, while a page of 13 rows ends it.
				if(jobList.getData().size() < 20)
				{
					loadMoreHelper.showEnd();
				}
				else
				{
					loadMoreHelper.showMore();
				}
				
				// A reopened row leaves the done list, so the rows after it move up a page: with
				// 39 rows held, page 2 starts with 19 rows that are already in the list.
				int held = Math.min(taskItems.size() % 20, jobList.getData().size());
				taskItems.addAll(jobList.getData().subList(held, jobList.getData().size()));
				offlineAdapter.setItems(taskItems);

			}
			else
			{
				// A failed first page marks the title bar and keeps the old rows. A failed later
				// page restores the footer so the user can tap to request the same page again.
				if(pageIndex == 1)
				{
					failImage.setVisibility(View.VISIBLE);
					UiUtils.showToast("刷新失败，请检查网络或重试", 10);
				}
				else if(pageIndex > 1)
				{
					loadMoreHelper.showMore();
				}
			}
			
			super.onPostExecute(result);
		}
	}
 
	private JobListLoader jobListLoader = null;
	private CurrentUserLoader currentUserLoader = null;

	@Override
	public void onNetworkChanged(boolean connected) {
		// Only the type 5 list reloads on a connectivity change, without toasts or the spinner;
		// the connected flag is not checked.
		if (listType == 5) {
			loadDoneTasks(false);
		}
	}

	private void initViews(){
		leftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		rightBtn = (RelativeLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Manual refresh: each path passes true so the spinner and result toasts show.
				if(listType == 4)
				{
					loadJobs(true);
				}
				else if(listType == 5)
				{
					loadDoneTasks(true);
				}
				else
				{
					loadTasks(true);
				}
			}
		});
		
		failImage = (ImageView)findViewById(R.id.groups_titlebar_right_fail_image);
		failImage.setVisibility(View.INVISIBLE);
		rotateImage = (ImageView)findViewById(R.id.groups_titlebar_right_rotate_image);
		
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		
		TextView sub = ((TextView) findViewById(R.id.groups_titlebar_left_sub_text));
		sub.setVisibility(View.GONE);
		
        taskListView = (BottomAlignPullToRefreshUISwipeTableView)findViewById(R.id.task_list);
        bottomRoot = (RelativeLayout)findViewById(R.id.bottom_root);
        bottomCreate = (LinearLayout)findViewById(R.id.bottom_create);
        bottomCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Creation opens only for a logged-in user; type 1 prefills today's start and end
				// so the new task falls in today's list.
				if (UiUtils.checkLogin(TaskListActivity.this, null))
				{
					if(listType == 1)
					{
						ActivityNavigator.openCreateJob(TaskListActivity.this, UiUtils.getTodayStartTime(),
								UiUtils.getTodayEndTime(), true);
					}
					else
					{
						ActivityNavigator.openCreateJob(TaskListActivity.this, "", "", true);
					}
				} 
			}
		});
 
		bottomVoice = (LinearLayout)findViewById(R.id.bottom_voice);
		bottomVoice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (UiUtils.checkLogin(TaskListActivity.this, null))
				{
					showVoiceDialog();
				}
				
			}
		});
		
		// Type 4 gets the white background, the load-more footer and the paged adapter. Removing a
		// row through the adapter also drops it from taskItems, so the page arithmetic in loadJobs
		// counts only the rows shown.
		if(listType == 4)
		{
			RelativeLayout taskRoot = (RelativeLayout)findViewById(R.id.task_root);
			taskRoot.setBackgroundColor(0xffffffff);
			
			loadMoreHelper = new LoadMoreController2(this, taskListView, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadJobs(false);
				}
			});
			
			taskItems = new ArrayList<JobListContent.JobItemContent>();
			
			offlineAdapter = new DoneJobAdapter(this, new DoneJobAdapter.Listener() {
				
				@Override
				public void onItemRemoved(JobListContent.JobItemContent content) {
					taskItems.remove(content);
					offlineAdapter.setItems(taskItems);
				}
			});
			
			taskListView.setAdapter(offlineAdapter);
			taskListView.a(JobSectionConfig.JobSection.class);
		}
		else
		{
			// The other types share a JobListAdapter, which calls back on data changes so the
			// count in the title stays current.
			taskAdapter = new JobListAdapter(this, listType, taskListView);
			taskAdapter.setListener(new JobListAdapter.Listener() {
				@Override
				public void onDataChanged(int count) {
					updateTitle();
				}
			});
			
			taskListView.setAdapter(taskAdapter);
			
			if (listType != 1) {
				taskListView.a(JobSectionConfig.JobSection.class);
			}
		}
		
        if (listType == 1
			|| listType == 2) {
            taskListView.a(taskAdapter);
        } else {
	        taskListView.k(0);
        }
        
        // Types 4 and 5 hide the bottom create bar. The others keep it and register a pull action
        // that opens the same create screen as the create button.
        if(listType == 4
                || listType == 5)
        {
        	taskListView.a();
        	bottomRoot.setVisibility(View.GONE);
        }
        else
        {
            bottomRoot.setVisibility(View.VISIBLE);
			taskListView.a(bottomRoot);
			taskListView.a(new BottomAlignPullToRefreshUISwipeTableView.a() {
				@Override
				public void a() {
					taskListView.c();
					
					if (UiUtils.checkLogin(TaskListActivity.this, null))
					{
						if(listType == 1)
						{
							ActivityNavigator.openCreateJob(TaskListActivity.this, UiUtils.getTodayStartTime(),
									UiUtils.getTodayEndTime(), true);
						}
						else
						{
							ActivityNavigator.openCreateJob(TaskListActivity.this, "", "", true);
						}
					} 
				}
			});
        }
	}
	
	private void loadJobs(boolean showLoadingAndFail)
	{
		if(loadTask == null)
		{
			// A refresh asks for page 1. Loading more derives the next page from the rows held: 39
			// rows give 39/20 + 1 = 2, and 40 rows give page 3.
			int page = showLoadingAndFail ? 1 : (taskItems.size()/20 + 1);
			loadTask = new LoadTasksTask(page);
			loadTask.execute();
		}
	}
	
	private void loadDoneTasks(final boolean showFeedback) {
		// The loader and its callback are built on the first call only, so the callback keeps that
		// first call's showFeedback value. Later calls start another load only when none is
		// running.
		if (currentUserLoader == null) {
			currentUserLoader = new CurrentUserLoader(new CurrentUserLoader.Callback() {
				@Override
				public void onStart() {
					if (showFeedback) {
						startRotateAnimation(rotateImage);
						failImage.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onResult(JobListContent jobList) {
					rotateImage.clearAnimation();
					
					if (UiUtils.checkResponse(jobList, TaskListActivity.this, false) && jobList.getData() != null) {
						if (showFeedback) {
							UiUtils.showToast("刷新成功", 10);
						}

						DataService.getInstance().setFollowedJobs(jobList.getData());
						refreshList();
					}
					else
					{
						if (showFeedback) {
							failImage.setVisibility(View.VISIBLE);
							UiUtils.showToast("刷新失败，请检查网络或重试", 10);
						}
					}
				}
			});
			currentUserLoader.load();
		} else if(!currentUserLoader.isLoading()) {
			currentUserLoader.load();
		}
	}
	
    public void loadTasks(final boolean showFeedback)
    {
        // Same pattern as loadDoneTasks: the loader is created once with the first call's
        // showFeedback, and a call made while a load is running is dropped.
        if (jobListLoader == null) {
			jobListLoader = new JobListLoader(new JobListLoader.Callback() {
				@Override
				public void onStart() {
					if (showFeedback) {
						startRotateAnimation(rotateImage);
						failImage.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onResult(JobListContent jobList, boolean fromNet) {
					rotateImage.clearAnimation();

					if (UiUtils.checkResponse(jobList, TaskListActivity.this, false) && jobList.getData() != null) {
						if (showFeedback) {
							UiUtils.showToast("刷新成功", 10);
						}

						DataService.getInstance().setJobs(jobList.getData());
						refreshList();
					} else {
						if (showFeedback) {
							failImage.setVisibility(View.VISIBLE);
							UiUtils.showToast("刷新失败，请检查网络或重试", 10);
						}
					}
				}
			});
			jobListLoader.load(false);
		} else if(!jobListLoader.isLoading()) {
			jobListLoader.load(false);
		}
    }
    
    /**
     * The count comes from the adapter's jobs, except for type 4, which has no taskAdapter and
     * uses DataService's done count. A type outside 1 to 5 leaves the title empty. Example: three
     * jobs in type 2 give 以后(3).
     */
    private void updateTitle() {
    	String title = "";
    	if(listType == 1){
    		title = "今日待办"+"("+taskAdapter.getJobs().size()+")";
    		
        }
        else if(listType == 2){
        	title = "以后"+"("+taskAdapter.getJobs().size()+")";
        }
        else if(listType == 3){
        	title = "分给别人"+"("+taskAdapter.getJobs().size()+")";
        }
        else if(listType == 4)
        {
            title = "已完成(" + DataService.getInstance().getDoneCount() + ")";
        } 
		else if(listType == 5)
		{
			title = "关注" + "(" + taskAdapter.getJobs().size() + ")";
		}

		titleText.setText(title);

    }
    
    /**
     * 刷新列表
     */
    public void refreshList()
    {
		// Type 4 has no JobListAdapter, so refreshing means reloading page 1 from the server; the
		// other types only redraw from data already held.
		if(listType == 4)
		{
			loadJobs(true);
		}
		else{
			taskAdapter.notifyDataSetChanged();
		}
    	
    	updateTitle();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_list);
		
		listType = this.getIntent().getIntExtra(
				"INTENT_JOB_LIST_TYPE_KEY", 0);

		// initViews must run first, because refreshList uses the adapters and title view it
		// creates.
		initViews();
        refreshList();
	}
	
	/**
	 * 开始旋转动画
	 */
	public void startRotateAnimation(View image)
	{
		// Turns counterclockwise about the image centre, one turn per second, repeating until a
		// result handler calls clearAnimation.
		RotateAnimation anim = new RotateAnimation(0, -360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(1000);
		anim.setRepeatCount(-1);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatMode(Animation.RESTART);
		image.startAnimation(anim);
	}

    public void showVoiceDialog() {
        VoiceInputDialog dialog = new VoiceInputDialog(this, false, new VoiceInputDialog.ContentSubmitListener() {
            @Override
            public void onSubmit(String text, ArrayList<String> id, ArrayList<String> voiceLength) {
                // Empty speech text is ignored. The recorded ids and lengths are copied into new
                // lists before being attached to the draft task.
                if (text.equals("") == false) {
                    ArrayList<String> ids = new ArrayList<String>();
                    ids.addAll(id);
                    ArrayList<String> lengths = new ArrayList<String>();
                    lengths.addAll(voiceLength);
                    String parseTime = DateParser.parseTime(TaskListActivity.this, text);
                    JobDetailResultContent.JobDetailContent content = new JobDetailResultContent.JobDetailContent();
                    content.setContent(text);
                    content.setResource(ids);
                    content.setResource_length(lengths);

                    // A time found in the text becomes the start, and the end is one hour later,
                    // with Spillover carrying past midnight, so 23:30 gives 00:30 the next day.
                    // With no time found, type 1 falls back to today's range and the other types
                    // leave both dates unset.
                    if (!parseTime.equals("")) {
                        content.setStart_date(parseTime);
                        content.setEnd_date(new DateTime(parseTime).plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover).format("YYYY-MM-DD hh:mm:ss"));
                    } else if (listType == 1) {
                        content.setEnd_date(UiUtils.getTodayEndTime());
                        content.setStart_date(UiUtils.getTodayStartTime());
                    }

					ActivityNavigator.openCreateJobWithDetail(TaskListActivity.this, content, true);
                }

            }
        });
        dialog.show();
    }

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDataUpdate(Object data) {
	}
	 
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Result codes 5, 3 and 6 only redraw. Code 51 also reloads quietly; for type 4,
    	// refreshList has already started loadJobs(true), so the following loadJobs(false) finds
    	// loadTask set and does nothing.
    	if(resultCode == 5
    			|| resultCode == 3
    			|| resultCode == 6)
    	{
    		this.refreshList();
    	}
		else if(resultCode == 51)
		{
			this.refreshList();
            if (listType == 4) {
                loadJobs(false);
            } else if(listType == 5) {
            	loadDoneTasks(false);
			} else {
                loadTasks(false);
            }
		}
		else if(resultCode == 2)
		{
			// Code 2 carries a changed schedule for one job, which is applied in place to the
			// adapter. Type 4 has no taskAdapter, so the change is skipped there.
			String endTime = data.getStringExtra("INTENT_JOB_END_TIME_KEY");
			String start_datetime = data.getStringExtra("INTENT_JOB_START_TIME_KEY");
			ArrayList<String> remindList = data.getStringArrayListExtra("INTENT_JOB_REMIND_KEY");
			String job_id = data.getStringExtra("INTENT_JOB_ID_KEY");
			if(taskAdapter != null)
			{
				taskAdapter.updateJobTime(job_id, start_datetime, endTime, remindList);
			}
		}
    	
    }

	@Override
	public void onEvent(int jsonId, Object data) {
		super.onEvent(jsonId, data);
		// Event 0 carries a map from an offline task id to its server id, letting the adapter
		// rename the row without a reload; event 6 redraws the list.
		if (jsonId == 0 && data instanceof HashMap) {
			HashMap idMap = (HashMap) data;
			String oldId = (String) idMap.get("offlineTaskId");
			String newId = (String) idMap.get("onlineTaskId");
			if (taskAdapter != null) {
				taskAdapter.replaceTaskId(oldId, newId);
			}
		} else if (jsonId == 6) {
			refreshList();
		}
	}
}
