/*
 * Runs the task home screen: five tabs (today, later, done, assigned to others, followed), each
 * with an animated count header, sharing one swipeable list. Job lists and counts live in the
 * DataService singleton; loaders (CompanyListLoader, UserInfoLoader, UserDetailLoader) write into
 * it and then redraw through refreshView or animateCount. selectTab drives everything: it moves
 * the tab highlight and slider, rebinds the list and buttons in setupListForType, then calls
 * refreshView. The done tab is different: it pages results from ApiClient into its own jobItems
 * list through LoadJobsTask, 20 per page. Selecting a row opens a TreeView overlay, which then
 * takes activity results and the back key until it reports that it was dismissed.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BottomAlignPullToRefreshUISwipeTableView;
import com.dateparser.DateParser;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.CompanyListLoader;
import com.jalvenix.base.FeedManager;
import com.jalvenix.base.JobListAdapter;
import com.jalvenix.base.JobSectionConfig;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserDetailLoader;
import com.jalvenix.base.UserInfoLoader;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.RefreshFileIdResultContent;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.custom.VoiceInputDialog;
import com.jalvenix.custom.treeview.TreeView;
import com.jalvenix.custom.treeview.TreeView.TreeViewListener;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.DataService;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The TYPE_* values 1 to 5 double as tab positions. selectTab, updateTabColors and the count
 * arrays index with pos - 1, so any other value would go out of range.
 */
public class TaskActivity extends GroupsBaseActivity implements TreeViewListener{
	// 任务首页-任务首页里面的列表页面
	public static final int TYPE_TODAY = 1;
	public static final int TYPE_LATER = 2;
	public static final int TYPE_DONE = 3;
	public static final int TYPE_ASSIGNED = 4;
	public static final int TYPE_FOLLOWED = 5;
	public static final String ACTION_NOTIFY_TASK_LIST = "action.notify.task_list";
	
	/**
	 * Lets the list adapters report a tapped row back to the activity. The one instance here opens
	 * the tree view for that row.
	 */
	public interface TaskItemListener{
		void onItemSelected(JobListContent.JobItemContent item);
	}
	
	private LinearLayout titleLeftButton;
	private RelativeLayout titleRightButton;
	private TextView titleText;
	private ImageView rightFailImage;
	private ImageView rightRotateImage;
	private LinearLayout createButton;
	private LinearLayout voiceButton;
	private RelativeLayout alarmButton;
	private LinearLayout tabRoot1;
	private LinearLayout tabRoot2;
	private LinearLayout tabRoot3;
	private LinearLayout tabRoot4;
	private LinearLayout tabRoot5;
	private TextView feedNumText;
	private RelativeLayout indicatorTab;
	private LinearLayout indicatorSlider;
	private RelativeLayout taskRoot;
	private BottomAlignPullToRefreshUISwipeTableView taskListView;
    private RelativeLayout bottomRoot;
	private JobListAdapter taskAdapter;
	private LoadMoreController2 emptyView;
	/**
	 * Used only by the done tab. It shows jobItems instead of DataService data.
	 */
	private JobListAdapter pendingAdapter = null;
	
	/**
	 * Set from the launching intent, then kept equal to currentTab by selectTab. setupListForType
	 * and refreshView branch on it.
	 */
	private int currentType = TYPE_TODAY;
	
	/**
	 * Non-null while a done-tab page load runs. loadPendingJobs starts nothing while it is set,
	 * and onPostExecute clears it.
	 */
	private LoadJobsTask loadPendingTask = null;
	
	/**
	 * Done jobs collected across pages. Created on the first visit to the done tab and kept when
	 * switching tabs, so returning to the tab reuses the loaded pages.
	 */
	private ArrayList<JobItemContent> jobItems = null;
	
	/**
	 * Shared by syncJobList and refreshJobList. Whichever method creates it first fixes its
	 * listener; later calls of either only re-execute that same loader when it is not running.
	 */
	private CompanyListLoader syncTask = null;
	/**
	 * Created on the first refreshAssignedJobs call. The showRefresh value captured then stays in
	 * its listener for every later run.
	 */
	private UserInfoLoader rotateRefreshTask = null;
	
	/**
	 * 0 means no tab has been selected yet. updateTabColors and slideIndicator treat that first
	 * selection as a jump with nothing to un-highlight or animate from.
	 */
	private int currentTab = 0;
	private TextView[] tabTexts = new TextView[5];
	private int[] tabTextIds = {R.id.type_text_1, R.id.type_text_2, R.id.type_text_3, R.id.type_text_4,
			R.id.type_text_5};
	/**
	 * Two views per tab: tab n uses indexes (n-1)*2 and (n-1)*2+1. Their Boolean tags mark which
	 * one is currently showing, so animateCount can slide the new number in over the old one.
	 */
	private TextView[] countTexts = new TextView[10];
	private int[] countTextIds = {R.id.flipper_text_1, R.id.flipper_text_2, R.id.flipper_text_3,
			R.id.flipper_text_4, R.id.flipper_text_5, R.id.flipper_text_6, R.id.flipper_text_7,
			R.id.flipper_text_8, R.id.flipper_text_9, R.id.flipper_text_10};
	/**
	 * Filled from countNumTextIds, one per tab, but not read elsewhere in this class.
	 */
	private RelativeLayout[] tabLayouts = new RelativeLayout[5];
	private int[] countNumTextIds = {R.id.num_text_1, R.id.num_text_2, R.id.num_text_3,
			R.id.num_text_4, R.id.num_text_5};
	
	/**
	 * Rebuilt by refreshSummaries as "count\nlabel" strings in tab order.
	 */
	private ArrayList<String> summaryTexts = new ArrayList<String>();
	
	/**
	 * Non-null while a tree overlay is open. showTreeView opens at most one overlay at a time, and
	 * onTreeViewDismissed clears the field.
	 */
	private TreeView treeView = null;
	
	/**
	 * Passed to every JobListAdapter for the non-done tabs, so a tapped row opens its tree view.
	 */
	private TaskItemListener itemListener = new TaskItemListener() {
		
		@Override
		public void onItemSelected(JobItemContent item) {
			showTreeView(item);

		}
	};

	@Override
	public void onRefreshRequested(boolean forceRefresh) {
		// The followed tab has no other automatic reload, so it is refetched quietly here. The
		// badge and header counts are redrawn on every refresh request.
		if(currentType == TYPE_FOLLOWED)
			refreshAssignedJobs(false);
		refreshBadge();
		updateCounts();
		// The global flag is cleared before the syncs start, so one request triggers at most one
		// full sync of jobs, done count and followed jobs.
		if (AppConstants.sNeedSyncTasks) {
			AppConstants.sNeedSyncTasks =false;
			syncJobList();	
			refreshFileIds();
			syncFollowedJobs();
		}

	}

	/**
	 * Fetches the done count. The result's data is parsed as an integer (0 if it cannot be
	 * parsed), stored in DataService and animated into the third header (index 2). Failures leave
	 * the old count untouched.
	 */
	public void refreshFileIds(){
		UserDetailLoader userDetailLoader = new UserDetailLoader();
		userDetailLoader.setListener(new RequestListener() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onResult(BaseContent result) {
				RefreshFileIdResultContent refreshFileIdResultContent = (RefreshFileIdResultContent) result;
				if (UiUtils.checkResult(refreshFileIdResultContent,null, false)) {
					int sum = UiUtils.parseInt(refreshFileIdResultContent
							.getData(), 0);
					DataService.getInstance().setDoneCount(sum);
					animateCount(2, sum);
				}
			}
		});
		userDetailLoader.execute();
	}
	
	/**
	 * Uses a fresh loader on every call. On success it replaces DataService's followed list and
	 * animates header 4 to its size.
	 */
	private void syncFollowedJobs(){
		UserInfoLoader getFollowedJobsTask = new UserInfoLoader();
		getFollowedJobsTask.setListener(new RequestListener() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onResult(BaseContent result) {
				JobListContent jlc = (JobListContent)result;
				if(UiUtils.checkResult(result, null, false)){
					DataService.getInstance().setFollowedJobs(jlc.getData());
					animateCount(4,jlc.getData().size());
				}
			}
		});
		getFollowedJobsTask.execute();
	}
	
	/**
	 * Background sync of the main job list. Only the counts are redrawn afterwards, not the list.
	 * A null data payload is ignored, so the stored jobs are not wiped.
	 */
	public void syncJobList(){
		if(syncTask == null){
			syncTask = new CompanyListLoader();
			syncTask.setListener(new RequestListener() {
				
				@Override
				public void onStart() {
				}
				
				@Override
				public void onResult(BaseContent result) {
					JobListContent jlc = (JobListContent)result;
					if(UiUtils.checkResult(result, TaskActivity.this, false)){
						if(jlc.getData() != null){
							DataService.getInstance().setJobs(jlc.getData());
							updateCounts();
						}
					}
				}
			});
			syncTask.execute();
		}else{
			// Re-executing a loader that is still running is skipped, so taps and refresh requests
			// cannot stack duplicate requests.
			if(syncTask.isRunning() == false)
				syncTask.execute();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task);
		
		// A missing extra opens the today tab.
		currentType = getIntent().getIntExtra("INTENT_TYPE_KEY", TYPE_TODAY);
		
		// initViews has to run first, because refreshView uses the adapter or jobItems that
		// setupListForType creates inside it.
		initViews();
		refreshView();
	}

	private void initViews(){
		LinearLayout bottomDivider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
		if(null != bottomDivider){
			bottomDivider.setVisibility(View.INVISIBLE);
		}
		titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();

			}
		});
		titleRightButton = (RelativeLayout)findViewById(R.id.groups_titlebar_right_btn);

		alarmButton = (RelativeLayout)findViewById(R.id.groups_titlebar_alarm_btn);
		alarmButton.setVisibility(View.GONE);
		feedNumText = (TextView)findViewById(R.id.task_feed_num);
		taskRoot = (RelativeLayout)findViewById(R.id.task_root);
		indicatorSlider = (LinearLayout)findViewById(R.id.task_indicate_slider);
		RelativeLayout.LayoutParams params = (LayoutParams) indicatorSlider.getLayoutParams();
		// The slider is one fifth of the screen width. slideIndicator derives every tab offset
		// from this width.
		params.width = UiUtils.getScreenWidth(this, 0)/5;
		indicatorSlider.setLayoutParams(params);
		indicatorTab = (RelativeLayout)findViewById(R.id.task_indicate_tab);
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("任务");
		tabRoot1 = (LinearLayout)findViewById(R.id.click_root_1);
		tabRoot1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectTab(1);
			}
		});
		tabRoot2 = (LinearLayout)findViewById(R.id.click_root_2);
		tabRoot2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectTab(2);
			}
		});
		tabRoot3 = (LinearLayout)findViewById(R.id.click_root_3);
		tabRoot3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(3);
			}
		});
		tabRoot4 = (LinearLayout)findViewById(R.id.click_root_4);
		tabRoot4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(4);
			}
		});
		tabRoot5 = (LinearLayout)findViewById(R.id.click_root_5);
		tabRoot5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(5);
			}
		});
		// These loops depend on the id arrays and view arrays having matching lengths (5, 10 and
		// 5).
		for(int i=0;i<tabLayouts.length;i++){
			tabLayouts[i] = (RelativeLayout)findViewById(countNumTextIds[i]);
		}
		for(int i=0;i<countTexts.length;i++){
			countTexts[i] = (TextView)findViewById(countTextIds[i]);
		}
		for(int i=0;i<tabTextIds.length;i++){
			tabTexts[i] = (TextView)findViewById(tabTextIds[i]);
		}
		// Gives each count pair its text and Boolean tags before any animateCount call.
		// animateCount unboxes the tag, so an untagged view would throw. updateCounts posts its
		// work with a delay, so these calls run first.
		setCountText(0, 20, 0);
		setCountText(1, 20, 0);
		setCountText(2, 20, 0);
		setCountText(3, 20, 0);
		setCountText(4, 20, 0);
		updateCounts();
		rightFailImage = (ImageView)findViewById(R.id.groups_titlebar_right_fail_image);
		rightFailImage.setVisibility(View.INVISIBLE);
		rightRotateImage = (ImageView)findViewById(R.id.groups_titlebar_right_rotate_image);
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		TextView subText = (TextView)findViewById(R.id.groups_titlebar_left_sub_text);
		subText.setVisibility(View.GONE);
		taskListView = (BottomAlignPullToRefreshUISwipeTableView) findViewById(R.id.task_list);
        bottomRoot = (RelativeLayout)findViewById(R.id.bottom_root);
        createButton = (LinearLayout) findViewById(R.id.bottom_create);
		
		voiceButton = (LinearLayout)findViewById(R.id.bottom_voice);
		voiceButton.setOnClickListener(new View.OnClickListener() {

            @Override 
            public void onClick(View v) {
            	// The voice entry opens the dialog only when UiUtils.checkCanCreate allows
            	// creating a task.
            	if (UiUtils.checkCanCreate(
						TaskActivity.this, null))
                    showCreateDialog();
			}
		});
        bottomRoot.setVisibility(View.VISIBLE);
        // Hands the bottom bar to the list view. resetList shows it for every tab, and the done
        // tab hides it again.
        taskListView.setBottomView(bottomRoot);
		// The first selection, made while currentTab is still 0, so no slide animation is played.
		selectTab(currentType);
		
		setupListForType();
	}

	/**
	 * Order matters: both helpers read the old currentTab before it is overwritten. Then the list
	 * is rebound for the new type and refreshed. Selecting the tab that is already shown rebuilds
	 * the adapter anyway.
	 */
	protected void selectTab(int pos) {
		updateTabColors(currentTab,pos);
		slideIndicator(currentTab,pos);
		currentTab = pos;
		currentType = pos;
		setupListForType();
		refreshView();
	}
	
	/**
	 * Checks currentTab rather than oldPos; selectTab passes currentTab as oldPos, so the two are
	 * the same. On the first selection only the new tab's label and both of its count views get
	 * the highlight color.
	 */
	private void updateTabColors(int oldPos,int newPos){
		if(currentTab == 0){
			tabTexts[newPos-1].setTextColor(0xff3ba9ff);
			countTexts[(newPos - 1)*2].setTextColor(0xff3ba9ff);
			countTexts[(newPos - 1)*2+1].setTextColor(0xff3ba9ff);
		}else{
			tabTexts[oldPos-1].setTextColor(0xff9d9d9d);
			countTexts[(oldPos - 1)*2].setTextColor(0xff000000);
			countTexts[(oldPos - 1)*2+1].setTextColor(0xff000000);
			tabTexts[newPos-1].setTextColor(0xff3ba9ff);
			countTexts[(newPos - 1)*2].setTextColor(0xff3ba9ff);
			countTexts[(newPos - 1)*2+1].setTextColor(0xff3ba9ff);
		}
		
	}
	
	/**
	 * The slider's final spot is set at once with leftMargin = (newPos-1)*w. The animation then
	 * starts x pixels back and plays towards it. Example: w=200, tab 1 to tab 3 gives leftMargin
	 * 400 and x=400, so it slides from 0 to 400 over 300 ms.
	 */
	private void slideIndicator(int oldPos,int newPos){
		if(oldPos == 0){
			RelativeLayout.LayoutParams params = (LayoutParams) indicatorSlider.getLayoutParams();
			int w = params.width;
			params.width = w;
			params.leftMargin = (newPos - 1) * w;
			int x = w * (newPos - oldPos);
			indicatorSlider.setLayoutParams(params);
		}else{
			RelativeLayout.LayoutParams params = (LayoutParams) indicatorSlider.getLayoutParams();
			int w = params.width;
			params.width = w;
			params.leftMargin = (newPos - 1) * w;
			indicatorSlider.setLayoutParams(params);
			int x = w * (newPos - oldPos);
			// A negative x, when moving left, makes the start offset positive, so the slider comes
			// from the right.
			TranslateAnimation ani = new TranslateAnimation(-x, 0, 0, 0);
			ani.setDuration(300);
			indicatorSlider.startAnimation(ani);
		}

	}
	
	/**
	 * Restores the defaults that the done tab changes (swipe mode, pull-to-refresh, bottom bar,
	 * background). Every tab setup starts from the same state.
	 */
	private void resetList(){
        if (this.emptyView != null)
        	this.emptyView.hide();

        this.taskListView.setSwipeMode(1);
        taskListView.setPullToRefresh(true);
        bottomRoot.setVisibility(View.VISIBLE);
        taskListView.setBackgroundColor(0xffeeeeee);
	}
	
	/**
	 * Rebinds the title refresh button, the create button and the list for the current tab. Only
	 * the today tab creates jobs with today's start and end times; the other tabs pass empty
	 * times. The done tab uses a paged JobListAdapter, disables swiping and hides the bottom bar.
	 * All other tabs use JobListAdapter.
	 */
	private void setupListForType(){
		resetList();
		switch(currentType){
		case TYPE_TODAY:
			taskListView.n();
			// 添加各种监听器
			titleRightButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The title refresh button reloads the whole job list with the spinner and
					// toasts, which serves both the today and later tabs.
					refreshJobList(true);

				}
			});
			createButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						if (UiUtils.checkCanCreate(
							TaskActivity.this, null))
							ActivityNavigator.openCreateJob(TaskActivity.this,
								SmartCoverActivity.groupId,SmartCoverActivity.projectId,
								SmartCoverActivity.customerId, UiUtils.getTodayStartTime(), UiUtils.getTodayEndTime(),
								true);

				}
			});
			// A new adapter is built on every tab switch. Its change callback re-animates all
			// header counts after a row is changed.
			taskAdapter = new JobListAdapter(TaskActivity.this,currentType,taskListView,itemListener);
			taskAdapter.setChangeListener(new JobListAdapter.ChangeListener() {

				@Override
				public void onChanged(int type) {
					updateCounts();

				}
			});
			taskListView.setAdapter(taskAdapter);
	        taskListView.setSectionClass(JobSectionConfig.JobSection.class);
	        taskListView.setSwipeListViewListener(taskAdapter);
	        // The pull gesture on this list opens the create-job screen with today's time range,
	        // after calling c(); it does not reload data.
	        taskListView.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.a_2() {
				@Override
	                public void a() {
					taskListView.c();
					if(UiUtils.checkCanCreate(TaskActivity.this, null))
						ActivityNavigator.openCreateJob(TaskActivity.this,
								SmartCoverActivity.groupId,SmartCoverActivity.projectId,
								SmartCoverActivity.customerId, UiUtils.getTodayStartTime(), UiUtils.getTodayEndTime(),
								true);
	            }
	        });
			break;
		case TYPE_LATER:
			taskListView.n();
			titleRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshJobList(true);

				}
			});
			createButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (UiUtils.checkCanCreate(
								TaskActivity.this, null))
						ActivityNavigator.openCreateJob(TaskActivity.this,
							SmartCoverActivity.groupId,SmartCoverActivity.projectId,
								SmartCoverActivity.customerId, "", "", true);

				}
			});
			taskAdapter = new JobListAdapter(TaskActivity.this,currentType,taskListView,itemListener);
			taskAdapter.setChangeListener(new JobListAdapter.ChangeListener() {

				@Override
				public void onChanged(int type) {
					updateCounts();

				}
			});
			taskListView.setAdapter(taskAdapter);
	        taskListView.setSwipeListViewListener(taskAdapter);
	        taskListView.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.a_2() {
				@Override
	                public void a() {
					taskListView.c();
					if(UiUtils.checkCanCreate(TaskActivity.this, null))
						ActivityNavigator.openCreateJob(TaskActivity.this,
								SmartCoverActivity.groupId,SmartCoverActivity.projectId,
								SmartCoverActivity.customerId, "", "", true);
	            }
	        });
			break;
		case TYPE_DONE: // 已完成jobs
			// The done tab has a white background and a load-more footer (emptyView) whose click
			// asks for the next page.
			taskListView.setBackgroundResource(R.color.white);
			taskListView.n();
	        if (this.emptyView == null) {
			this.emptyView = new LoadMoreController2(this, taskListView,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							loadPendingJobs(false);
							}
		
			});
			}
			titleRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadPendingJobs(true);
					
	
				}
			});
	
			createButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (UiUtils.checkCanCreate(
							TaskActivity.this, null))
							ActivityNavigator.openCreateJob(TaskActivity.this,
								SmartCoverActivity.groupId,SmartCoverActivity.projectId,
								SmartCoverActivity.customerId, "", "",
								true);
	
				}
			});
	        this.emptyView = new LoadMoreController2(this, taskListView,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							loadPendingJobs(false);
							}
		
			});
			// 初始化表格
			if (jobItems == null)
				jobItems = new ArrayList<JobListContent.JobItemContent>();
			// When a row is removed, the removal callback drops it from the shared jobItems list
			// and rebinds the adapter, so the list and the page arithmetic in loadPendingJobs stay
			// in step.
			pendingAdapter = new JobListAdapter(TaskActivity.this,
				new JobListAdapter.ItemRemovedListener() {
					@Override
				public void onItemRemoved(JobListContent.JobItemContent item) {
					// 从表格中剔除
					jobItems.remove(item);
					pendingAdapter.setData(jobItems);
					}
				});
			pendingAdapter.setData(jobItems);
			taskListView.setAdapter(pendingAdapter);
	        taskListView.setSectionClass(JobSectionConfig.JobSection.class);
	        // Swiping is turned off and the bottom bar hidden only for this tab. resetList turns
	        // them back on when another tab is chosen.
	        taskListView.setSwipeMode(0);
	        taskListView.a();
	        bottomRoot.setVisibility(View.GONE);
			break;
		case TYPE_ASSIGNED:

			taskListView.n();
			titleRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshJobList(true);
					}
	
			});
			createButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
						if (UiUtils.checkCanCreate(
								TaskActivity.this, null))
								ActivityNavigator.openCreateJob(TaskActivity.this,
									SmartCoverActivity.groupId,SmartCoverActivity.projectId,
									SmartCoverActivity.customerId, "", "",
									true);

						}
					});
				taskAdapter = new JobListAdapter(TaskActivity.this,
						currentType,taskListView,itemListener);
				taskAdapter.setChangeListener(new JobListAdapter.ChangeListener() {
					@Override
					public void onChanged(int type) {
						updateCounts();
	
					}
				});
			taskListView.setAdapter(taskAdapter);
			// The assigned and followed tabs keep pull-to-refresh but set swipe mode 0, after
			// resetList set it to 1.
			taskListView.setSwipeMode(0);
			taskListView.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.a_2() {
				@Override
			        public void a() {
					taskListView.c();
					if(UiUtils.checkCanCreate(TaskActivity.this, null))
						ActivityNavigator.openCreateJob(TaskActivity.this,
								SmartCoverActivity.groupId,SmartCoverActivity.projectId,
								SmartCoverActivity.customerId, "", "", true);
		        }
			});
			break;
		case TYPE_FOLLOWED:
			taskListView.n();
			titleRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The followed tab's refresh button goes to the followed-jobs loader instead
					// of the main job list.
					refreshAssignedJobs(true);
	
					}
				});
				createButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (UiUtils.checkCanCreate(
								TaskActivity.this, null))
						ActivityNavigator.openCreateJob(TaskActivity.this,
							SmartCoverActivity.groupId,SmartCoverActivity.projectId,
								SmartCoverActivity.customerId, "", "",
								true);

				}
			});
			taskAdapter = new JobListAdapter(TaskActivity.this,
					currentType,taskListView,itemListener);
			taskAdapter.setChangeListener(new JobListAdapter.ChangeListener() {
				@Override
				public void onChanged(int type) {
					updateCounts();
	
					}
				});
			taskListView.setAdapter(taskAdapter);
			taskListView.setSwipeMode(0);
			taskListView.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.a_2() {
				@Override
	                public void a() {
					taskListView.c();
					if(UiUtils.checkCanCreate(TaskActivity.this, null))
								ActivityNavigator.openCreateJob(TaskActivity.this,
									SmartCoverActivity.groupId,SmartCoverActivity.projectId,
									SmartCoverActivity.customerId, "", "", true);
			        }
			});
			break;
		}
	}
	
	/**
	 * The page to fetch comes from how many items are already held, 20 per page. A refresh always
	 * asks for page 1. Calls made while a load is in flight are dropped.
	 */
	private void loadPendingJobs(boolean refresh){
		if (loadPendingTask == null) {
			int page = 0;
            if (!refresh) {
                // Integer division: 40 items gives 40/20+1 = 3. A partial last page, such as 45
                // items, also gives 3.
                page = (jobItems.size() / 20 + 1);
            } else {
                page = 1;
            }

            loadPendingTask = new LoadJobsTask(page, refresh);
			loadPendingTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
        }
	}
	
	 /**
	  * Fetches one page of done jobs off the main thread and merges it into jobItems on the main
	  * thread.
	  */
	 public class LoadJobsTask extends AsyncTask<Void, Void, Void> {

	        private JobListContent result = null;
	        private int page = 1;
	        private boolean refresh = false;

	        LoadJobsTask(int page, boolean refresh) {
	            this.page = page;
	            this.refresh = refresh;
	        }

	        @Override
	        protected Void doInBackground(Void... params) {
	            // Asks for 20 items per page; the page arithmetic in loadPendingJobs and
	            // onPostExecute relies on this size.
	            result = ApiClient
	                    .getJobList(
	                            currentUser.getId(),
	                            currentUser.getToken(),
	                            20,
	                            page, true, false, false);
	            return null;
	        }

	        @Override
	        protected void onPreExecute() {
	            // Page 1 uses the title spinner; later pages show loading in the footer instead.
	            if (page == 1) {
	                startRotateAni(rightRotateImage);
	                rightFailImage.setVisibility(View.INVISIBLE);
	            } else if (page > 1) {
	                emptyView.showLoading();
	            }
	            super.onPreExecute();
	        }

	        @Override
	        protected void onPostExecute(Void result) {
	            // Cleared first so that a new load can start even if the result fails.
	            loadPendingTask = null;
	            rightRotateImage.clearAnimation();
	            if (UiUtils.checkResult(this.result, TaskActivity.this, false)
	                    && this.result.getData() != null) {

	                if (page == 1) {
	                    // Page 1 replaces the list. The success toast appears only when there was
	                    // data to replace, not on the first load.
	                    if (!jobItems.isEmpty()) {
	                        com.jalvenix.base.UiUtils.showToast("刷新成功", 10);
	                    }
	                    jobItems.clear();
	                }

	                if (currentType == TYPE_DONE) {
	                    // Fewer than 20 items means this was the last page, so the footer is
	                    // hidden. Only on a refresh is that size also taken as the done count.
	                    // Example: 7 items gives a done count of 7, and header 2 animates to 7.
	                    if (this.result.getData().size() < 20) {
	                        if (refresh) {
	                            DataService.getInstance()
	                                    .setDoneCount(this.result.getData().size());
	                            animateCount(
	                                    2,this.result.getData()
	                                            .size());
	                        }
	                        emptyView.hide();
	                    } else {
	                        emptyView
	                                .showLoadMore();
	                    }
	                }

	                jobItems.addAll(this.result.getData());
	                pendingAdapter.setData(jobItems);
	            } else {
	                // On failure, page 1 shows the fail icon and a toast. A later page shows the
	                // load-more footer again, so the user can retry.
	                if (currentType == TYPE_DONE) {
	                    if (page == 1) {
	                        rightFailImage.setVisibility(View.VISIBLE);
	                        com.jalvenix.base.UiUtils.showToast("刷新失败，请检查网络或重试", 10);
	                    } else if (page > 1) {
	                        emptyView.showLoadMore();
	                    }
	                }
	            }
	            super.onPostExecute(result);
	        }

	    }
	
	//刷新关注的jobs，type==5
	private void refreshAssignedJobs(final boolean showRefresh){
		// Loads followed jobs into DataService and then refreshes the view. The spinner, toasts
		// and fail icon appear only if showRefresh was true when the loader was first created.
		if (rotateRefreshTask == null) {
			rotateRefreshTask = new UserInfoLoader();
			rotateRefreshTask.setListener(new RequestListener() {
				
				@Override
				public void onStart() {
					if(showRefresh){
						startRotateAni(rightRotateImage);
						rightFailImage
					    .setVisibility(View.INVISIBLE);
					}
				}
				
				@Override
				public void onResult(BaseContent result) {
					rightRotateImage.clearAnimation();
					JobListContent jobsList = (JobListContent) result;
					if (UiUtils.checkResult(result, TaskActivity.this, false)
							&& jobsList.getData() != null) {
						if(showRefresh)
							com.jalvenix.base.UiUtils.showToast("刷新成功", 10);
						DataService.getInstance().setFollowedJobs(jobsList.getData());
						refreshView();
					} else {
						if(showRefresh){
							rightFailImage.setVisibility(View.VISIBLE);
							com.jalvenix.base.UiUtils.showToast("刷新失败，请检查网络或重试", 10);
						}
					}
				}
			});
			rotateRefreshTask.execute();
		}else{
			if(rotateRefreshTask.isRunning() == false)
				rotateRefreshTask.execute();
		 }
		
	}
	
	/**
	 * Reloads the main job list and redraws the current tab. A null payload counts as failure and
	 * keeps the stored jobs.
	 */
	public void refreshJobList(final boolean showRefresh){
		if(syncTask == null){
			syncTask = new CompanyListLoader();
			syncTask.setListener(new RequestListener() {
				
				@Override
				public void onStart() {
					if(showRefresh){
						startRotateAni(rightRotateImage);
						rightFailImage
					    .setVisibility(View.INVISIBLE);
					}
				}
				
				@Override
				public void onResult(BaseContent result) {
					JobListContent jlc = (JobListContent)result;
					rightRotateImage.clearAnimation();
					if(UiUtils.checkResult(result, TaskActivity.this, false) && jlc.getData() != null){
						if (showRefresh)
							com.jalvenix.base.UiUtils.showToast("刷新成功", 10);
						DataService.getInstance().setJobs(jlc.getData());
						refreshView();
					}else{
						if(showRefresh){
							rightFailImage.setVisibility(View.VISIBLE);
							com.jalvenix.base.UiUtils.showToast("刷新失败，请检查网络或重试", 10);
						}
					}
				}
			});
			syncTask.execute();
		}else{
			if(syncTask.isRunning() == false)
				syncTask.execute();
		}
	}
	
	/**
	 * Builds one label per tab in tab order: list sizes for four tabs and the stored done count
	 * for the done tab.
	 */
	private void refreshSummaries(){
		summaryTexts.clear();
		summaryTexts.add(DataService.getInstance().getTodayJobs().size() + "\n今日待办");
		summaryTexts.add(DataService.getInstance().getLaterJobs().size() + "\n以后");
		summaryTexts.add(DataService.getInstance().getDoneCount() + "\n已完成");
		summaryTexts.add(DataService.getInstance().getAssignedJobs().size() + "\n分给别人");
		summaryTexts.add(DataService.getInstance().getFollowedJobs().size() + "\n关注");
	}
	
	/**
	 * The done tab loads page 1 only when it holds nothing. A size that is a multiple of 20 (for
	 * example 40) may have more pages, so the load-more footer is shown. Other tabs just redraw
	 * from DataService.
	 */
	public void refreshView(){
		if(currentType == TYPE_DONE){
			if(jobItems.isEmpty())
				loadPendingJobs(true);
			else if(jobItems.size() % 20 == 0)
				emptyView.showLoadMore();
		}else{
			taskAdapter.notifyDataSetChanged();
		}
		refreshSummaries();
	}
	
	/**
	 * One full counter-clockwise turn per second around the view's centre, repeating until
	 * clearAnimation is called in the loaders' result handlers.
	 */
	public void startRotateAni(View v)
    {
        RotateAnimation rotateanimation = new RotateAnimation(0F, -360F,
                Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        rotateanimation.setDuration(1000L);
        rotateanimation.setRepeatCount(-1);
        rotateanimation.setInterpolator(new LinearInterpolator());
        rotateanimation.setRepeatMode(Animation.RESTART);
        v.startAnimation(rotateanimation);
    }
	
	/**
	 * Opens the voice input dialog. Its submitted text is turned into a JobDetailContent and
	 * passed to the create-job screen.
	 */
	public void showCreateDialog() {
		VoiceInputDialog dialog = new VoiceInputDialog(TaskActivity.this,
				false, new VoiceInputDialog.ContentSubmitListener() {

					@Override
					public void onSubmit(String content,
							ArrayList<String> resource,
							ArrayList<String> resourceLength) {
						// Empty text is ignored. The resource lists are copied into new lists
						// before being stored on the job.
						if (!content.equals("")) {
							ArrayList<String> res = new ArrayList<String>();
							res.addAll(resource);
							ArrayList<String> resLen = new ArrayList<String>();
							resLen.addAll(resourceLength);
							String timeStr = DateParser
									.parseTime(TaskActivity.this,content);
							JobDetailContent jobContent = new JobDetailContent();
							jobContent.setContent(content);
							jobContent.setResource(res);
							jobContent.setResource_length(resLen);
							jobContent.setFrom_group_id(SmartCoverActivity.groupId);
							jobContent.setProject_id(SmartCoverActivity.projectId);
							jobContent.setCustomer_id(SmartCoverActivity.customerId);
							DateTime dt;
							// A time found in the text sets the start, and the end is one hour
							// later. Spillover carries into the next day, so a start at 23:30 ends
							// at 00:30 the next day.
							if (!timeStr.equals("")) {
								jobContent.setStart_date(timeStr);
								dt = new DateTime(timeStr);
								DateTime endTime = dt.plus(0, 0, 0, 1, 0, 0, 0,
										DateTime.DayOverflow.Spillover);
								jobContent
										.setEnd_date(endTime
												.format("YYYY-MM-DD hh:mm:ss"));
							} else {
								// With no time found, only the today tab fills in today's range;
								// other tabs leave the dates unset.
								if (currentType == TYPE_TODAY) {
									jobContent.setEnd_date(com.jalvenix.base.UiUtils
											.getTodayEndTime());
									jobContent.setStart_date(com.jalvenix.base.UiUtils
											.getTodayStartTime());
								}
							}

							ActivityNavigator.openCreateJobWithContent(TaskActivity.this,
									jobContent, true);
						}
		
					}
				});
		dialog.show();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// While the tree overlay is open, it takes every result and none of the handling below
		// runs.
		if(treeView != null)
			treeView.handleActivityResult(requestCode, resultCode, data);
		else{
			// Request 22 with result 6 carries the chosen group, project and customer. These are
			// stored on SmartCoverActivity's static fields and saved.
			if(requestCode == 22 && resultCode == 6){
		        //选择群、项目、客户的反馈信息
				SmartCoverActivity.groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
		        // An empty group id is replaced by "PRIVATE_JOB_ID".
		        if (SmartCoverActivity.groupId.equals(""))
		        	SmartCoverActivity.groupId = "PRIVATE_JOB_ID";
		        SmartCoverActivity.projectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
		        SmartCoverActivity.customerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
		        SmartCoverActivity.saveLastTaskTarget();
			}
		// Result codes 5, 3 and 6 only redraw. Code 51 also reloads the current tab's source. Code
		// 2 patches one job's times and reminders in the adapter without a reload.
		if(resultCode == 5 || resultCode == 3 || resultCode == 6)	
			refreshView();
		else if(resultCode == 51){
			refreshView();
			if(currentType == TYPE_DONE)
				loadPendingJobs(false);
			else if(currentType == TYPE_FOLLOWED)
				refreshAssignedJobs(false);
		else
			refreshJobList(false);	
		}
		else if(resultCode == 2){
			// Any of these extras may be missing; they are passed to updateJobTime exactly as
			// read.
			String endTime = data.getStringExtra("INTENT_JOB_END_TIME_KEY");
			String startTime = data.getStringExtra("INTENT_JOB_START_TIME_KEY");
			ArrayList<String> reminders = data.getStringArrayListExtra("INTENT_JOB_REMIND_KEY");
			String id = data.getStringExtra("INTENT_JOB_ID_KEY");
			if(taskAdapter != null)
				taskAdapter.updateJobTime(id, startTime, endTime, reminders);
		}
		}
	}
	
	@Override
	public void onEventReceived(int what, Object event) {
		super.onEventReceived(what, event);
		
		if (what  == 0 && event instanceof HashMap<?, ?>) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> obj = (HashMap<String, String>) event;
			String idStr = obj.get("offlineTaskId");
			String onlineId = obj.get("onlineTaskId");
			if(taskAdapter != null)
				taskAdapter.replaceTaskId(idStr, onlineId);
		}else if(what == 6)
			refreshView();
		else if(what == 9)
			refreshBadge();
	}
	
	/**
	 * Sets both views of a pair to the same number. The first is tagged as showing and the second
	 * is moved up by its own height. Size 46 selects the highlight color; every call here passes
	 * 20.
	 */
	private void setCountText(int pos,int size,int num){
		TextView t1 = countTexts[pos*2];
		t1.setText("" + num);
		t1.setTag(true);
		t1.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
		t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		TextView t2 = countTexts[pos*2+1];
		t2.setTag(false);
		t2.setText("" + num);
		t2.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
		t2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		if(size == 46){
			t1.setTextColor(0xff3ba9ff);
			t2.setTextColor(0xff3ba9ff);
		}else{
			t1.setTextColor(0xff3d3d3d);
			t2.setTextColor(0xff3d3d3d);
		}
		ViewHelper.setTranslationY(t2,-t2.getHeight());
	}
	
	/**
	 * Caps num at 9999 and reads the previous value from whichever view of the pair is tagged as
	 * showing. The new number goes into the other view and the two views swap tags.
	 */
	private void animateCount(int pos,int num){
		if(num > 9999)
			num = 9999;
		TextView t1 = countTexts[pos*2];
		TextView t2 = countTexts[pos*2+1];
		int lastNum;
		// If the second view is the one showing, t1 and t2 are swapped so that t1 always means the
		// outgoing view.
		if((Boolean)t1.getTag() == true)
			lastNum = com.jalvenix.base.UiUtils.parseInt(t1.getText().toString(),0);
		else{
			lastNum = com.jalvenix.base.UiUtils.parseInt(t2.getText().toString(),0);
			t1 = countTexts[pos*2+1];
			t2 = countTexts[pos*2];
		}
		// An unchanged value plays no animation and leaves the tags as they were.
		if(lastNum == num)
			return;
		t1.setTag(false);
		t2.setTag(true);
		t2.setText("" + num);
		long offset = 300;
		// Decrease, for example 5 to 3: the new view starts one height above and drops into place
		// while the old one drops out below. An increase mirrors this upwards.
		if(num < lastNum){
			ViewHelper.setTranslationY(t2,-t2.getHeight());
			ViewPropertyAnimator.animate(t2).translationY(0).setDuration(offset).setListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
			ViewPropertyAnimator.animate(t1).translationY(t1.getHeight()).setDuration(offset);
		}else{
			// Increase, for example 3 to 5: the new view starts one height below and rises into
			// place while the old one rises out above.
			ViewHelper.setTranslationY(t2,t2.getHeight());
			ViewPropertyAnimator.animate(t2).translationY(0).setDuration(offset).setListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
			ViewPropertyAnimator.animate(t1).translationY(-t1.getHeight()).setDuration(offset);
		}
	}
	
	/**
	 * Runs 500 ms later on the tab strip's handler, reading all five counts from DataService.
	 * Today's count is capped at 99, so 100 or more shows 99, while the other headers cap at 9999
	 * in animateCount.
	 */
	private void updateCounts(){
		indicatorTab.postDelayed(new Runnable() {
			@Override
			public void run() {
				int time = DataService.getInstance().getTodayJobs().size();
				if(time >= 100)
					time = 99;
				animateCount(0,time);
				animateCount(1, DataService.getInstance().getLaterJobs().size());
				animateCount(2, DataService.getInstance().getDoneCount());
				animateCount(3, DataService.getInstance().getAssignedJobs().size());
				animateCount(4, DataService.getInstance().getFollowedJobs().size());
			}
		}, 500);
	}
	
	/**
	 * The badge is hidden when there are no unread task feeds. Counts above 99 show as "99+", so
	 * 150 displays "99+".
	 */
	public void refreshBadge(){
		int sum = FeedManager.getUnreadCount("TYPE_FEED_TASK");
		if (sum > 0)
		feedNumText.setVisibility(View.VISIBLE);
		else
		feedNumText.setVisibility(View.INVISIBLE);
		if (sum > 99)
		feedNumText.setText("99+");
		else
		feedNumText.setText(sum + "");
	}
	
	/**
	 * Does nothing while an overlay is already open. The tree view gets the task root as its
	 * container, and the row's job-done template id.
	 */
	private void showTreeView(JobItemContent item){
		if(treeView == null){
			treeView = new TreeView(this, taskRoot, item.getJobDoneTemplateId(), item, this);
			treeView.show(true);
		}
	}
	

	/**
	 * Passes the tree view's edited job to the current adapter so that its row is replaced in
	 * place.
	 */
	@Override
	public void onItemUpdated(String jobId, Object newItem) {
		JobItemContent jobItem = (JobItemContent)newItem;
		taskAdapter.updateJobItem(jobItem, jobId);
	}

	/**
	 * Clears the field only when the overlay is no longer shown, which lets the next row open a
	 * new one. The list is redrawn to show any changes.
	 */
	@Override
	public void onTreeViewDismissed(boolean shown) {
		if(shown == false){
			treeView = null;
			taskAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onTreeViewShown(boolean shown) {
		//nothing to do
	}
	
	/**
	 * Back closes an open tree overlay first; only when none is open does the key reach the base
	 * activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && treeView != null) {
			treeView.dismiss(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
	}



}
