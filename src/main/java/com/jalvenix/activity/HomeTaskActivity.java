/*
 * Shows one of five home views (tasks the user is responsible for, tasks they assigned, completed
 * tasks, projects and a calendar), and a popup under the title bar switches between them.
 * currentTab picks the view. refreshList reads that view's data through getCurrentData, swaps the
 * shared listAdapter to the matching adapter type and leaves only that view's container visible.
 * Active jobs come from JobListLoader and are cached in DataService; completed jobs are paged 20
 * at a time by the inner JobLoadTask; projects come from ProjectListLoader or the DataService
 * cache. The title-bar refresh icon spins while the current view's load runs (hideRefreshing) and
 * shows a failure marker when it fails (onRefreshResult).
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.PullToRefreshUISwipeTopAlignTableView;
import com.jalvenix.activity.fragment.CalendarTaskFragment;
import com.jalvenix.activity.fragment.MonthCalendarFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.DoneJobAdapter;
import com.jalvenix.base.DistributedTaskAdapter;
import com.jalvenix.base.JobListLoader;
import com.jalvenix.base.JobListAdapter;
import com.jalvenix.base.PomodoroState;
import com.jalvenix.base.ProjectListAdapter;
import com.jalvenix.base.ProjectListLoader;
import com.jalvenix.base.JobSectionConfig;
import com.jalvenix.base.UserGuideBase;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.custom.UITableView;
import com.jalvenix.custom.calendar.CalendarListener;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.AppExit;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class HomeTaskActivity extends GroupsBaseActivity {
	public static final String TAG = "HomeTaskActivity";
	private RelativeLayout rootLayout;
	
	private PullToRefreshUISwipeTopAlignTableView taskListView;
	private UITableView completeTaskList;
	private UITableView distributeTaskList;

	private LoadMoreController2 loadMoreFooter;
	private UITableView projectList;
	private LinearLayout calendarRoot;
	private LinearLayout titlebarLeftBtn;
	private LinearLayout titlebarRightBtn;
	private LinearLayout titlebarMiddleBtn;
	
	private RelativeLayout titlebarRightBtn2;
	private ImageView titlebarRightImage2;
	private ImageView titlebarRightImage3;
	
	private PopupWindow sortPopup = null;
	private PopupWindow secondaryPopup = null;
	/**
	 * Indexed by the TAB_ constants and filled only inside showSortPopup, so switchTab, which
	 * touches every slot, can run only after that popup has been built once.
	 */
	private RelativeLayout[] sortButtons = new RelativeLayout[5];
	private TextView titlebarMiddleText;
	/**
	 * These values double as indexes into tabTitles and sortButtons, so they must stay 0 to 4 in
	 * the same order as the titles.
	 */
	private final static int TAB_MY_TASK = 0;
	private final static int TAB_DISTRIBUTED = 1;
	private final static int TAB_COMPLETED = 2;
	private final static int TAB_PROJECT = 3;
	private final static int TAB_CALENDAR = 4;
	
	/**
	 * These are JobLoadTask modes, not views, and are compared only against JobLoadTask.tabType,
	 * even though their values equal TAB_MY_TASK and TAB_DISTRIBUTED.
	 */
	private final static int TAB_FIRST_ALT = 0;
	private final static int TAB_SECOND_ALT = 1;
	
	private int currentTab = TAB_MY_TASK;
	/**
	 * The current view's title is also put after a fixed prefix to build the empty-list hint in
	 * refreshList.
	 */
	private static final String[] tabTitles = new String[]{"你负责的任务","你分配的任务","已完成的任务", "你参与的项目", "你的日历"};
	
	/**
	 * jobList feeds the responsible, assigned and calendar views together; null means never
	 * loaded, and getCurrentData starts a load when it sees null.
	 */
	private ArrayList<JobListContent.JobItemContent> jobList = null;
	private ArrayList<JobListContent.JobItemContent> completeJobList = null;
	private ArrayList<ProjectListContent.ProjectItemContent> projectItems = null;
	private TextView emptyHint;
	/**
	 * jobLoadTask is non-null only while a completed-jobs page is in flight and serves as the busy
	 * flag; onPostExecute sets it back to null.
	 */
	private JobLoadTask jobLoadTask = null;
	/**
	 * Likewise non-null only while a project load runs; onLoaded clears it before handling the
	 * result.
	 */
	private ProjectListLoader projectLoadTask = null;
	private static TextView feedNumView;
	private JobListLoader jobsRefresher = null;
	/**
	 * Only one adapter exists at a time, and its runtime type tells which view it serves;
	 * refreshList replaces it whenever the type does not match the current view.
	 */
	private BaseAdapter listAdapter = null;
	private MonthCalendarFragment calendarFragment;
	private CalendarTaskFragment calendarTaskFragment;
	
	/**
	 * Read and written by checkClickInterval, and also set by the calendar's date-change callback
	 * so that a click arriving just after a scroll-driven date change is rejected.
	 */
	private long lastClickTime = 0;
	@Override
	public void onRefresh(boolean userInitiaed) {
		if(AppConstants.needRefreshJobs){
			AppConstants.needRefreshJobs = false;
			loadJobList(false);
			loadCompletedJobs(false);
		}else{
			setJobList(DataService.getInstance().getJobList());
		}
		loadCachedProjects();
	
        taskListView.a();
        taskListView.s();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_task);
		// initViews must run before any load, because the loader callbacks use emptyHint and the
		// title-bar images.
		initViews();
		
		loadJobList(false);
		
	}
	/**
	 * Returns an empty string unless the calendar view is current and its selected date is
	 * strictly after today. In that case it returns that date at 08:00, formatted as
	 * year-month-day hour:minute.
	 */
	private String getCalendarDateText(){
		String s = "";
		if(currentTab == TAB_CALENDAR && calendarTaskFragment != null && calendarTaskFragment.getSelectedDate() != null){
			DateTime today = DateTime.today(TimeZone.getDefault());
			if(calendarTaskFragment.getSelectedDate().gt(today)){
				SimpleDateFormat   sdf   =   new   SimpleDateFormat("yyyy-MM-dd HH:mm");
				
				GregorianCalendar tpCalendar = new GregorianCalendar();
				// clear() drops the current time of day, so only the hour set below is non-zero
				// and the formatted minutes read 00.
				tpCalendar.clear();
				tpCalendar.set(Calendar.YEAR, calendarTaskFragment.getSelectedDate().getYear());
				// date4j months run from 1 to 12, while Calendar.MONTH runs from 0 to 11, hence
				// the minus one.
				tpCalendar.set(Calendar.MONTH, calendarTaskFragment.getSelectedDate().getMonth()-1);
				tpCalendar.set(Calendar.DAY_OF_MONTH, calendarTaskFragment.getSelectedDate().getDay());
				tpCalendar.set(Calendar.HOUR_OF_DAY, 8);
				s = sdf.format(tpCalendar.getTime());
			}
		}
		return s;
	}
	/**
	 * The guide is shown only while the PomodoroState home-guide flag is true. Closing or
	 * finishing the guide turns the flag off, and finishing it also opens the view-switch popup.
	 */
	public void showUserGuide(){
        UserGuideBase mUserGuideBase = new UserGuideBase(null, null, getLayoutInflater().inflate(R.layout.home_guide, null) , this);
        mUserGuideBase.setGuideListener(new UserGuideBase.GuideListener() {
			
			@Override
			public void onGuideClosed(UserGuideBase userGuideFullScreen, UserGuideBase.USER_GUIDE_TYPE userGuideType) {
				PomodoroState.setShowHomeGuide(HomeTaskActivity.this, false);
			}
			
			@Override
			public boolean isGuideNeeded(UserGuideBase.USER_GUIDE_TYPE userGuideType) {
				if(PomodoroState.isShowHomeGuide(HomeTaskActivity.this)){
					return true;
				}
				return false;
			}

			@Override
			public void onGuideFinished() {
				PomodoroState.setShowHomeGuide(HomeTaskActivity.this, false);
				showSortPopup();
			}
		});
		mUserGuideBase.show();
	}
	public void loadJobList(final boolean p_show_loading){
		// The loader is built once and then reused. Later calls are ignored while a load runs, so
		// repeated refresh taps never overlap requests.
		if(jobsRefresher == null){
			jobsRefresher = new JobListLoader(new JobListLoader.Callback(){

				@Override
				public void onStart() {
					// The spinner is started only when a view fed by jobList is current. The
					// cached jobs are shown at once, so the list is not empty while the request
					// runs.
					if(currentTab == TAB_MY_TASK || currentTab == TAB_DISTRIBUTED || currentTab == TAB_CALENDAR){
						hideRefreshing();
					}
					emptyHint.setVisibility(View.INVISIBLE);
					setJobList(DataService.getInstance().getJobList());
				}

				@Override
				public void onResult(JobListContent jobResponse, boolean netSucc) {
					// A good response replaces the shown jobs and is written back to DataService,
					// which onRefresh reads when no refetch is flagged. A bad response leaves the
					// cached list on screen and only updates the icon.
					if(UiUtils.checkResult(jobResponse, HomeTaskActivity.this,false) && jobResponse.getData() != null){
						setJobList(jobResponse.getData());
						DataService.getInstance().setJobs(jobResponse.getData());
						if(currentTab == TAB_MY_TASK || currentTab == TAB_DISTRIBUTED || currentTab == TAB_CALENDAR){
							onRefreshResult(true, p_show_loading);
						}
					}else{
						if(currentTab == TAB_MY_TASK || currentTab == TAB_DISTRIBUTED || currentTab == TAB_CALENDAR){
							onRefreshResult(false, p_show_loading);
						}
					}
				}
			});
			jobsRefresher.load(p_show_loading);
		} else if (!jobsRefresher.isLoading()) {
			jobsRefresher.load(p_show_loading);
		}
	}
	public void loadCompletedJobs(boolean p_show_loading ){
		// Only page 1 is requested. Because this shares jobLoadTask with the load-more footer, a
		// load-more in flight also blocks this reload.
		if(jobLoadTask == null){
			jobLoadTask = new JobLoadTask(1, TAB_FIRST_ALT, p_show_loading);
			jobLoadTask.execute();
		}
	}
	public void loadProjects(final boolean p_show_loading){
		if(projectLoadTask == null){
			this.projectLoadTask = new ProjectListLoader(new ProjectListLoader.ProjectListListener(){

				@Override
				public void onStart() {
					hideRefreshing();
				}

				@Override
				public void onLoaded(boolean result, ArrayList<ProjectListContent.ProjectItemContent> p_project_items) {
					// Cleared first, on success and failure alike, so the next refresh can start a
					// new load.
					projectLoadTask = null;
					if(result){
						
						DataService.getInstance().saveProjectList(p_project_items);
						
						// The list is refilled in place rather than replaced. refreshList then
						// redraws whichever view is current, not only the project view.
						if(projectItems == null){
							projectItems = new ArrayList<ProjectListContent.ProjectItemContent>();
						}
						projectItems.clear();
						projectItems.addAll(p_project_items);
						refreshList();
					}
					
					if(currentTab == TAB_PROJECT){
						onRefreshResult(result, p_show_loading);
					}
					
				}
				
			}, false);
			projectLoadTask.execute();
		}
	}
	/**
	 * Starts the endless spin on the refresh icon and hides the failure marker; every load calls
	 * this when it starts.
	 */
	public void hideRefreshing(){
		startRotateAnimation(titlebarRightImage2);
		titlebarRightImage3.setVisibility(View.INVISIBLE);
	}
	/**
	 * Stops the spin. A failure leaves the marker visible until the next load starts or succeeds.
	 * Toasts appear only when the load was user-requested (p_show_loading).
	 */
	public void onRefreshResult(boolean succ, boolean p_show_loading){
		titlebarRightImage2.clearAnimation();
		if(succ){
			titlebarRightImage3.setVisibility(View.INVISIBLE);
			if(p_show_loading){
				UiUtils.showToast("刷新成功", 10);
			}
		}else{
			titlebarRightImage3.setVisibility(View.VISIBLE);
			if(p_show_loading){
				UiUtils.showToast("刷新失败，请检查网络或重试", 10);
			}
		}
	}
	public void startRotateAnimation(View child){
		
		// One full counter-clockwise turn per second around the icon's centre, at constant speed,
		// repeating until onRefreshResult clears it.
		RotateAnimation anim = new RotateAnimation(0f, -360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatMode(Animation.RESTART);
        child.startAnimation(anim);
	}
	
	/**
	 * Binds the views and click handlers. All list containers except the main task list start
	 * invisible, and refreshList sets the final visibility for the current view.
	 */
	public void initViews(){
		
		rootLayout = (RelativeLayout)findViewById(R.id.home_task_root);
		
		feedNumView = (TextView)findViewById(R.id.home_task_feed_num);
		titlebarRightBtn = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		emptyHint = (TextView)findViewById(R.id.empty_hint);
		emptyHint.setVisibility(View.INVISIBLE);
		titlebarRightBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ActivityNavigator.startNewTask(HomeTaskActivity.this, "");
			}
			
		});
		titlebarLeftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titlebarLeftBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ActivityNavigator.openMenu(HomeTaskActivity.this);
			}
		});
        titlebarRightBtn2 = (RelativeLayout)findViewById(R.id.groups_titlebar_right_btn_2);
        titlebarRightImage2 = (ImageView)findViewById(R.id.groups_titlebar_right_image_2);
        titlebarRightImage3 = (ImageView)findViewById(R.id.groups_titlebar_right_image_3);
        // Refreshes whatever the current view shows. calendarTaskFragment is created by
        // refreshList when the calendar view first opens, and its sync listener, not this handler,
        // drives the icon.
        titlebarRightBtn2.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(currentTab == TAB_MY_TASK || currentTab == TAB_DISTRIBUTED ){
					loadJobList(true);
				}else if(currentTab == TAB_COMPLETED){
					loadCompletedJobs(true);
				}else if(currentTab == TAB_PROJECT){
					loadProjects(true);
				}else if(currentTab == TAB_CALENDAR){
					calendarTaskFragment.sync();
				}
			}
        	
        });
		
		taskListView = (PullToRefreshUISwipeTopAlignTableView)findViewById(R.id.task_list);
		listAdapter = new JobListAdapter(this, taskListView);
		taskListView.setAdapter(listAdapter);
		taskListView.a(JobSectionConfig.JobSection.class);
		taskListView.a((JobListAdapter)listAdapter);
		taskListView.setVisibility(View.VISIBLE);
		
		// The daily-plan screen opens 200 ms later, posted on the list's own message queue rather
		// than run inside the callback.
		taskListView.a(new PullToRefreshUISwipeTopAlignTableView.a() {

			@Override
			public void a() {
				taskListView.postDelayed(new Runnable(){
					public void run() {
						ActivityNavigator.openDailyPlan(HomeTaskActivity.this);
						taskListView.c();
					}
				}, 200);
				
			}

		});

		completeTaskList = (UITableView)findViewById(R.id.complete_task_list);
		completeTaskList.setVisibility(View.INVISIBLE);
		distributeTaskList = (UITableView)findViewById(R.id.distribute_task_list);
		distributeTaskList.setVisibility(View.INVISIBLE);

		loadMoreFooter = new LoadMoreController2(this, completeTaskList, new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(jobLoadTask == null){
					// The next page is derived from the count already held. 20 items gives page 2;
					// 35 items gives 35/20+1 = 2, so page 2 is requested again and the duplicate
					// check in onPostExecute drops the items already held.
					int t_page = completeJobList.size()/20 + 1;
					jobLoadTask = new JobLoadTask(t_page, TAB_SECOND_ALT, false);
					jobLoadTask.execute();
				}
			}
			
		});
		
        titlebarMiddleBtn = (LinearLayout)findViewById(R.id.groups_titlebar_middle_btn);
        titlebarMiddleText =  (TextView)findViewById(R.id.groups_titlebar_middle_text);
        titlebarMiddleBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSortPopup();
			}
		});
		projectList = (UITableView)findViewById(R.id.project_list);
		projectList.setVisibility(View.INVISIBLE);
		projectList.setOnItemClickListener(new UITableView.OnItemClickListener() {
			
			@Override
			public void onItemClick(int index, int section, int row) {
				// A row titled as the favourites header does nothing, an empty title opens a
				// project with empty id and name, and any other title is looked up as a group
				// name, with nothing opened if no group matches.
				JobSectionConfig.JobSection t_pi = (JobSectionConfig.JobSection)listAdapter.getItem(index-1);
				if(!t_pi.getTitle().equals("收藏的项目")){
					if(t_pi.getTitle().equals("")){
						ActivityNavigator.openProject(HomeTaskActivity.this, "", "");
					}else{
						GroupInfoContent.GroupInfo info = DataService.getInstance().getGroupInfoByName(t_pi.getTitle());
						if(info != null){
							ActivityNavigator.openProject(HomeTaskActivity.this, info.getGroup_id(), info.getGroup_name());
						}
					}
				}
			}
		});
		
		// The footer that offers creating a project stays attached to the project list, and
		// tapping it goes ahead only if UiUtils.checkPermission agrees.
		final View t_fav_view = getLayoutInflater().inflate(R.layout.home_project_empty_collection, null);
		projectList.addFooterView(t_fav_view);
		t_fav_view.findViewById(R.id.new_project_text).setVisibility(View.VISIBLE);
		
		t_fav_view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(UiUtils.checkPermission((Activity)HomeTaskActivity.this, (String)null)){
					ActivityNavigator.createProject(HomeTaskActivity.this, "");
				}
			}
		});
		
		calendarRoot = (LinearLayout)findViewById(R.id.home_task_calendar_root);
	}
	/**
	 * Accepts a click only if more than 300 ms have passed since the last accepted one, and only
	 * an accepted click resets the timer. Example: accepted at 1000, a call at 1200 returns false,
	 * a call at 1301 returns true.
	 */
	public boolean checkClickInterval(){
		boolean result = false;
		long t_cur_time = System.currentTimeMillis();
		if(t_cur_time - lastClickTime > 300){
			result = true;
			lastClickTime = t_cur_time;
		}
		return result;
	}
	/**
	 * Builds both calendar fragments once and places them in their two containers in a single
	 * transaction. A date picked in the month grid scrolls the task list to that date, and a date
	 * change in the task list moves the month grid.
	 */
	private void initCalendar(){
		calendarFragment = new MonthCalendarFragment();
		calendarFragment.setCalendarActivity((MyCalendarActivity) null);
		
		calendarTaskFragment = new CalendarTaskFragment();
		calendarTaskFragment.setSyncListener(new CalendarTaskFragment.SyncListener(){
			@Override
			public void onSyncStart() {
				hideRefreshing();
			}

			@Override
			public void onSyncResult(boolean synced) {
				if(currentTab == TAB_CALENDAR){
					onRefreshResult(synced, true);
				}
			}
		});
		calendarTaskFragment.setHostActivity(this);
		
		Bundle args = new Bundle();
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH is 0-based, so one is added to pass the month number from 1 to 12.
		args.putInt("month", cal.get(Calendar.MONTH) + 1);
		args.putInt("year", cal.get(Calendar.YEAR));
		args.putBoolean("enableSwipe", true);	
		calendarFragment.setArguments(args);
		
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.home_task_calendar, calendarFragment);
		transaction.replace(R.id.home_calendar_task, calendarTaskFragment);
		transaction.commit();
		
		// 绑定日历时间监听器
		calendarFragment.setCalendarListener(new CalendarListener() {
			@Override
			public void onSelectDate(DateTime date, View view) {
				calendarTaskFragment.scrollToDate(date);
			}
		});	
		calendarTaskFragment.setCalendarListener(new CalendarListener() {
			@Override
			public void onSelectDate(DateTime date, View view) {
				
			}

			@Override
			public void onDateChanged(DateTime date) {
				calendarFragment.moveToDate(date);
				// Marking this time makes checkClickInterval reject clicks for 300 ms after a
				// scroll-driven date change.
				lastClickTime = System.currentTimeMillis();
			}
		});
	}
	
	/**
	 * Colours two days, 18 days before and 16 days after the current day (each taken from a fresh
	 * Calendar), blue and green with white text, and only once the month fragment exists.
	 */
	private void highlightCalendarDays(){
		
		Calendar mycal = Calendar.getInstance();
		mycal.add(Calendar.DAY_OF_MONTH, -18);
		Date myDate = mycal.getTime();
		
		mycal = Calendar.getInstance();
		mycal.add(Calendar.DAY_OF_MONTH, 16);
		Date laterDate = mycal.getTime();
		
		if(calendarFragment != null){
			calendarFragment.setBackgroundResourceForDate(R.color.blue, myDate);
			
			calendarFragment.setBackgroundResourceForDate(R.color.green_94, laterDate);
			
			calendarFragment.setTextColorForDate(R.color.white, myDate);
			calendarFragment.setTextColorForDate(R.color.white, laterDate);
			
		}
	}

	@Override
	public void onNotify(Object obj) {
	}
	/**
	 * The list is refilled in place. Offline jobs are put in front, then the whole list is sorted
	 * with JobOrderComparator, so the final order is the comparator's, and then it is redrawn.
	 * p_job_items must not be null, because addAll throws on null.
	 */
	public void setJobList(ArrayList<JobListContent.JobItemContent> p_job_items){
		if(jobList == null){
			jobList = new ArrayList<JobListContent.JobItemContent>();
		}
		jobList.clear();
		jobList.addAll(p_job_items);
		
		mergeLocalJobs();
		
		Collections.sort(jobList, new JobListContent.JobOrderComparator());
		
		refreshList();
	}
	/**
	 * Each offline job is inserted at index 0, so the last offline job ends up first before
	 * sorting. Within this class it runs only from setJobList, right after jobList is refilled;
	 * running it again on the same list would add the offline jobs a second time.
	 */
	public void mergeLocalJobs(){
	    List<JobDetailResultContent.JobDetailContent> localJobDetailContents = DataService.getInstance().getOfflineJobDetails();
	    if(localJobDetailContents == null || localJobDetailContents.isEmpty()){
	        return;
	    }
		if(jobList == null){
			jobList = new ArrayList<JobListContent.JobItemContent>();
		}
		for(JobDetailResultContent.JobDetailContent localJob:localJobDetailContents){
			jobList.add(0, UiUtils.toJobItem(localJob));
		}
	}
	
	
	/**
	 * Returns the current view's list, or null if that list was never loaded. In the null case it
	 * starts the matching load with toasts enabled, and the loader's callback redraws the view
	 * once data arrives.
	 */
	public Object getCurrentData(){
		Object t_data = null;
		if(currentTab == TAB_MY_TASK || currentTab == TAB_DISTRIBUTED || currentTab == TAB_CALENDAR){
			if(jobList == null){
				loadJobList(true);
			}else{
				t_data = jobList;
			}
		}else if(currentTab == TAB_COMPLETED){
			if(completeJobList == null){
				loadCompletedJobs(true);
			}else{
				t_data = completeJobList;
			}
		}else if(currentTab == TAB_PROJECT){
			if(projectItems == null){
				loadProjects(true);
			}else{
				t_data = projectItems;
			}
		}
		return t_data;
	}

	public void reloadJobs(){
		setJobList(DataService.getInstance().getJobList());
	}
	/**
	 * Runs in two phases. First it feeds the current view's data to an adapter of the matching
	 * type, creating a new one after each switch between views. Then it leaves exactly one
	 * container visible. The empty hint appears only when the list is empty and nothing is loading
	 * for that view; the project view never shows it.
	 */
	public void refreshList(){
		Object t_data = getCurrentData();
		emptyHint.setVisibility(View.INVISIBLE);
		if(currentTab == TAB_MY_TASK){
			if(listAdapter == null || !(listAdapter instanceof JobListAdapter)){
				listAdapter = new JobListAdapter(this, taskListView);
				taskListView.setAdapter(listAdapter);
				taskListView.a(JobSectionConfig.JobSection.class);
				taskListView.a((JobListAdapter)listAdapter);
			}
			((JobListAdapter)listAdapter).setData((ArrayList)t_data);
			if(((JobListAdapter)listAdapter).getCount() == 0 && !jobsRefresher.isLoading()){
				emptyHint.setVisibility(View.VISIBLE);
				emptyHint.setText("没有" +tabTitles[currentTab]);
			}
		}else if(currentTab == TAB_DISTRIBUTED){
			if(listAdapter == null || !(listAdapter instanceof DistributedTaskAdapter)){
				// Removing a job here takes it out of the shared jobList, so the responsible and
				// calendar views stop showing it too.
				listAdapter = new DistributedTaskAdapter(this, true, 
						new DistributedTaskAdapter.OnJobRemovedListener() {
							@Override
							public void onJobRemoved(JobListContent.JobItemContent p_job) {
								if(jobList != null){
									jobList.remove(p_job);
								}
							}
						});
				distributeTaskList.setAdapter(listAdapter);
				distributeTaskList.setSectionClass(JobSectionConfig.JobSection.class);
			}
			((DistributedTaskAdapter)listAdapter).setData((ArrayList<JobListContent.JobItemContent>)t_data);
			if(((DistributedTaskAdapter)listAdapter).getCount() == 0 && !jobsRefresher.isLoading()){
				emptyHint.setVisibility(View.VISIBLE);
				emptyHint.setText("没有" +tabTitles[currentTab]);
			}
		}else if(currentTab == TAB_COMPLETED){
			if(listAdapter == null || !(listAdapter instanceof DoneJobAdapter)){
				// Removal here shrinks completeJobList, which shifts the page offsets computed by
				// the load-more footer.
				listAdapter = new DoneJobAdapter(this, 
				new DoneJobAdapter.OnJobRemovedListener() {

					@Override
					public void onJobRemoved(JobListContent.JobItemContent job) {
						if(completeJobList != null){
							completeJobList.remove(job);
						}
					}
				});
				completeTaskList.setAdapter(listAdapter);
				completeTaskList.setSectionClass(JobSectionConfig.JobSection.class);
			}
			((DoneJobAdapter)listAdapter).setData((ArrayList<JobListContent.JobItemContent>)t_data);
			if(((DoneJobAdapter)listAdapter).getCount() == 0 && jobLoadTask == null){
				emptyHint.setVisibility(View.VISIBLE);
				emptyHint.setText("没有" +tabTitles[currentTab]);
			}
		}else if(currentTab == TAB_PROJECT){
			if(listAdapter == null || !(listAdapter instanceof ProjectListAdapter)){
				listAdapter = new ProjectListAdapter(this, projectList);
				projectList.setAdapter(listAdapter);
			}
			((ProjectListAdapter)listAdapter).setData((ArrayList<ProjectListContent.ProjectItemContent>)t_data);
			emptyHint.setVisibility(View.INVISIBLE);
		}else if(currentTab == TAB_CALENDAR){
			// The calendar fragments are created on the first visit to this view.
			if(calendarFragment == null){
				initCalendar();
			}
			calendarFragment.setJobs((ArrayList<JobListContent.JobItemContent>)t_data);
			calendarTaskFragment.setJobs((ArrayList<JobListContent.JobItemContent>)t_data);
		}
		
		if(currentTab == TAB_MY_TASK){
			completeTaskList.setVisibility(View.INVISIBLE);
			distributeTaskList.setVisibility(View.INVISIBLE);
			taskListView.setVisibility(View.VISIBLE);
			projectList.setVisibility(View.INVISIBLE);
			calendarRoot.setVisibility(View.INVISIBLE);
		}else if(currentTab == TAB_DISTRIBUTED){
			completeTaskList.setVisibility(View.INVISIBLE);
			distributeTaskList.setVisibility(View.VISIBLE);
			taskListView.setVisibility(View.INVISIBLE);
			projectList.setVisibility(View.INVISIBLE);
			calendarRoot.setVisibility(View.INVISIBLE);
		}else if(currentTab == TAB_COMPLETED){
			completeTaskList.setVisibility(View.VISIBLE);
			distributeTaskList.setVisibility(View.INVISIBLE);
			taskListView.setVisibility(View.INVISIBLE);
			projectList.setVisibility(View.INVISIBLE);
			calendarRoot.setVisibility(View.INVISIBLE);
		}else if(currentTab == TAB_PROJECT){
			completeTaskList.setVisibility(View.INVISIBLE);
			distributeTaskList.setVisibility(View.INVISIBLE);
			taskListView.setVisibility(View.INVISIBLE);
			projectList.setVisibility(View.VISIBLE);
			calendarRoot.setVisibility(View.INVISIBLE);
		}else if(currentTab == TAB_CALENDAR){
			completeTaskList.setVisibility(View.INVISIBLE);
			distributeTaskList.setVisibility(View.INVISIBLE);
			taskListView.setVisibility(View.INVISIBLE);
			projectList.setVisibility(View.INVISIBLE);
			calendarRoot.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Updates only the selection state, the button highlight, the title, the background and the
	 * icon; it loads no data, so callers follow it with refreshList. The icon spins if the new
	 * view's loader is busy and is otherwise reset to success without a toast, which also clears a
	 * failure marker left by another view.
	 */
	public void switchTab(int p_id){
		currentTab = p_id;
        for(int i=0;i<tabTitles.length;i++){
        	if(i == currentTab){
        		sortButtons[i].setBackgroundColor(getResources().getColor(R.color.gray_e6));
        	}else{
        		sortButtons[i].setBackgroundResource(R.drawable.home_task_sort_btn_bg);
        	}
        }
		titlebarMiddleText.setText(tabTitles[currentTab]);
		
		if(currentTab == TAB_DISTRIBUTED || currentTab == TAB_PROJECT){
			// The assigned and project views use a light grey background, and all other views use
			// white.
			rootLayout.setBackgroundColor(0xffefefef);
		}else{
			rootLayout.setBackgroundColor(0xffffffff);
		}
		
		if(currentTab == TAB_MY_TASK || currentTab == TAB_DISTRIBUTED || currentTab == TAB_CALENDAR){
			if(jobsRefresher != null && jobsRefresher.isLoading()){
				hideRefreshing();
			}else{
				onRefreshResult(true, false);
			}
			
		}else if(currentTab == TAB_COMPLETED){
			if(jobLoadTask == null){
				onRefreshResult(true, false);
			}else{
				
				hideRefreshing();
			}
		}else if(currentTab == TAB_PROJECT){
			if(projectLoadTask == null){
				onRefreshResult(true, false);
			}else{
				hideRefreshing();
			}
		}
	}
	
	public void showSortPopup(){
		// The popup is built on the first call only. Each button switches and redraws only when it
		// names a different view, and it always dismisses the popup.
		if(sortPopup == null){
			View content = getLayoutInflater().inflate(R.layout.popupwindow_home_task_sort, null);
			
			sortButtons[TAB_MY_TASK] = (RelativeLayout)content.findViewById(R.id.my_task_btn);
			sortButtons[TAB_MY_TASK].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(currentTab != TAB_MY_TASK){
						switchTab(TAB_MY_TASK);
						refreshList();
					}
					sortPopup.dismiss();
				}
			});
			sortButtons[TAB_DISTRIBUTED] = (RelativeLayout)content.findViewById(R.id.my_distribute_btn);
			sortButtons[TAB_DISTRIBUTED].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(currentTab != TAB_DISTRIBUTED){
						switchTab(TAB_DISTRIBUTED);
						refreshList();
					}
					sortPopup.dismiss();
				}
			});
			sortButtons[TAB_COMPLETED] = (RelativeLayout)content.findViewById(R.id.my_complete_btn);
			sortButtons[TAB_COMPLETED].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(currentTab != TAB_COMPLETED){
						switchTab(TAB_COMPLETED);
						refreshList();
					}
					sortPopup.dismiss();
				}
			});
			sortButtons[TAB_PROJECT] = (RelativeLayout)content.findViewById(R.id.my_group_btn);
			sortButtons[TAB_PROJECT].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(currentTab != TAB_PROJECT){
						switchTab(TAB_PROJECT);
						refreshList();
					}
					sortPopup.dismiss();
				}
			});
			sortButtons[TAB_CALENDAR] = (RelativeLayout)content.findViewById(R.id.my_calendar_btn);
			sortButtons[TAB_CALENDAR].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(currentTab != TAB_CALENDAR){
						switchTab(TAB_CALENDAR);
						refreshList();
					}
					sortPopup.dismiss();
				}
			});
			
			// The popup is sized to the full screen and tapping its content area dismisses it, so
			// a tap anywhere outside a button closes it.
			sortPopup = new PopupWindow(content, UiUtils.getScreenWidth(this, 0), UiUtils.getScreenHeight(this, 0));
			sortPopup.setContentView(content);
			content.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					sortPopup.dismiss();
				}
			});
			sortPopup.setFocusable(true);
			sortPopup.setTouchable(true);
			sortPopup.setOutsideTouchable(true);
			sortPopup.setBackgroundDrawable(new ColorDrawable(0x90000000));
			sortPopup.setAnimationStyle(0);
			
			// Highlights the current view's button now that sortButtons has been filled.
			switchTab(currentTab);
		}
		
		sortPopup.showAsDropDown(titlebarMiddleBtn, 0, 0);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and calls AppExit.logoutWithoutService with the parent activity
		// instead of finishing this screen; other keys keep the default handling.
		if(keyCode ==  KeyEvent.KEYCODE_BACK ) {
			AppExit.logoutWithoutService(getParent());
            return true;
        }         
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * A one-shot AsyncTask that fetches one page of completed jobs. The request runs in
	 * doInBackground, and the result is applied on the main thread in onPostExecute, so each load
	 * needs a fresh instance.
	 */
	public class JobLoadTask extends AsyncTask<Void, Void, Void>{
		private JobListContent jobResponse = null;
		private int page = 1;
		// TAB_FIRST_ALT reloads the first page, TAB_SECOND_ALT appends the next page
		private int tabType;
		private boolean showLoading = false;
		
		JobLoadTask(int p_page, int p_tab_type, boolean p_show_loading){
			page = p_page;
			tabType = p_tab_type;
			showLoading = p_show_loading;
		}
		
		protected Void doInBackground(Void... p_params) {
			// The page size of 20 must match the page arithmetic in the load-more handler and the
			// end-of-list check below.
			jobResponse = ApiClient.getJobList(userInfo.getId(), userInfo.getToken(), 20, page, true, false);
			return null;
		}

		protected void onPreExecute() {
			emptyHint.setVisibility(View.INVISIBLE);
			// A load-more shows the footer's loading state; a reload spins the title-bar icon
			// instead.
			if(tabType == TAB_SECOND_ALT){
				loadMoreFooter.showLoading();
			}else{
				hideRefreshing();
			}
			super.onPreExecute();
		}
		
		protected void onPostExecute(Void result) {
			// Cleared before the result is checked, so a failed load also frees the slot for a
			// retry.
			jobLoadTask = null;
			
			if(UiUtils.checkResult(jobResponse, HomeTaskActivity.this,false) && jobResponse.getData() != null){
				// A reload empties the list before adding, so page 1 replaces everything held; on
				// the first successful load the list is created here.
				if(tabType == TAB_FIRST_ALT){
					if(completeJobList == null){
						completeJobList = new ArrayList<JobListContent.JobItemContent>();
					}else{
						completeJobList.clear();
					}
					if(currentTab == TAB_COMPLETED){
						onRefreshResult(true, showLoading);
					}
					
				}
				// Fewer than 20 items marks the last page, e.g. 7 items shows "no more". A full
				// page of exactly 20 still offers more, and if the next page then comes back
				// empty, that load shows "no more".
				if(jobResponse.getData().size() < 20){
					loadMoreFooter.showNoMore();
				}else{
					loadMoreFooter.showMore();
				}
				// A job taken off the list has left the server's list too, so the next page
				// can repeat jobs already held; those are not added again.
				for(JobListContent.JobItemContent job : jobResponse.getData()){
					// Matching is by id and scans the whole held list for each new job.
					boolean held = false;
					for(JobListContent.JobItemContent old : completeJobList){
						held = held || old.getId().equals(job.getId());
					}
					if(!held){
						completeJobList.add(job);
					}
				}
				refreshList();
			}else{
				
				// A failed reload reports to the icon only if the completed view is current. A
				// failed load-more restores the footer so the user can tap it again.
				if(tabType == TAB_FIRST_ALT){
					if(currentTab == TAB_COMPLETED){
						onRefreshResult(false, showLoading);
					}
				}else if(tabType == TAB_SECOND_ALT){
					loadMoreFooter.showMore();
					
				}
			}
			super.onPostExecute(result);
		}
		

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// feedNumView is static, so it is nulled here to stop it holding a view of this destroyed
		// activity.
		feedNumView = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request code with RESULT_OK and this exact check-in type string opens the
		// daily plan; every other result is ignored.
		if (requestCode == 42 && resultCode == RESULT_OK) {
			if (data != null) {
				String t_checkin_type = data
						.getStringExtra("INTENT_CHECKIN_TYPE_KEY");
				if (t_checkin_type != null && t_checkin_type.equals("28-go_to_work")) {
					ActivityNavigator.openDailyPlan(this);
				}
			}
		}
	}
	/**
	 * A null cache leaves projectItems unchanged. Otherwise the list is refilled in place, and it
	 * is redrawn only when the project view is current.
	 */
	public void loadCachedProjects(){
		ArrayList<ProjectListContent.ProjectItemContent> items = DataService.getInstance().getProjectList();
		if(items != null){
			if(projectItems == null){
				projectItems = new ArrayList<ProjectListContent.ProjectItemContent>();
			}else{
				projectItems.clear();
			}
			projectItems.addAll(items);
			if(currentTab == TAB_PROJECT){
				refreshList();
			}
		}
	}
	@Override
	public void onTaskIdChanged(int notifyType, Object obj) {
		super.onTaskIdChanged(notifyType, obj);
		// Type 0 carries a map from an offline task id to its server id. Only the first job with
		// the offline id is renamed, in place, so it keeps its position, and the view is redrawn
		// whatever the match. Other types except 3 get only the base handling.
		if(notifyType == 0 && obj instanceof HashMap){
			HashMap<String, String> t_map = (HashMap<String, String>)obj;
			String offlineTaskId = t_map.get("offlineTaskId");
			String onlineTaskId= t_map.get("onlineTaskId");
			if(jobList != null){
				for(JobListContent.JobItemContent item: jobList){
					if(item.getId().equals(offlineTaskId)){
						item.setId(onlineTaskId);
						break;
					}
				}
			}
			refreshList();
		}else if(notifyType == 3){
			taskListView.a();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

}
