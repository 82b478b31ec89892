/*
 * Runs the "today" cover page: it builds the swipeable task list, the title bar with a connection
 * status, and a quick-create button, and it reacts to task updates and job-tree callbacks. Refresh
 * and resume start background AsyncTasks for the recommended pictures (at most once per successful
 * day), the working count (kept in a static field read through getWorkingCount) and today's
 * check-in list. Each task is stored in a field that stays non-null while it runs, so only one of
 * each runs at a time; onPostExecute resets the field. A check-in dialog callback stores the
 * remark, item and locations, and onActivityResult uses them to submit a check-in when request 8
 * returns OK. onCreateView must run before onResume, because onResume uses views created there.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.jalvenix.activity.SmartCoverActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.LocationBase.LocationContent;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.adapter.TodayTaskAdapter;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.CheckinListContent.CheckinItemContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.RecommendPicsContent;
import com.jalvenix.content.WorkingCountContent;
import com.jalvenix.content.WorkingCountContent.IndexWorkingCountContent;
import com.jalvenix.custom.AutoAjustSizeTextView;
import com.jalvenix.custom.CheckinDialog;
import com.jalvenix.custom.CheckinDialog.CheckinCallback;
import com.jalvenix.custom.SmartCoverNewButton;
import com.jalvenix.custom.treeview.TreeView;
import com.jalvenix.custom.treeview.TreeView.TreeViewListener;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.ChatService;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.util.HashMap;
import java.util.TimeZone;

public class SmartCoverTodayFragment extends SmartCoverBaseFragment implements TreeViewListener {

	private LayoutInflater inflater;
	
	private RelativeLayout todayRoot;
	private TextView timeText;
	private SwipeListView todayList;
	private RelativeLayout emptyRoot;
	private RelativeLayout emptyTaskLayout;
	private RelativeLayout timeDivider;
	private ImageView titleLineImg;

	private RelativeLayout rightBtnLayout;
	private ImageView rightIcon;
	private RelativeLayout leftBtnLayout;
	private ImageView leftIcon;
	
	private RelativeLayout clickToSettingLayout;
	private TextView networkStateText;

	private TodayTaskAdapter todayAdapter;

	/**
	 * Static so the value outlives fragment instances; only WorkingCountTask writes it, and only
	 * after its result passes UiUtils.checkResult.
	 */
	private static WorkingCountContent workingCount = null;
	private WorkingCountTask workingCountTask;

	/**
	 * AppConfigs key that holds the YYYY-MM-DD date on which the check-in dialog was last shown;
	 * while it equals today, checkCheckinDialog starts no fetch.
	 */
	private static String todayCheckDialogKey = "is_today_show_check_dialog";
	private CheckinDialog checkinDialog;
	/**
	 * Remark captured by the check-in dialog callback, read when request 8 comes back OK.
	 */
	private String pendingRemark;
	private CheckinItemContent checkinItem;

	private View titleView;
	private AutoAjustSizeTextView companyNameText;

	private RecommendPicsTask recommendPicsTask;
	/**
	 * Day of the last successful recommend-pictures load; null until then, so the first
	 * refreshData always starts a fetch.
	 */
	private DateTime lastRecommendDate;
	private String androidRecommendUrl;
	// 数据模型
	private RecommendPicsContent recommendPics;

	/**
	 * Time in milliseconds of the last sync request; starting at 0 makes the first syncIfStale
	 * call sync.
	 */
	private Long lastCheckTime = 0l;

	private SmartCoverActivity coverActivity;

	private SmartCoverNewButton newButton;
	
	@Override
	public void setupData(GroupsBaseActivity activity, Object bundle,
			int pageIndex, TabPagerAdapter pageState) {
		// Only the activity, index and pager state are kept; the data argument is ignored.
		super.bindActivity(activity, pageIndex, pageState);
	}
	
	public void setActivity(GroupsBaseActivity activity){
		this.activity = activity;
	}

	@Override
	public void refreshData(boolean isFromCreate) {
		// With a last load on an earlier day or none at all, a fetch starts unless one is already
		// running; a load earlier today skips it.
		if (lastRecommendDate == null || !lastRecommendDate.isSameDayAs(DateTime.today(TimeZone.getDefault()))){
			if(recommendPicsTask == null) {
				recommendPicsTask = new RecommendPicsTask();
				recommendPicsTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		}
		syncIfStale();
		ChatService.getInstance().refresh();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// While a job tree is open it receives every activity result, and the fragment's own
		// handling below is skipped.
		if(jobTreeView!=null) {
			jobTreeView.handleActivityResult(requestCode, resultCode, data);
		}
		else {
			
			super.onActivityResult(requestCode, resultCode, data);

			// The remark is passed through UiUtils.getValidPath; a null or empty result means
			// nothing is submitted. A fresh item from fillCheckinItem replaces the one the dialog
			// callback stored.
			if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
				String remark = UiUtils.getValidPath(pendingRemark);
				if (remark != null && !remark.equals("")) {
					checkinDialog.dismiss();
					fillCheckinItem();
					ActivityNavigator.openCheckinSubmit(activity, remark, null, checkinItem);
				}
				
			}
			else if(requestCode == 77 && resultCode == Activity.RESULT_OK) {
				// Request 77 reopens the check-in dialog with the item returned in the intent;
				// this dialog's result callback does nothing, and only a successful finish redraws
				// the list.
				CheckinItemContent checkinItem = (CheckinItemContent) data.getSerializableExtra("INTENT_CHECK_IN_SUBMIT_DATA_KEY");
				checkinDialog = new CheckinDialog(activity, new CheckinCallback() {
					@Override
					public void onCheckinResult(String remark, CheckinItemContent checkinItem, LocationContent checkinLocation, LocationContent lastLocation) {
						
					}

					@Override
					public void onCheckinDone(boolean success) {
						if(success) {
							todayAdapter.notifyDataSetChanged();
						}
					}
				}, checkinItem);
				checkinDialog.show();
			}
		}
	}

	public TodayTaskAdapter getTodayAdapter() {
		return todayAdapter;
	}

	/**
	 * Builds a new check-in item with type "1", upload type "on", the login user's and company's
	 * ids, and the current local time. is_force is "0" when a check-in location exists and "1"
	 * otherwise. Only when checkinLocation is non-null are longitude, latitude and address copied,
	 * and they are taken from lastLocation.
	 */
	private void fillCheckinItem() {
		checkinItem = new CheckinItemContent();
		checkinItem.setType("1");
		checkinItem.setUpload_type("on");
		checkinItem.setUser_id(activity.loginUser.getId());
		checkinItem.setCompany_id(activity.loginUser
				.getCom_info().getId());

		checkinItem.setTime(DateTime.now(TimeZone.getDefault()).format(
				"YYYY-MM-DD hh:mm:ss"));

		checkinItem.setDevice_name(UiUtils.getDeviceName());
		checkinItem.setDevice_no(UiUtils.getDeviceNo());

		if (checkinLocation != null) {
			checkinItem.setIs_force("0");
		} else {
			checkinItem.setIs_force("1");
		}

		if (checkinLocation != null) {
			checkinItem.setLng("" + lastLocation.getLongitude());
			checkinItem.setLat("" + lastLocation.getLatitude());
			checkinItem.setLocation(lastLocation.getAddress());
		}
	}
	
	/**
	 * Does nothing unless the login user, company info and company name are all present. A status
	 * suffix ("连接中..." while connecting, "未连接" for the two failure states) narrows the name to
	 * 195dp; with no suffix the name gets 230dp.
	 */
	public void refreshCompanyTitle() {
		if (activity.loginUser != null && activity.loginUser.getCom_info() != null 
				&& activity.loginUser.getCom_info().getCompany_name() != null) {
			String companyName = activity.loginUser.getCom_info().getCompany_name();
			companyNameText.setText(companyName);
		
			String state = DataService.getInstance().socketState;
			if (state.equals("SOCKET_CONNECT_START")) {
				if (DataService.getInstance().isConnecting()) {
					companyNameText.setMaxWidth(UiUtils.dip2px(195));
					networkStateText.setText("(连接中...)");
				}
				else {
					companyNameText.setMaxWidth(UiUtils.dip2px(230));
					networkStateText.setText("");
				}
			}
			else if(state.equals("SOCKET_CONNECT_FIAL") 
					||state.equals("SOCKET_CONNECT_NONE_FAIL")) {
				companyNameText.setMaxWidth(UiUtils.dip2px(195));
				networkStateText.setText("(未连接)");
			}
			else {
				companyNameText.setMaxWidth(UiUtils.dip2px(230));
				networkStateText.setText("");
			}
		}
	}
	
	public void refreshNewButton() {
		newButton.refresh();
	}

	/**
	 * setupData must run first, because the adapter and setupNewButton are built with the activity
	 * field.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = this.inflater.inflate(R.layout.fragment_smart_cover_today, container, false);
		
		titleView = view.findViewById(R.id.today_title);

		todayRoot = (RelativeLayout) view;
		todayRoot.setBackgroundColor(Color.WHITE);
		timeText = (TextView) view.findViewById(R.id.today_time);
		todayList = (SwipeListView) view.findViewById(R.id.today_list);
		setupSearchButton(view);
		emptyRoot = (RelativeLayout) view.findViewById(R.id.today_empty_root);
		timeDivider = (RelativeLayout) view.findViewById(R.id.today_time_divider);
		titleLineImg = (ImageView)view.findViewById(R.id.title_line_img);
		titleLineImg.setVisibility(View.GONE);
		emptyTaskLayout = (RelativeLayout) view.findViewById(R.id.today_empty_task);
		emptyTaskLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openTaskCreate(activity, 2);
			}
		});
		
		// The footer is added before setAdapter, since ListView on older platform levels only
		// accepts footers before an adapter is set.
		View footView = inflater.inflate(
				R.layout.foot_smart_cover_task, null);
		LinearLayout footRoot = (LinearLayout) footView.findViewById(R.id.foot_root);
		todayList.addFooterView(footView);
		
		todayAdapter = new TodayTaskAdapter(
				activity, todayList, jobItemListener);

		// A count above 0 shows the list and the time divider; 0 hides both and shows the empty
		// placeholder.
		todayAdapter.setOnCountChangedListener(new TodayTaskAdapter.OnCountChangedListener() {
			@Override
			public void onCountChanged(int count) {
				if (count > 0) {
					todayList.setVisibility(View.VISIBLE);
					emptyRoot.setVisibility(View.GONE);
					timeDivider.setVisibility(View.VISIBLE);
				} else {
					todayList.setVisibility(View.GONE);
					emptyRoot.setVisibility(View.VISIBLE);
					timeDivider.setVisibility(View.GONE);
				}
			}
		});
		
		todayAdapter.notifyDataSetChanged();

		todayList.setSwipeListViewListener(todayAdapter);
		todayList.setAdapter(todayAdapter);
		todayList.setSwipeMode(1);
		todayList.setSwipeActionLeft(0);
		todayList.setSwipeActionRight(3);
		// The left offset is 80dp converted to pixels for the device density.
		todayList.setOffsetLeft(UiUtils.dp2px(getActivity().getApplicationContext(), 80));
		todayList.setOffsetRight(0);
		todayList.setAnimationTime(0);

		companyNameText = (AutoAjustSizeTextView) view.findViewById(R.id.user_company_name);
		
		rightBtnLayout = (RelativeLayout) view.findViewById(R.id.right_btn);
		rightIcon = (ImageView) view.findViewById(R.id.right_icon);
		rightBtnLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newButton.toggle();
			}
		});
		
		leftBtnLayout = (RelativeLayout) view.findViewById(R.id.left_btn);
		leftIcon = (ImageView) view.findViewById(R.id.left_icon);
		
		leftBtnLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openLeftMenu(activity, "");
				
			}
		});
		
		
		newButton = (SmartCoverNewButton) view.findViewById(R.id.smart_cover_new_button);
		setupNewButton();
		
		clickToSettingLayout = (RelativeLayout) view.findViewById(R.id.click_to_setting_btn);
		// A reconnect happens only in one of the two failure states; in any other state the tap
		// does nothing. The cast requires the host to be a SmartCoverActivity.
		clickToSettingLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String state = DataService.getInstance().socketState;
				if (state.equals("SOCKET_CONNECT_FIAL") || state.equals("SOCKET_CONNECT_NONE_FAIL")) {
					DataService.getInstance().reconnect(false);
					((SmartCoverActivity)activity).scheduleTimeSync(true);
				}
			}
		});
		
		networkStateText = (TextView) view.findViewById(R.id.network_state_text);
		
		return view;
	}

	/**
	 * Fetches today's check-ins only when the "考勤" module is enabled and the stored date is empty
	 * or from another day. Once the dialog has been shown today, later resumes skip the request.
	 */
	private void checkCheckinDialog() {
		String todayDate = DateTime.now(
				TimeZone.getDefault()).format(
						"YYYY-MM-DD");
		
		if (DataService.getInstance().isModuleEnabled("考勤")) {
			if (AppConfigs.getString(todayCheckDialogKey).equals("")
					|| !AppConfigs
							.getString(todayCheckDialogKey).equals(
									todayDate)) {
				if(checkinListTask==null) {
					checkinListTask = new CheckinListTask(todayDate);
					checkinListTask.execute();
				}
			}
		}
	}
	
	/**
	 * 是否在签到范围
	 */
	private boolean isInCheckinTime() {
		// Passes the current local time of day, as hh:mm:ss, to DataService, which decides whether
		// check-in is allowed now.
		String pageTime = DateTime.now(TimeZone.getDefault()).format("hh:mm:ss");
		return DataService.getInstance().isCheckinTime(pageTime);
	}

	private void setupSearchButton(View view) {
		final View searchButton = view.findViewById(R.id.search_button);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((SmartCoverActivity) activity).animateCover(titleView
						.getHeight(), todayRoot, searchButton, true);
			}
		});
	}

	/**
	 * Routes a chosen app by its type. "3" opens app creation and "6" opens the app template. "1"
	 * opens a web page: a create URL built from the module name when there is one, else the app's
	 * jump URL. Any other type goes to handleQuickAction by name.
	 */
	private void setupNewButton() {
		newButton.setLayoutInflater(activity);
		newButton.init();
		newButton.setListener(new SmartCoverNewButton.OnNewButtonListener() {
			@Override
			public void onAppClick(ApplicationConfigItem config) {
				String configName = config.getName();
				// APP添加
				if (config.getType().equals("3")) {
					ActivityNavigator.openAppCreate((Activity)activity, config.getApp_id(),
							(ExcelAppModuleContent) null, true);				
				}
				// APP 模板添加
				else if (config.getType().equals("6")) {
					ActivityNavigator.openAppTemplate((Activity)activity, config.getApp_id(),
							(ExcelAppModuleContent) null);				
				}
				else if(config.getType().equals("1")){ //h5应用
					
					if(!TextUtils.isEmpty(config.getModule())) {
							String jumpUrl = "https://web.hybrid.example/mobile/hybrid/" + config.getModule() + "/create";
							ActivityNavigator.openWebPage(activity, jumpUrl, config.getName());
					}
					else {
						ActivityNavigator.openWebPage(activity, config.getAppJumpUrl(), configName);
					}
				}
				else {
					SmartCoverActivity.handleQuickAction(activity, configName);
				}
			}

			@Override
			public void onExpand() {
				// Expanded, the root fills the screen height minus the status bar; collapsed,
				// another 50dp is taken off.
				int height = UiUtils.getScreenHeight((Context) activity, 0) - UiUtils.getStatusBarHeight(activity);
				setViewHeight(todayRoot, height);
			}

			@Override
			public void onCollapse() {
				int height = UiUtils.getScreenHeight((Context) activity, 0) - UiUtils.getStatusBarHeight(activity) - UiUtils.dip2px(50);
				setViewHeight(todayRoot, height);
			}
			
		});
	}
	
	private void setViewHeight(View view, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
	}

	/**
	 * && binds tighter than ||, so this is true when the list has no children, or when the first
	 * visible position is 0 and its view's top is exactly 0.
	 */
	public boolean isListAtTop() {
		return (todayList.getChildCount() == 0)
				|| (todayList.getFirstVisiblePosition() == 0)
				&& (todayList.getChildAt(0).getTop() == 0);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Refreshes the title, list and date first, then starts the background work.
		if (activity.loginUser != null) {
			refreshCompanyTitle();
		}
		if (todayAdapter != null) {
			todayAdapter.notifyDataSetChanged();
		}
		
		timeText.setText(UiUtils.getTodayDateText());
		
		syncIfStale();
		
		// Starts a working-count fetch only if none is running; the task clears the field when it
		// finishes.
		if(workingCountTask==null) {
			workingCountTask = new WorkingCountTask();
			workingCountTask.execute();
		}
		
		// 检测签到
		checkCheckinDialog();
	}

	public static IndexWorkingCountContent getWorkingCount() {
		if (workingCount != null && workingCount.getData() != null) {
			return workingCount.getData();
		}
		return null;
	}

	/**
	 * Throttles syncs to one per 30 seconds. With lastCheckTime 0 the first call syncs; a call 10
	 * seconds later is skipped. While DataService is connecting the timestamp is not updated, so
	 * the next call tries again.
	 */
	private void syncIfStale() {
		if (System.currentTimeMillis() - lastCheckTime > 30000L
				&& !DataService.getInstance().isConnecting()) {
			lastCheckTime = System.currentTimeMillis();
			DataService.getInstance().syncData();
		}
	}

	public void reloadAdapter() {
		todayAdapter.reload();
	}

	/**
	 * Actions 9, 6 and 5 only redraw the list. Action 0 with a HashMap swaps the task's offline id
	 * for its online id. Any other action is ignored.
	 */
	public void onTaskUpdate(int action, Object o) {

		if(action == 9) {
			todayAdapter.notifyDataSetChanged();
		}
		else if(action == 0 && o instanceof HashMap) {
			HashMap hashMap = (HashMap) o;
			String offlineTaskId = (String)hashMap.get("offlineTaskId");
			String onlineTaskId = (String)hashMap.get("onlineTaskId");
			if(todayAdapter!=null) {
				todayAdapter.replaceTaskId(offlineTaskId, onlineTaskId);
			}
		}
		else if(action == 6) {
			todayAdapter.notifyDataSetChanged();
		}
		else if (action == 5) {
			todayAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Non-null exactly while a job tree is open; showJobTree sets it and onTreeViewDismissed
	 * clears it.
	 */
	private TreeView jobTreeView = null;
	private JobItemListener jobItemListener = new JobItemListener() {
		@Override
		public void onJobSelected(JobItemContent jobTemplate) {
			showJobTree(jobTemplate);
		}
	};
	
	/**
	 * Opens a tree only if none is showing; the cast requires the host to be a SmartCoverActivity.
	 */
	public void showJobTree(final JobItemContent jobTemplate)
	{
		if(jobTreeView == null)
		{
			jobTreeView = new TreeView(activity, ((SmartCoverActivity)activity).getCoverRoot(), jobTemplate.getJobDoneTemplateId(), jobTemplate, SmartCoverTodayFragment.this);
			jobTreeView.show(true);
		}
	}
	
	/**
	 * Returns true if a tree existed. The field stays set until the tree reports its dismissal
	 * through onTreeViewDismissed.
	 */
	public boolean dismissJobTree()
	{
		boolean dismissed = false;
		
		if(jobTreeView!=null) {
			jobTreeView.dismiss(true);
			dismissed = true;
		}
		
		return dismissed;
	}
	
	public boolean isJobTreeShowing() {
		return jobTreeView!=null;
	}

	@Override
	public void onItemUpdated(String type, Object maplet) {
		// The tree passes the updated job as an Object; the cast assumes it is a JobItemContent.
		JobItemContent rootContent = (JobItemContent)maplet;
		todayAdapter.updateJob(rootContent, type);
	}
	
	@Override
	public void onTreeViewDismissed(boolean targetPageNull) {
		// When targetPageNull is true the reference is kept, so isJobTreeShowing still reports
		// true.
		if(!targetPageNull) {
			jobTreeView = null;
			todayAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onTreeViewShown(boolean show) {
		
	}

	public TextView getAdapterHeaderView() {
		return todayAdapter.getHeaderView();
	}

	/**
	 * Both locations are written by the check-in dialog callback and read by fillCheckinItem.
	 */
	private LocationContent checkinLocation = null;
	private LocationContent lastLocation = null;
	private CheckinListTask checkinListTask = null;
	
	
	/**
	 * Fetches the check-in list for one date off the main thread. onPostExecute shows the dialog
	 * only if the result passes checkResult, the module is still enabled, the list is null or
	 * empty, the current time is within check-in hours, and the adapter allows check-in.
	 */
	private class CheckinListTask extends AsyncTask {

		private CheckinListContent checkinList;
		private String checkinDate;

		public CheckinListTask(String checkinDate) {
			this.checkinDate = checkinDate;
		}

		@Override
		protected Object doInBackground(Object... params) {
			checkinList = ApiClient
					.getCheckinList(this.checkinDate);

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(Object result) {
			// The field is cleared first, so a later resume can start a new check whatever the
			// outcome.
			checkinListTask = null;
			if (UiUtils.checkResult(checkinList, activity, false) && DataService.getInstance().isModuleEnabled("考勤")
					&& (checkinList.getData() == null || checkinList.getData().isEmpty())
					//是否在可以签到的时间段
					&& (isInCheckinTime())
					&& (todayAdapter.shouldShowCheckin())) {
				
				checkinDialog = new CheckinDialog(activity,
						new CheckinCallback() {
					@Override
					public void onCheckinResult(String remark,
							CheckinItemContent checkinItem,
							LocationContent checkinLocation,
							LocationContent lastLocation) {
						
						
						pendingRemark = remark;
						SmartCoverTodayFragment.this.checkinItem = checkinItem;
						SmartCoverTodayFragment.this.checkinLocation = checkinLocation;
						SmartCoverTodayFragment.this.lastLocation = lastLocation;
					}
					
					@Override
					public void onCheckinDone(boolean success) {
						if(success) {
							todayAdapter.notifyDataSetChanged();
						}
					}
				}, null);
				// The date is stored only after show returns; if show throws, nothing is stored
				// and the next resume tries again.
				try {
					checkinDialog.show();
					AppConfigs.putString(
							todayCheckDialogKey,
							checkinDate);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	
	/**
	 * Its own workingCount field shadows the static one; the result is copied to the static field
	 * only after a successful check.
	 */
	private class WorkingCountTask extends AsyncTask {

		private WorkingCountContent workingCount;

		@Override
		protected Object doInBackground(Object... arg0) {
			workingCount = ApiClient.getWorkingCount();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(Object result) {
			workingCountTask = null;
			if (UiUtils.checkResult(workingCount, activity, false)) {

				SmartCoverTodayFragment.workingCount = workingCount;
			}
		}
	}
	
	
	public interface JobItemListener {

		public void onJobSelected(JobItemContent jobTemplate);

	}
	
	/**
	 * doInBackground calls loadRecommendPics, and onPostExecute calls applyRecommendPics. Both
	 * write the fragment's fields directly.
	 */
	public class RecommendPicsTask extends AsyncTask<Void, Integer, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {

			loadRecommendPics(params);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			applyRecommendPics(result);
		}

		protected Void loadRecommendPics(Void... params) {

			recommendPics = ApiClient.getRecommendPics();
			return null;
		}
		
		protected void applyRecommendPics(Void result) {
			super.onPostExecute(result);
			
			// Cleared before checking the result, so a failed load lets the next refreshData start
			// another fetch.
			recommendPicsTask = null;
			
			if (UiUtils.checkResult(recommendPics, activity,
					false)
					&& recommendPics.getData() != null
					&& recommendPics.getData().getAndroid() != null) {
				// The URL and date are saved only when the response has an Android entry;
				// otherwise lastRecommendDate is unchanged and the next refresh fetches again.
				androidRecommendUrl = recommendPics.getData().getAndroid();
				
				lastRecommendDate = DateTime.today(
						TimeZone.getDefault());
			}
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}


}
