/*
 * Shows a work board: a header with the current user's running task, a progress wheel and hour
 * totals, and an expandable list that groups idle users and other people's active works by
 * organization group, with an extra combined group in front. onCreate builds the views and starts
 * LoadWorkBoardTask, whose onPostExecute stores the server data and calls applyLoadedData.
 * applyLoadedData pulls the user's own work out into myWork, drops working people from the idle
 * list, then redraws the header and rebuilds the adapter groups through buildGroupList. A Handler
 * redraws the header once two seconds after data changes and again on a tick that re-posts itself
 * every 60 seconds; onPause clears both. Starting work goes from chooseTask through
 * onActivityResult to a LocationCheckInTask, and stopping goes through a SimpleRequestTask; both
 * keep myWork and the copy held by DataService in step.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.request.LocationCheckInTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.SimpleRequestTask;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.adapter.WorkBoardAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.DepartmentWorkBoardContent;
import com.jalvenix.content.DepartmentWorkBoardContent.WorkBoardContent.UserInfo;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.WorkBoardMyNowContent;
import com.jalvenix.content.WorkingCountContent;
import com.jalvenix.content.WorksInOneDayContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.ProgressWheel;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class WorkTimeCountBoardActivity extends GroupsBaseActivity implements View.OnClickListener{

	/**
	 * One-shot message: redraws the header with needAnimation true after data changes.
	 */
	private static final int MSG_REFRESH_DELAYED = 0;
	/**
	 * Repeating message: each delivery redraws the header and list, then schedules the next one 60
	 * seconds later.
	 */
	private static final int MSG_REFRESH_TICK = 1;
	public static final String ACTION_NOTIFY_WORKBOARD = "action.notify.workboard";
	private View headerView;
	private ExpandableListView listView;
	private ProgressWheel progressWheel;
	private ImageView avatarView;
	private Button stopButton;
	private LinearLayout taskRoot;
	private TextView taskNameText;
	private TextView progressText;
	private LinearLayout fromRoot;
	private ImageView fromIcon;
	private TextView fromText;
	private TextView todayText;
	private TextView weekText;
	private TextView monthText;
	
	/**
	 * Raw board data from the last successful load; null until then.
	 */
	private DepartmentWorkBoardContent.WorkBoardContent workBoard = null;
	/**
	 * After applyLoadedData, only people with no entry in works, so each person is either idle
	 * here or working in works.
	 */
	private ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo> users = new ArrayList<>();
	/**
	 * After applyLoadedData, other people's works only; the current user's entry is moved to
	 * myWork.
	 */
	private ArrayList<WorksInOneDayContent> works = new ArrayList<>();
	private LoadingView loadingView;
	private String serverTime;
	/**
	 * The current user's running work, or null when not working; refreshViews picks the header
	 * layout from it.
	 */
	private WorksInOneDayContent myWork = null;
	private LinearLayout progressTextRoot;
	private LinearLayout stopButtonRoot;
	private WorkBoardAdapter adapter;
	
	private ArrayList<GroupInfoContent.GroupInfo> groups = null;
	private LinearLayout titleBarLeftLayout;
	private TextView titleText;
	/**
	 * Group index to expand after loading, or -1 when the intent gives none.
	 */
	int indexPosition;
	
	/**
	 * Non-null while a load is running, so loadData ignores calls made during it.
	 */
	private LoadWorkBoardTask loadTask = null;
	private WorkingCountContent.IndexWorkingCountContent workingCount;
	@Override
	public void onRefreshRequested(boolean forceRefresh) {
		handler.sendEmptyMessage(MSG_REFRESH_TICK);
	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_work_timecount_board);
		indexPosition = this.getIntent().getIntExtra("INTENT_INDEX_POSITION_KEY", -1);
		initViews();
		// Passing true shows the loading view and makes a failed first load close the screen.
		loadData(true);
	}
	
	private void initViews(){
		titleBarLeftLayout = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleBarLeftLayout.setOnClickListener(this);
		
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("工作板");
		
		listView = (ExpandableListView)findViewById(R.id.workboard_list);
		
		initHeaderViews();
		
		// The adapter is built before any data arrives, so with empty users and works the groups
		// start with no members.
		adapter = new WorkBoardAdapter(this, listView, buildGroupList());
		listView.setAdapter(adapter);
		
		listView.setOnGroupClickListener(adapter);
		
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
	}
	
	private void initHeaderViews(){
		// Inflated without a parent because the list owns it as a header; it sits at position 0,
		// which setSelection(0) later scrolls back to.
		headerView = getLayoutInflater().inflate(R.layout.workboard_onworking_item, null);
		// Runs from initViews before setAdapter, which older Android versions require for header
		// views.
		listView.addHeaderView(headerView);
		
		avatarView = (ImageView)headerView.findViewById(R.id.avatar);
		avatarView.setOnClickListener(this);
		
		progressWheel = (ProgressWheel)headerView.findViewById(R.id.progress_bar);
		
		progressTextRoot = (LinearLayout)headerView.findViewById(R.id.progress_text_root);
		
		progressText = (TextView)headerView.findViewById(R.id.progress_text);
		
		taskNameText = (TextView)headerView.findViewById(R.id.task_name);
		taskRoot = (LinearLayout)headerView.findViewById(R.id.task_root);
		taskRoot.setOnClickListener(this);
		
		stopButton = (Button)headerView.findViewById(R.id.stop_btn);
		stopButton.setOnClickListener(this);
		
		stopButtonRoot = (LinearLayout)headerView.findViewById(R.id.stop_btn_root);
		
		fromRoot = (LinearLayout)headerView.findViewById(R.id.from_root);
		fromIcon = (ImageView)headerView.findViewById(R.id.from_icon);
		fromText = (TextView)headerView.findViewById(R.id.from_text);
		
		todayText = (TextView)headerView.findViewById(R.id.work_today);
		weekText = (TextView)headerView.findViewById(R.id.work_week);
		monthText = (TextView)headerView.findViewById(R.id.work_month);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Drops pending redraws so neither message runs on a paused screen.
		handler.removeMessages(MSG_REFRESH_DELAYED);
		handler.removeMessages(MSG_REFRESH_TICK);
	}
	
	private void loadData(boolean showLoading) {
		if(loadTask == null) {
			loadTask = new LoadWorkBoardTask(showLoading);
			loadTask.execute();
		}
	}
	
	private class LoadWorkBoardTask extends AsyncTask<Object, Integer, Object> {
		private DepartmentWorkBoardContent boardContent = null;
		private WorkingCountContent countContent;
		private boolean showLoading;
		
		private LoadWorkBoardTask(boolean showLoading) {
			this.showLoading = showLoading;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The working-hours count is requested only if the board result passes its check;
			// otherwise countContent stays null.
			boardContent = ApiClient.getDepartmentWorkBoard();
			if(UiUtils.checkResult(boardContent, GroupsBaseActivity.currentActivity, false)) {
				countContent = ApiClient.getWorkingCount();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Cleared first so a later loadData call can start a new task.
			loadTask = null;
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// countContent is set only after boardContent passed its own check, so boardContent is
			// read here only in that case.
			if(UiUtils.checkResult(countContent, WorkTimeCountBoardActivity.this, false)) {
				workBoard = boardContent.getData();
				serverTime = boardContent.getServer_time();
				workingCount = countContent.getData();
				applyLoadedData();
			} else if(showLoading){
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			// A load without the loading view leaves the list visible while it runs.
			if(showLoading){
				loadingView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
		}
	};
	
	private void applyLoadedData(){
		// Missing lists become empty ones so the loops below and buildGroupList can iterate
		// without null checks.
		if(workBoard != null) {
			users = workBoard.getUsers();
			works = workBoard.getWorks();
		}
		if(users == null) {
			users = new ArrayList<>();
		}
		if(works == null) {
			works = new ArrayList<>();
		}
		if(users != null && !users.isEmpty() 
				&& works != null && !works.isEmpty()) {
			//移除所有正在工作的人
			for(int i=users.size()-1; i>-1; i--) {
				// The loop runs backwards so removing index i leaves the smaller indices still to
				// visit unchanged; with users A, B, C and a work for B, C is kept at 2, B is
				// removed at 1, and A is still at 0.
				for(WorksInOneDayContent work : works) {
					if(work.getUser_id().equals(users.get(i).getUser_id())) {
						users.remove(i);
						break;
					}
				}
			}
		}
		myWork = null;
		//寻找自已正在工作的任务
		if(works!=null && !works.isEmpty()){
			// Taking the current user's entry out of works keeps buildGroupList from listing it;
			// break stops at the first match from the end.
			for(int i=works.size()-1; i>-1; i--) {
				if(works.get(i).getUser_id().equals(UserSession.getUserId())) {
					myWork = works.remove(i);
					break;
				}
			}
		}
		//自己正在工作的任务
		if(myWork != null) {
			// Passes the server timestamp to myWork before refreshViews reads its percent and
			// minutes.
			myWork.refreshStartTime(serverTime);
		}
		// Set even when null, so any earlier value held by DataService is cleared.
		DataService.getInstance().setMyWork(myWork);
		//如果我没在工作 移除空闲人员列表中的自己
		if(myWork == null && users!=null && !users.isEmpty()) {
			for(int i=users.size()-1; i>-1; i--) {
				if(users.get(i).getUser_id().equals(UserSession.getUserId())) {
					users.remove(i);
					break;
				}
			}
		}
		// Shows the avatar first; MSG_REFRESH_DELAYED two seconds later redraws with needAnimation
		// true.
		refreshViews(false);
		adapter.setData(buildGroupList());
		adapter.notifyDataSetChanged();
		listView.setSelection(0);
		handler.sendEmptyMessageDelayed(MSG_REFRESH_DELAYED, 2000);

		// Removing the pending tick before posting a new one keeps repeated loads from starting
		// extra tick chains.
		handler.removeMessages(MSG_REFRESH_TICK);
		handler.sendEmptyMessageDelayed(MSG_REFRESH_TICK, 60000);

		if(indexPosition != -1 && workBoard != null && workBoard.getUsers() != null && workBoard.getUsers().size() > 1)
		{
			// indexPosition counts the combined group, which buildGroupList puts at index 0.
			listView.expandGroup(indexPosition);
		}
	}
	
	private void refreshViews(boolean needAnimation){
		if(myWork != null) {
			stopButtonRoot.setVisibility(View.VISIBLE);
			// Scales percent to the wheel's 360 steps: a percent of 25 gives 90, and 100 gives
			// 360.
			progressWheel.setProgress((int)(myWork.getPercent()*3.6f));
			// Only handler messages pass true; they swap the avatar for the getLastMinute value
			// and bind the source row.
			if(needAnimation) {
				avatarView.setVisibility(View.GONE);
				progressTextRoot.setVisibility(View.VISIBLE);
				progressText.setText(myWork.getLastMinute()+"");
				WorkBoardAdapter.bindFromView(currentActivity, fromRoot, fromIcon, fromText, myWork);
			} else {
				avatarView.setVisibility(View.VISIBLE);
				progressTextRoot.setVisibility(View.GONE);
			}
			taskNameText.setText(myWork.getContent());
			// Dark text for a real task; the placeholder prompt below uses grey.
			taskNameText.setTextColor(0xff333333);
		} else {
			avatarView.setVisibility(View.VISIBLE);
			progressWheel.setProgress(0);
			progressTextRoot.setVisibility(View.GONE);
			stopButtonRoot.setVisibility(View.GONE);
			taskNameText.setText("你现在正在做什么任务?");
			taskNameText.setTextColor(0xff999999);
			fromRoot.setVisibility(View.GONE);
		}
		
		// Runs on every redraw, including each 60-second tick.
		ImageLoader.getInstance().displayImage(currentUser.getAvatar(), avatarView, 
				ImageOptions.getAvatarOptions(), imageLoadListener);
		
		// A missing count shows zero; today and week get an "h" suffix, the month value does not.
		todayText.setText("今日 " + (workingCount == null ? "0h" : workingCount.getToday()+"h"));
		weekText.setText("本周 " + (workingCount == null ? "0h" : workingCount.getThisWeek()+"h"));
		monthText.setText("本月 " + (workingCount == null ? "0" : workingCount.getThisMonth()));
	}
	
	/**
	 * Makes one entry per group, holding its idle members from users and its working members from
	 * works, then puts a combined entry for all groups first.
	 */
	public ArrayList<DepartmentWorkBoardContent.WorkBoardContent> buildGroupList(){
		ArrayList<DepartmentWorkBoardContent.WorkBoardContent> groupList = new ArrayList<DepartmentWorkBoardContent.WorkBoardContent>();
		ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo> userInfos ;
		ArrayList<WorksInOneDayContent> groupWorks;
		boolean online = false;
	
		groups = loadGroups();
		if(groups != null){
			for (GroupInfo groupInfo : groups)
			{
				userInfos = new ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo>();
				groupWorks = new ArrayList<WorksInOneDayContent>();
				// Null groups are skipped and add no entry.
				if(groupInfo!=null){
					for(GroupUser user : groupInfo.getGroup_users()){
						// A member found in the idle list is not searched for in works; a member
						// in neither list is not shown.
						online = false;
						for(UserInfo userInfo : users){
							if(user.getUser_id().equals(userInfo.getUser_id())){
								userInfos.add(userInfo);
								online = true;
								break;
							}
						}
						if(!online){
							for(WorksInOneDayContent work : works){
								if(user.getUser_id().equals(work.getUser_id())){
									groupWorks.add(work);
									break;
								}
							}
						}
					}
					
					DepartmentWorkBoardContent.WorkBoardContent workBoardContent = new DepartmentWorkBoardContent.WorkBoardContent();
					workBoardContent.setGroup(groupInfo);
					workBoardContent.setUsers(userInfos);
					workBoardContent.setWorks(groupWorks);
					groupList.add(workBoardContent);
				}
			}

			//“全部”分组 汇总所有分组的成员 放在最前
			ArrayList<GroupUser> allUsers = new ArrayList<GroupUser>();
			userInfos = new ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo>();
			// Keyed by user id, so a person in several groups appears once in the combined group,
			// and the current user is left out.
			Map<String, GroupUser> map = new HashMap<String, GroupInfoContent.GroupUser>();
			groupWorks = new ArrayList<WorksInOneDayContent>();
			
			DepartmentWorkBoardContent.WorkBoardContent workBoardContent = new DepartmentWorkBoardContent.WorkBoardContent();
			GroupInfo allGroup = new GroupInfoContent.GroupInfo();
			allGroup.setGroup_name("全部");
			workBoardContent.setGroup(allGroup);
			
			for(GroupInfoContent.GroupInfo groupInfo:groups){
				for (GroupUser user : groupInfo.getGroup_users()) 
				{
					if(!user.getUser_id().equals(currentUser.getId())){
						map.put(user.getUser_id(), user);
					}
				}
			}
			
			// HashMap iteration order sets the order of the combined group's members, so it need
			// not match any group's order.
			for (Entry<String, GroupUser> user : map.entrySet()) {
				allUsers.add(user.getValue());
			}
		
			// Unlike the per-group loops, these have no break, so every matching work or idle
			// entry is added.
			for(GroupUser user: allUsers){
				for(WorksInOneDayContent work : works){
					if(user.getUser_id().equals(work.getUser_id())){
						groupWorks.add(work);
					}
				}
			}
			
			for(GroupUser user: allUsers){
				for(UserInfo userInfo : users){
					if(userInfo.getUser_id().equals(user.getUser_id())){
						userInfos.add(userInfo);
					}
				}
			}
			
			workBoardContent.setUsers(userInfos);
			workBoardContent.setWorks(groupWorks);
			// Inserted at index 0 so the combined group is always first.
			groupList.add(0, workBoardContent);
			
		}
		
		return groupList;
	}
	
	private ArrayList<GroupInfoContent.GroupInfo> loadGroups(){
		ArrayList<GroupInfoContent.GroupInfo> list = new ArrayList<>();
		if(DataService.getInstance().getOrganization() != null) {
			// Without a loaded organization the list is empty, and buildGroupList then returns
			// only the combined group with no members.
			list.addAll(DataService.getInstance().getOrganization().getBelongAndDownGroups(UserSession.getUserId()));
		} 
		return list;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.groups_titlebar_left_btn:
			finish();
			break;
		case R.id.task_root:
			// Opens the running task when there is one; otherwise lets the user pick a task to
			// start.
			if(myWork != null) {
				ActivityNavigator.openTaskDetail(WorkTimeCountBoardActivity.this, myWork.getTask_id());
			} else {
				chooseTask();
			}
			break;
		case R.id.stop_btn://停止工作
			stopWork();
			break;
		}
	}
	
	private void stopWork(){
		if(myWork != null) {
			// Built from the id of the running work to end it.
			SimpleRequestTask task = new SimpleRequestTask(myWork.getId());
			task.setListener(new RequestListener() {
				
				@Override
				public void onStart() {
					showProgressDialog();
				}
				
				@Override
				public void onResult(BaseContent data) {
					dismissProgressDialog();
					if(UiUtils.checkResult(data, WorkTimeCountBoardActivity.this, false)) {
						// On success both the local and the shared myWork are cleared and the
						// header returns to its idle layout; the list is not rebuilt.
						myWork = null;
						DataService.getInstance().setMyWork((WorksInOneDayContent) null);
						UiUtils.showToast("操作成功", 10);
						refreshViews(false);
					}
				}
			});
			task.execute();
		}
	}
	
	@Override  
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		// Handles only request code 79 with a successful, non-empty result.
		if(requestCode == 79 && resultCode == Activity.RESULT_OK
				&& data != null) {
			ShenpiCustomValueContent taskValue = (ShenpiCustomValueContent)data.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
			if(taskValue != null) {
				LocationCheckInTask task = new LocationCheckInTask(taskValue.getValue(), taskValue.getValue_name());
				task.setListener(new RequestListener() {
					
					@Override
					public void onStart() {
					}
					
					@Override
					public void onResult(BaseContent data) {
						dismissProgressDialog();
						if(UiUtils.checkResult(data, WorkTimeCountBoardActivity.this, false)) {
							UiUtils.showToast("操作成功", 10);
							// A successful response is read as WorkBoardMyNowContent; its data
							// becomes the new myWork and is shared with DataService.
							WorkBoardMyNowContent myNowContent = (WorkBoardMyNowContent) data;
							DataService.getInstance().setMyWork(myNowContent.getData());
							myNowContent.getData().refreshStartTime(myNowContent.getServer_time());
							WorkTimeCountBoardActivity.this.myWork = myNowContent.getData();
							refreshViews(false);
							// Same header scheduling as after a load, so the new work's progress
							// starts updating.
							handler.sendEmptyMessageDelayed(MSG_REFRESH_DELAYED, 2000);
							handler.removeMessages(MSG_REFRESH_TICK);
							handler.sendEmptyMessageDelayed(MSG_REFRESH_TICK, 60000);
							listView.setSelection(0);
						}
					}
				});
				showProgressDialog();
				// Looks up the location before the check-in request is sent.
				task.requestLocation(WorkTimeCountBoardActivity.this);
			}
		}
	}
	private void chooseTask(){
		ShenpiCustomValueContent defaultValue = new ShenpiCustomValueContent();;
		// The "13" type is passed unchanged to the value chooser.
		defaultValue.setType("13");
		ActivityNavigator.openValueChooser(WorkTimeCountBoardActivity.this, defaultValue, "");
	}

	@Override
	public void onCallback(int action, Object result) {
		super.onCallback(action, result);
		// Action 19 carries the new work as result; it replaces myWork and restarts the header
		// timers the same way a load does.
		if(action == 19) {
			myWork = (WorksInOneDayContent)result;
			refreshViews(false);
			handler.sendEmptyMessageDelayed(MSG_REFRESH_DELAYED, 2000);
			handler.removeMessages(MSG_REFRESH_TICK);
			handler.sendEmptyMessageDelayed(MSG_REFRESH_TICK, 60000);
		}
	}
	
	/**
	 * Created during construction on the main thread, so its messages run there and may touch
	 * views.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == MSG_REFRESH_DELAYED) {
				refreshViews(true);
			} else if(msg.what == MSG_REFRESH_TICK) {
				refreshViews(true);
				adapter.notifyDataSetChanged();
				// Re-posting from inside the handler keeps one tick every 60 seconds until onPause
				// or a reschedule removes it.
				handler.sendEmptyMessageDelayed(MSG_REFRESH_TICK, 60000);
			}
		}
		
	};
	

}
