/*
 * Shows, for one chosen date, every member of the current user's visible groups with their on-duty
 * and off-duty check-in times and places, and lets the user check in or out for today. onCreate
 * builds a member list with no duplicates and the current user first, starts one location request,
 * then selects today. setSelectedDate reads the per-date cache or starts CheckinQueryTask, then
 * sortMembers reorders members from the check-in list and refreshView redraws. CheckinSubmitTask
 * posts a check-in using the last location fix, then updates myCheckinItem and today's cached list
 * in place, so the screen changes without another query.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.MemberInfoContent;
import com.jalvenix.content.UserCheckinListContent;
import com.jalvenix.custom.DatePickerDialog;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class CompanyCheckinStateActivity extends GroupsBaseActivity implements AMapLocationListener{

	public static final String ACTION_NOTIFY_CHECKIN = "action.notify.checkin";
	
	/**标题栏所有控件**/
	private LinearLayout leftTitleLayout;
	private LinearLayout centerTitleLayout;
	private LinearLayout rightTitleLayout;
	private TextView leftTitleText;
	private TextView rightTitleText;
	private TextView titleText;

	private LoadingView loadingView;
	
	private ListView checkinListView;
	
	private LinearLayout checkinBottomLayout;
	private TextView checkinTimeText;
	private TextView checkinLocationText;
	private TextView checkinStateText;
	
	private LinearLayout onDutyRootLayout;
	private LinearLayout offDutyRootLayout;
	private LinearLayout nameRootLayout;
	private ImageView onDutyRankIcon;
	private ImageView offDutyRankIcon;
	private RelativeLayout userLogRoot;
	
	/**
	 * Set in initViews from the screen size: for a returned size of 1080, nameWidth is 1080 / 4 =
	 * 270 and timeWidth is 1080 / 8 * 3 = 135 * 3 = 405, so one name column plus two time columns
	 * add up to 1080.
	 */
	private int nameWidth = 0;
	private int timeWidth = 0;
	
	/**
	 * Captured once, when the activity is created; every "is this today" check in the class
	 * compares against this value.
	 */
	private DateTime today = DateTime.today(TimeZone.getDefault());	// 今天的日期
	private DateTime selectedDate = null;	// 选择的日期，默认是今天
	
	
	/**
	 * Keyed by the "YYYY-MM-DD" form of a date. Entries are added only by a successful
	 * CheckinQueryTask, and CheckinSubmitTask can append to the list cached for today.
	 */
	private Map<String, UserCheckinListContent> checkinListCache = new HashMap<String, UserCheckinListContent>();
	/**
	 * List for selectedDate, or null while that date's first query is still running; sortMembers
	 * does nothing while it is null.
	 */
	private UserCheckinListContent checkinList;
	/**
	 * Current user's record for today. It is set from a query result while today is selected, or
	 * created by the first successful submit, and it decides the label of the bottom bar.
	 */
	private UserCheckinListContent.UserCheckinItemContent myCheckinItem = null;
	/**
	 * At most one query runs at a time: loadCheckinList cancels the previous task, and
	 * onPostExecute clears this field.
	 */
	private CheckinQueryTask queryTask = null;

	private LocationManagerProxy locationManager;
	
	private ArrayList<GroupInfoContent.GroupUser> members = new ArrayList<GroupInfoContent.GroupUser>();
	/**
	 * Sort state shared by the two header click listeners, sortMembers and the rank icons in
	 * refreshView.
	 */
	private boolean showOnDuty = true;
	private boolean ascending = true;
	
	private AMapLocation currentLocation = null;		// 当前位置信息
	
	/**
	 * Action values passed to ApiClient.submitCheckin and compared again when the submit result
	 * arrives.
	 */
	private String onDutyTag = "on";
	private String offDutyTag = "off";

	@Override
	public void onDataRefresh(boolean changed) {
		// Redraws from the data already held and fetches nothing.
		refreshView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_company_checkin_state);
		// initViews must run first: setSelectedDate ends in refreshView, which uses the adapter
		// and views created there. buildMemberList must fill members before the first sort.
		initViews();
		
		buildMemberList();
		requestLocation();

		setSelectedDate(today);
	}

	@Override
	protected void onDestroy() {
		if(locationManager != null){
			locationManager.removeUpdates(this);
		}
		super.onDestroy();
	}

	/**初始化控件**/
	private void initViews(){
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
		
		checkinListView = (ListView)findViewById(R.id.user_checkin_list);
		adapter = new CheckinListAdapter();
		checkinListView.setAdapter(adapter);
		
		checkinBottomLayout = (LinearLayout)findViewById(R.id.user_checkin_bottom);
		
		checkinTimeText = (TextView)findViewById(R.id.checkin_time_text);
		checkinLocationText = (TextView)findViewById(R.id.checkin_location_text);
		checkinStateText = (TextView)findViewById(R.id.checkin_state_text);
		
		nameRootLayout = (LinearLayout)findViewById(R.id.checkin_name_root);
		
		onDutyRankIcon = (ImageView)findViewById(R.id.checkin_rank_icon_1);
		onDutyRootLayout = (LinearLayout)findViewById(R.id.checkin_root_1);
		onDutyRootLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// A tap on the inactive column switches to it and keeps the direction; a tap on
				// the active column flips the direction. From on-duty ascending: tap on-duty gives
				// descending, then tap off-duty gives off-duty descending.
				if(!showOnDuty){
					showOnDuty = !showOnDuty ? true : false;
				}else{
					ascending = !ascending ? true : false;
				}
				
				sortMembers(showOnDuty, ascending);
				refreshView();
			}
			
		});
		
		offDutyRankIcon = (ImageView)findViewById(R.id.checkin_rank_icon_2);
		offDutyRootLayout = (LinearLayout)findViewById(R.id.checkin_root_2);
		offDutyRootLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// Mirror of the on-duty header: switch to the off-duty column if it is inactive,
				// otherwise flip the direction.
				if(showOnDuty){
					showOnDuty = !showOnDuty ? true : false;
				}else{
					ascending = !ascending ? true : false;
				}

				sortMembers(showOnDuty, ascending);
				refreshView();
			}
			
		});
		
		nameWidth = UiUtils.getScreenSize((Context)CompanyCheckinStateActivity.this, 0) / 4;
		timeWidth = UiUtils.getScreenSize((Context)CompanyCheckinStateActivity.this, 0) / 8 * 3;
		
		// The header columns get the same widths that getView gives each row, so the headers line
		// up over the row cells.
		setViewWidth(nameRootLayout, nameWidth);
		setViewWidth(onDutyRootLayout, timeWidth);
		setViewWidth(offDutyRootLayout, timeWidth);
		
		leftTitleLayout = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftTitleLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		centerTitleLayout = (LinearLayout)findViewById(R.id.groups_titlebar_center_btn);
		centerTitleLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				showDatePicker();
			}
			
		});
		
		rightTitleLayout = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightTitleLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				ActivityNavigator.launchCheckinSetting(CompanyCheckinStateActivity.this);
			}
			
		});
		// The attendance-settings button is shown only to organization managers.
		if(currentUser.isOrganizationManager()){
			rightTitleLayout.setVisibility(View.VISIBLE);
		}else{
			rightTitleLayout.setVisibility(View.GONE);
		}
		
		leftTitleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		leftTitleText.setText("返回");
		
		titleText = (TextView)findViewById(R.id.groups_titlebar_title);
		titleText.setText(today.format("MM-DD") + " " + UiUtils.getWeekDayText(today.getWeekDay()));
		
		rightTitleText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		rightTitleText.setText("考勤设置");
		
		userLogRoot = (RelativeLayout)findViewById(R.id.user_log_root);
	}
	
	
	private void setViewWidth(View view, int width){
		// The cast needs the view's parent to be a LinearLayout; any other layout params throw
		// ClassCastException.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.width = width;
		view.setLayoutParams(params);
	}
	
	
	/**请求地址信息**/
	private void requestLocation(){
		// Both branches register the same request (provider "lbs", every 2000 ms or 10.0 units of
		// movement); only the first call creates the proxy. onLocationChanged removes the updates
		// after the first fix.
		if(locationManager == null){
			locationManager = LocationManagerProxy.getInstance(this);
			locationManager.requestLocationUpdates("lbs", 
					2000L, 10.0F, this);
		}else{
			locationManager.requestLocationUpdates("lbs", 
					2000L, 10.0F, this);
		}
	}
	
	
	/**刷新元素**/
	private void refreshView(){
		// The member order may have changed, so the list is redrawn and scrolled back to the first
		// row.
		adapter.notifyDataSetChanged();
		checkinListView.setSelection(0);
		
		// selectedDate must be non-null here; setSelectedDate assigns it before its first
		// refreshView.
		titleText.setText(selectedDate.format("MM-DD") + " " + UiUtils.getWeekDayText(selectedDate.getWeekDay()));
		
		if(showOnDuty){
			onDutyRankIcon.setVisibility(View.VISIBLE);
			offDutyRankIcon.setVisibility(View.GONE);
			if(ascending){
				onDutyRankIcon.setImageResource(R.drawable.icon_up_white);
			}else{
				onDutyRankIcon.setImageResource(R.drawable.icon_down_white);
			}
		}else{
			onDutyRankIcon.setVisibility(View.GONE);
			offDutyRankIcon.setVisibility(View.VISIBLE);
			if(ascending){
				offDutyRankIcon.setImageResource(R.drawable.icon_up_white);
			}else{
				offDutyRankIcon.setImageResource(R.drawable.icon_down_white);
			}
		}
		
		refreshTimeState();
	}
	
	// 更新当前时间及地址
	private void refreshTimeState(){
		// The bottom check-in bar exists only for today; any other date hides it.
		if(selectedDate.isSameDayAs(today)){
			DateTime now = DateTime.now(TimeZone.getDefault());
			checkinTimeText.setText(now.format("hh:mm"));
			if(currentLocation != null){
				checkinLocationText.setText(getLocationDescription());
			}else{
				checkinLocationText.setText("获取位置中...");
			}
			
			// No record, or no on-duty time, offers the on-duty action. An on-duty time with no
			// off-duty time offers the off-duty action. Both times present hides the bar.
			if(myCheckinItem == null || myCheckinItem.getOnduty_time().equals("")){
				checkinBottomLayout.setVisibility(View.VISIBLE);
				checkinStateText.setText("上班");
			}else{
				if(myCheckinItem.getOffduty_time().equals("")){
					checkinBottomLayout.setVisibility(View.VISIBLE);
					checkinStateText.setText("下班");
				}else if(!myCheckinItem.getOnduty_time().equals("") && !myCheckinItem.getOffduty_time().equals("")){
					checkinBottomLayout.setVisibility(View.GONE);
				}
			}
			
			// The listener is set again on each refresh and picks the action when tapped, so it
			// follows the latest myCheckinItem. An item with an on-duty time submits offDutyTag.
			checkinBottomLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					String action = onDutyTag;
					if(myCheckinItem != null && !myCheckinItem.getOnduty_time().equals("")){
						action = offDutyTag;
					}
					CheckinSubmitTask checkinSubmitTask = new CheckinSubmitTask(action);
					checkinSubmitTask.execute();
				}
			});
		}else{
			checkinBottomLayout.setVisibility(View.GONE);
		}
	}

	// 显示日期选择组件
	private void showDatePicker() {
		// Dates are capped by UiUtils.getMaxDate. Picking the day already shown does nothing, so
		// it triggers no reload.
		DateTime maxDate = UiUtils.getMaxDate();
		DatePickerDialog dialog = new DatePickerDialog(this, maxDate,selectedDate, false, new DatePickerDialog.DateSelectListener() {
			@Override
			public void onDateSelected(DateTime selectedDate) {
				if(!selectedDate.isSameDayAs(CompanyCheckinStateActivity.this.selectedDate)){
					setSelectedDate(selectedDate);
				}
			}
		});
		dialog.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		dialog.setOffset(UiUtils.dipToPx(50.0F));
		dialog.show();
	}
	
	// 设置选定日期
	private void setSelectedDate(DateTime date){
		selectedDate = date;
		
		// On a cache miss checkinList becomes null and a query starts. The sort below then does
		// nothing, and the list is drawn with no check-in data until the query's onPostExecute
		// sorts and refreshes again.
		checkinList = getCheckinList(selectedDate.format("YYYY-MM-DD"));
		if(checkinList == null){
			loadCheckinList(selectedDate.format("YYYY-MM-DD"));
		}
		
		sortMembers(showOnDuty, ascending);
		refreshView();
	}
	
	// 获取当前用户可见的组列表
	public ArrayList<GroupInfoContent.GroupInfo> getVisibleGroups() {
		// A group is visible if its group_special is "no_group", if the user has a role in it, or,
		// failing both, if getParentUserRole finds one for the user.
		ArrayList<GroupInfoContent.GroupInfo> dataList = DataService.getInstance().getGroupList();
		ArrayList<GroupInfoContent.GroupInfo> visibleGroups = new ArrayList<GroupInfoContent.GroupInfo>();
		for(GroupInfoContent.GroupInfo g : dataList){
			if(g.getGroup_special().equals("no_group")){
				visibleGroups.add(g);
			}else{
				if(g.getUserRole(currentUser.getId()) != null){
					visibleGroups.add(g);
				}else{
					if(isParentRoleMember(g)){
						visibleGroups.add(g);
					}
				}
			}
		}
		return visibleGroups;
	}
	
	private boolean isParentRoleMember(GroupInfoContent.GroupInfo g){
		return g.getParentUserRole(currentUser.getId(), false) != null;
	}
	
	// 构建成员列表，当前用户排在最前
	private void buildMemberList(){
		ArrayList<GroupInfoContent.GroupInfo> groups = getVisibleGroups();
		// Keyed by user id, so a user in several groups appears once, held as the GroupUser from
		// the last group that lists them. HashMap order is unspecified, so the order of the other
		// members is arbitrary until sortMembers runs.
		Map<String, GroupInfoContent.GroupUser> tempUserMap = new HashMap<String, GroupInfoContent.GroupUser>();
		Map.Entry<String, GroupInfoContent.GroupUser> entry;
		for(GroupInfoContent.GroupInfo group : groups){
			for(GroupInfoContent.GroupUser u : group.getGroup_users()){
				tempUserMap.put(u.getUser_id(), u);
			}
		}
		// The current user is taken out of the map before the copy loop, which puts them at index
		// 0 and never adds them twice.
		if(tempUserMap.containsKey(currentUser.getId())){
			members.add(tempUserMap.remove(currentUser.getId()));
		}
		for(Iterator<Map.Entry<String, GroupInfoContent.GroupUser>> iterator = tempUserMap.entrySet().iterator(); iterator.hasNext();){
			entry = iterator.next();
			members.add(entry.getValue());
		}
	}

	// 从缓存读取指定日期的签到列表
	private UserCheckinListContent getCheckinList(String checkinDate){
		// Returns null when the date has not been loaded successfully.
		return checkinListCache.get(checkinDate);
	}
	
	// 加载指定日期的打卡列表
	private void loadCheckinList(String date){
		// A cancelled AsyncTask skips onPostExecute, so an older date's result cannot overwrite
		// checkinList or the screen.
		if(queryTask != null){
			queryTask.cancel(true);
		}
		queryTask = new CheckinQueryTask(date);
		queryTask.execute();
	}
	
	@Override
	public void onTaskResult(Object object) {
	}

	// 保存签到状态
	private void saveCheckinStatus(UserCheckinListContent.UserCheckinItemContent item){
		// The off-duty time wins when both are set. An item with neither time still stores a
		// status object with no fields set.
		if(item != null){
			MemberInfoContent.UserCheckinStatusContent status = new MemberInfoContent.UserCheckinStatusContent();
			if(!item.getOffduty_time().equals("")){
				status.setDatetime(item.getOffduty_time());
				status.setStatus("31-go_off_work");
			} else if(!(item.getOnduty_time()).equals("")){
				status.setDatetime(item.getOnduty_time());
				status.setStatus("28-go_to_work");
			}
			DataService.getInstance().setCheckinStatus(status);
		}
	}
	
	// 根据签到情况，对成员进行排序
	private void sortMembers(final boolean showOnDuty, final boolean ascending){
		// Sorts the check-in data in place with the comparator, then moves each matching member,
		// in that order, into sortedList. Members with no record stay behind. Example: members
		// [A,B,C] and sorted data [C,A] give sortedList [C,A] and leftover [B]. Ascending yields
		// [C,A,B]; descending yields [B,C,A]. Removing from members inside the loop works only
		// because of the break right after it.
		if(checkinList != null){
			ArrayList<GroupInfoContent.GroupUser> sortedList = new ArrayList<GroupInfoContent.GroupUser>();
			if(checkinList.getData() != null){
				Collections.sort(checkinList.getData(), new UserCheckinListContent.UserCheckinItemContent.CheckinStateComparator(showOnDuty, ascending));
				for(UserCheckinListContent.UserCheckinItemContent item : checkinList.getData()){
					for(GroupInfoContent.GroupUser user : members){
						if(user.getUser_id().equals(item.getUser_id())){
							sortedList.add(user);
							members.remove(user);
							break;
						}
					}
				}
			}
			if(ascending){
				members.addAll(0, sortedList);
			}else{
				members.addAll(sortedList);
			}
		}
	}
	
	// 根据用户ID在签到列表中查找对应项
	private UserCheckinListContent.UserCheckinItemContent findUserCheckinItem(String userID, String todate){
		// Looks the date up in the cache rather than using checkinList, and scans it linearly.
		// Returns null if the date is not loaded or the user has no record.
		UserCheckinListContent checkinList = getCheckinList(todate);
		if(checkinList != null){
			if(checkinList.getData() != null){
				for(UserCheckinListContent.UserCheckinItemContent item : checkinList.getData()){
					if(item.getUser_id().equals(userID)){
						return item;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * <b>比较并返回时间比公司标准</b><br>
	 * <br>
	 * @param targetTime
	 * @param isOnDuty
	 * @return 1代表早于标准时间，0代表相同或解析失败，-1代表晚于标准时间
	 */
	private int compareTimeToConfig(String targetTime, boolean isOnDuty){
		// Returns 0 both for an exact match and for a parse failure. Callers treat only -1
		// (on-duty) or 1 (off-duty) as worth flagging, so a bad string is never coloured.
		int result = 0;
        try {
        	GregorianCalendar target = new GregorianCalendar();
        	GregorianCalendar ontime = new GregorianCalendar();
            SimpleDateFormat onOffStandard = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat originInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// targetTime must match "yyyy-MM-dd HH:mm:ss" and the configured time "HH:mm:ss";
			// callers check that atd_config is non-null first.
			target.setTime(originInput.parse(targetTime));
			if(isOnDuty){
				ontime.setTime(onOffStandard.parse(currentUser.getCom_info().getAtd_config().getOnduty_time()));
			}else{
				ontime.setTime(onOffStandard.parse(currentUser.getCom_info().getAtd_config().getOffduty_time()));
			}
			// Parsing a time alone leaves a default date, so the target's year, month and day are
			// copied over and only the time of day is compared. Example: a target at 09:05:00
			// against a standard of 09:00:00 is after it, giving -1.
			ontime.set(Calendar.YEAR, target.get(Calendar.YEAR));
			ontime.set(Calendar.MONTH, target.get(Calendar.MONTH));
			ontime.set(Calendar.DAY_OF_MONTH, target.get(Calendar.DAY_OF_MONTH));

			if(target.before(ontime)){
				result = 1;
			}else if(target.after(ontime)){
				result = -1;
			}
        } catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private int distanceToCompanyAddress(UserCheckinListContent.UserCheckinItemContent item, boolean isOnDuty){
		// Returns 0 when no company address is set, so the callers' "> 300" test never flags.
		// Otherwise it returns the smallest distance to any address, truncated to int: distances
		// 512.7 and 180.2 give 180. Coordinates that do not parse count as 0.0.
		int distance = 0;
		if(currentUser.getCom_info().getAtd_config().getCompany_address_list() != null && !currentUser.getCom_info().getAtd_config().getCompany_address_list().isEmpty()){
			distance = Integer.MAX_VALUE;
			for(CheckinSettingContent.AddressContent address : currentUser.getCom_info().getAtd_config().getCompany_address_list()){
				String itemLatitude = item.getOnduty_latitude();
				String itemLongitude = item.getOnduty_longitude();
				if(!isOnDuty){
					itemLatitude = item.getOffduty_latitude();
					itemLongitude = item.getOffduty_longitude();
				}
				double computed = UiUtils.getDistance(UiUtils.parseDouble(address.getLatitude(), 0.0D), UiUtils.parseDouble(address.getLongitude(), 0.0D), UiUtils.parseDouble(itemLatitude, 0.0D), UiUtils.parseDouble(itemLongitude, 0.0D));
				if(computed < distance){
					distance = (int) computed;
				}
			}
		}
		return distance;
	}
	
	/**
	 * Fetches one date's check-in list off the UI thread; all state changes happen in
	 * onPostExecute on the UI thread.
	 */
	public class CheckinQueryTask extends AsyncTask<Void, Void, Void>{
		private String checkinDate;
		private UserCheckinListContent result;
		
		public CheckinQueryTask(String date){
			checkinDate = date;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// The loading view covers the list area while the query runs.
			loadingView.setVisibility(View.VISIBLE);
			userLogRoot.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			result = ApiClient.getUserCheckinList(currentUser.getId(), currentUser.getToken(), checkinDate);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v){
			super.onPostExecute(v);
			
			loadingView.setVisibility(View.INVISIBLE);
			userLogRoot.setVisibility(View.VISIBLE);
			
			// Cleared so that a later loadCheckinList does not cancel a task that has already
			// finished.
			queryTask = null;
			
			if(UiUtils.checkResult(result, CompanyCheckinStateActivity.this, false)){
				checkinListCache.put(checkinDate, result);		// 打卡列表缓存
				checkinList = result;  // 当前显示的打卡列表
				// This checks the date selected now, not checkinDate; only then is the user's
				// record taken as myCheckinItem and saved as the stored check-in status.
				if(selectedDate.isSameDayAs(today)){		// 如果加载的是今天的打卡列表，获取当前用户的打卡记录
					if(checkinList.getData() != null){
						for(UserCheckinListContent.UserCheckinItemContent item : checkinList.getData()){
							if(item.getUser_id().equals(currentUser.getId())){
								myCheckinItem = item;
								saveCheckinStatus(myCheckinItem);
								break;
							}
						}
					}
				}
				sortMembers(showOnDuty, ascending);
				refreshView();
			}else{
				// A failure with nothing cached while today is selected closes the screen. Later
				// failures leave the current data shown.
				if(checkinListCache.isEmpty()){		// 第一次加载且加载失败，直接关闭页面
					if(selectedDate.isSameDayAs(today)){
						finish();
					}
				}
			}
		}
	}
	
	/**
	 * <b>提交打卡信息</b><br>
	 * <br>
	 */
	public class CheckinSubmitTask extends AsyncTask<Void, Void, Void>{

		BaseContent result;
		ProgressDialog progressDialog;

		private String actionType;
		private String longitude = "";
		private String latitude = "";
		private String address = "";
		
		public CheckinSubmitTask(String action){
			actionType = action;
		}
		
		@Override
		protected void onPreExecute(){
			progressDialog = DialogUtils.createProgressDialog(CompanyCheckinStateActivity.this, "提交中...");
			// The dialog cannot be dismissed, so it stays up until onPostExecute cancels it after
			// the request.
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Without a location fix, longitude, latitude and address stay empty strings and are
			// submitted that way. The address is the trimmed description without its
			// province/city/district prefix.
			if(currentLocation != null){
				longitude = currentLocation.getLongitude() + "";
				latitude = currentLocation.getLatitude() + "";
				address = getLocationDescription().trim();
			}
			
			// The argument order is address, then longitude, then latitude.
			result = ApiClient.submitCheckin(currentUser.getId(), currentUser.getToken(), actionType, address, longitude + "", latitude);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v){
			super.onPostExecute(v);
			progressDialog.cancel();
			if(UiUtils.checkResult(result, CompanyCheckinStateActivity.this, false)){
				// The first submission of the day has no server record yet. The new item is added
				// to today's cached list, once loaded, so the row and the sort show it without another query.
				if(myCheckinItem == null){		// 如果首次提交打卡记录，添加到打卡列表和当前项
					myCheckinItem = new UserCheckinListContent.UserCheckinItemContent();
					UserCheckinListContent ulist = getCheckinList(today.format("YYYY-MM-DD"));
					if(ulist != null){
						if(ulist.getData() == null){
							ulist.setData(new ArrayList<UserCheckinListContent.UserCheckinItemContent>());
						}
						ulist.getData().add(myCheckinItem);
					}
				}
				
				// The record is stamped with the device's local time, not a time from the server.
				DateTime now = DateTime.now(TimeZone.getDefault());
				// Only the fields of the submitted action are filled. The user id is set in both
				// branches because a newly created item starts empty.
				if(actionType.equals(onDutyTag)){
					myCheckinItem.setOnduty_time(now.format("YYYY-MM-DD hh:mm:ss"));
					myCheckinItem.setOnduty_address(address);
					myCheckinItem.setOnduty_latitude(latitude);
					myCheckinItem.setOnduty_longitude(longitude);
					myCheckinItem.setUser_id(currentUser.getId());
				}else if(actionType.equals(offDutyTag)){
					myCheckinItem.setOffduty_time(now.format("YYYY-MM-DD hh:mm:ss"));
					myCheckinItem.setOffduty_address(address);
					myCheckinItem.setOffduty_latitude(latitude);
					myCheckinItem.setOffduty_longitude(longitude);
					myCheckinItem.setUser_id(currentUser.getId());
				}
				
				// When today is selected, checkinList is the same object as today's cache entry,
				// so the appended item takes part in this sort and redraw.
				saveCheckinStatus(myCheckinItem);
				
				sortMembers(showOnDuty, ascending);
				refreshView();
				UiUtils.showToast("操作成功", 10);
			}
		}
		
		
	}

	/**
	 * Assigned in initViews before any refresh reads it.
	 */
	private CheckinListAdapter adapter;
	
	// 签到列表适配器
	public class CheckinListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return members == null ? 0 : members.size();
		}

		@Override
		public Object getItem(int position) {
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and reused. Views are looked up once into a ViewHolder kept
			// as the tag, and the column widths are applied only at inflation.
			if(convertView == null){
				convertView = getLayoutInflater().inflate(
						R.layout.listarray_user_checkin, null);
				ViewHolder holder = new ViewHolder();
				holder.rootLayout = (LinearLayout)convertView.findViewById(R.id.checkin_name_root);
				holder.avatar = (CircleAvatar)convertView.findViewById(R.id.checkin_name_avatar);
				holder.nameText = (TextView)convertView.findViewById(R.id.checkin_name_text);
				holder.onDutyTimeRoot = (LinearLayout)convertView.findViewById(R.id.checkin_time_root_1);
				holder.onDutyTimeText = (TextView)convertView.findViewById(R.id.checkin_time_text_1);
				holder.onDutyLocationRoot = (LinearLayout)convertView.findViewById(R.id.checkin_location_root_1);
				holder.onDutyLocationText = (TextView)convertView.findViewById(R.id.checkin_location_text_1);
				holder.offDutyTimeRoot = (LinearLayout)convertView.findViewById(R.id.checkin_time_root_2);
				holder.offDutyTimeText = (TextView)convertView.findViewById(R.id.checkin_time_text_2);
				holder.offDutyLocationRoot = (LinearLayout)convertView.findViewById(R.id.checkin_location_root_2);
				holder.offDutyLocationText = (TextView)convertView.findViewById(R.id.checkin_location_text_2);
				
				setViewWidth(holder.rootLayout, nameWidth);
				setViewWidth(holder.onDutyTimeRoot, timeWidth);
				setViewWidth(holder.offDutyTimeRoot, timeWidth);
				convertView.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			GroupInfoContent.GroupUser member = (GroupInfoContent.GroupUser)getItem(position);
			final UserCheckinListContent.UserCheckinItemContent checkin = findUserCheckinItem(member.getUser_id(), selectedDate.format("YYYY-MM-DD"));
			
			// Only the current user's row shows an avatar, and it uses the current user's own
			// avatar rather than the member's.
			if(member.getUser_id().equals(currentUser.getId())){
				holder.avatar.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(currentUser.getAvatar(), holder.avatar,	ImageOptions.getDisplayOptions(), imageLoadListener);
				holder.nameText.setText("你");
			}else{
				holder.avatar.setVisibility(View.GONE);
				holder.nameText.setText(member.getNickname());
			}
			
			// Reset before binding, because a reused row may still carry the previous member's
			// location listener. A real listener replaces it below only when an address exists.
			holder.onDutyTimeRoot.setOnClickListener(new UiUtils.EmptyClickListener());
			holder.offDutyTimeRoot.setOnClickListener(new UiUtils.EmptyClickListener());
			
			if(checkin != null && !checkin.getOnduty_time().equals("")){
				holder.onDutyTimeText.setText(UiUtils.formatTime(checkin.getOnduty_time()));
				// On-duty times after the configured start (-1) are drawn red.
				if(currentUser.getCom_info().getAtd_config() != null && compareTimeToConfig(checkin.getOnduty_time(), true) == -1){
					holder.onDutyTimeText.setTextColor(0xffEA6363);
				}else{
					holder.onDutyTimeText.setTextColor(0xFF333333);
				}
				holder.onDutyLocationRoot.setVisibility(View.VISIBLE);
				if(checkin.getOnduty_address().equals("")){
					holder.onDutyLocationText.setTextColor(0xFFBDBDBF);
					holder.onDutyLocationText.setText("无位置信息");
				}else{
					holder.onDutyLocationText.setText(checkin.getOnduty_address());
					// More than 300 from the nearest company address, as measured by
					// UiUtils.getDistance, turns the address red.
					if(currentUser.getCom_info().getAtd_config() != null && distanceToCompanyAddress(checkin, true) > 300){
						holder.onDutyLocationText.setTextColor(0xFFEA6363);
					}else{
						holder.onDutyLocationText.setTextColor(0xFFBDBDBF);
					}
					// Opens the member's on-duty coordinates; the final checkin is captured by the
					// listener.
					holder.onDutyTimeRoot.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view) {
							ActivityNavigator.launchUserLocation(CompanyCheckinStateActivity.this, checkin.getUser_id(), checkin.getOnduty_latitude(), checkin.getOnduty_longitude());
						}
					});
				}
			}else{
				holder.onDutyTimeText.setText("未上班");
				holder.onDutyTimeText.setTextColor(0xFF333333);
				holder.onDutyLocationRoot.setVisibility(View.GONE);
			}
			if(checkin != null && !checkin.getOffduty_time().equals("")){
				holder.offDutyTimeText.setText(UiUtils.formatTime(checkin.getOffduty_time()));
				// Off-duty times before the configured end (1) are drawn red.
				if(currentUser.getCom_info().getAtd_config() != null && compareTimeToConfig(checkin.getOffduty_time(), false) == 1){
					holder.offDutyTimeText.setTextColor(0xffEA6363);
				}else{
					holder.offDutyTimeText.setTextColor(0xFF333333);
				}
				holder.offDutyLocationRoot.setVisibility(View.VISIBLE);
				if(checkin.getOffduty_address().equals("")){
					holder.offDutyLocationText.setTextColor(0xFFBDBDBF);
					holder.offDutyLocationText.setText("无位置信息");
				}else{
					holder.offDutyLocationText.setText(checkin.getOffduty_address());
					if(currentUser.getCom_info().getAtd_config() != null && distanceToCompanyAddress(checkin, false) > 300){
						holder.offDutyLocationText.setTextColor(0xFFEA6363);
					}else{
						holder.offDutyLocationText.setTextColor(0xFFBDBDBF);
					}
					holder.offDutyTimeRoot.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view) {
							ActivityNavigator.launchUserLocation(CompanyCheckinStateActivity.this, checkin.getUser_id(), checkin.getOffduty_latitude(), checkin.getOffduty_longitude());
						}
					});
				}
			}else{
				holder.offDutyTimeText.setTextColor(0xFF333333);
				// With no off-duty time, today shows the "working" text if an on-duty time exists.
				// Every other case, and every other date, shows "/".
				if(selectedDate.isSameDayAs(today)){
					if(checkin != null && !checkin.getOnduty_time().equals(""))
						holder.offDutyTimeText.setText("工作中");
					else
						holder.offDutyTimeText.setText("/");
				}else{
					holder.offDutyTimeText.setText("/");
				}
				
				holder.offDutyLocationRoot.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		/**
		 * Holds the row's views found at inflation, so rebinding needs no findViewById.
		 */
		public class ViewHolder{
			LinearLayout rootLayout;
			CircleAvatar avatar;
			TextView nameText;
			
			LinearLayout onDutyTimeRoot;
			TextView onDutyTimeText;
			LinearLayout onDutyLocationRoot;
			TextView onDutyLocationText;

			LinearLayout offDutyTimeRoot;
			TextView offDutyTimeText;
			LinearLayout offDutyLocationRoot;
			TextView offDutyLocationText;
		}
	}

	// 定位成功后停止定位，并刷新当前时间及地址
	@Override
	public void onLocationChanged(AMapLocation location) {
		// Keeps the first fix only: updates are removed at once, and requestLocation is called
		// only from onCreate, so the shown position is not updated while the screen stays open.
		currentLocation = location;
		locationManager.removeUpdates(this);
		refreshTimeState();
	}
	
	/**
	 * Only the AMapLocation callback is handled; the plain Location and provider callbacks do
	 * nothing.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	// 获取当前位置的地址描述（去掉省市区前缀）
	private String getLocationDescription(){
		// currentLocation must be non-null and its extras must hold "desc"; callers check
		// currentLocation first. replaceFirst treats the prefix as a regular expression and
		// removes its first match, so "P C D Road 1" becomes " Road 1".
		Bundle buddle = currentLocation.getExtras();
		String description = buddle.getString("desc");
		description = description.replaceFirst(currentLocation.getProvince() + " " + currentLocation.getCity() + " " + currentLocation.getDistrict(), "");
		return description;
	}
}
