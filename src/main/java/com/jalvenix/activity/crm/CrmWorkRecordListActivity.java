/*
 * Shows a paged, pull-to-refresh list of work records whose scope comes from listType and listId,
 * first read from the launching intent and later changed by the member and department pickers.
 * Every load goes through loadRecords, which keeps one SwitchRequestTask alive at a time. An empty
 * lastId replaces the adapter rows, and a non-empty one appends the page after that record.
 * onActivityResult applies picker results by rewriting listType and listId, emptying the adapter
 * and restarting the refresh. The title-bar button opens record creation and prefills a customer
 * or group only when the current user belongs to it.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.SmartCoverActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.JobSectionConfig;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.adapter.WorkRecordListAdapter;
import com.jalvenix.content.AllWorkRecordCountContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.WorkRecordListContent;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.custom.OptionPopup;
import com.jalvenix.custom.PullToRefreshUITableView;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.SwitchRequestTask;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CrmWorkRecordListActivity extends GroupsBaseActivity {

	private PullToRefreshUITableView recordList = null;
	private LoadMoreController2 loadMoreController = null;
	private WorkRecordListAdapter adapter = null;
	
	private LinearLayout titleLeftBtn = null;
	private TextView titleLeftText = null;
	private LinearLayout titleRightBtn = null;
	private TextView titleRightText = null;
	
	/**
	 * Scope as read in this class: 0 treats listId as a customer id, 1 as a user id, 2 as a group
	 * id, and 3 lists all records with an empty listId. Only type 3 shows the filter bar at
	 * creation. Both values are copied into each new SwitchRequestTask, so they must be set before
	 * a load starts.
	 */
	private int listType = 0;
	private String listId = "";
	
	/**
	 * The task in flight, if any; keeping only one lets loadRecords cancel a stale request before
	 * starting the next.
	 */
	private SwitchRequestTask recordRequest = null;
	
	private RelativeLayout filterRoot = null;
	private RelativeLayout filterDepartmentBtn = null;
	private TextView filterDepartmentText = null;
	private ImageView filterDepartmentImg = null;
	private RelativeLayout filterMemberBtn = null;
	private TextView filterMemberText = null;
	private ImageView filterMemberImg = null;
	private OptionPopup filterPopup = null;
	
	private ArrayList<String> userIds = new ArrayList<String>();
	private ArrayList<String> groupIds = new ArrayList<String>();
	/**
	 * Handed to the user picker as its preselection; after a pick it holds at most one user.
	 */
	private ArrayList<GroupUser> selectedUsers = new ArrayList<GroupUser>();
	/**
	 * Handed to the group picker; null until a department result arrives, then the chosen group id
	 * or an empty string.
	 */
	private String filterDepartmentId = null;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Read before initViews because initViews starts the first refresh and sets the filter-bar
		// visibility from these values; a missing id extra leaves listId null.
		listType = getIntent().getIntExtra("INTENT_RECORD_LIST_TYPE_KEY", 0);
		listId = getIntent().getStringExtra("INTENT_RECORD_LIST_ID_KEY");
		setContentView(R.layout.activity_crm_work_record_list);
		initViews();
	}
	private void initViews()
	{
		recordList = (PullToRefreshUITableView) findViewById(R.id.record_list);
		recordList.setOnRefreshListener(new PullToRefreshUITableView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				loadRecords("");		
			}
		});
		
		
		loadMoreController = new LoadMoreController2(this, recordList, new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Continues after the last record the adapter holds.
				loadRecords(adapter.getLastRecordId());
			}
		});
		adapter = new WorkRecordListAdapter(this);
		recordList.setAdapter(adapter);
		recordList.setSectionClass(JobSectionConfig.JobSection.class);
		
		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("工作记录");
		titleLeftBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("新建");
		titleRightBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An id stays empty unless the current user manages that customer (type 0) or is
				// in that group (type 2); any other type takes both values from
				// SmartCoverActivity's draft fields.
				if(UiUtils.isActionAllowed(CrmWorkRecordListActivity.this, ""))
				{
					String groupId = "";
					String customerId = "";
					if(listType == 0)
					{
						CustomerListContent.CustomerItemContent content = DataService.getInstance().getCustomer(listId);
						if(content != null && content.isCustomerManager(GroupsBaseActivity.currentUser.getId()))
						{
							customerId = listId;
						}
					}
					else if(listType == 2)
					{
						GroupInfoContent.GroupInfo groupInfo = DataService.getInstance().getGroup(listId);
						if(groupInfo != null && groupInfo.isUserInGroup(GroupsBaseActivity.currentUser.getId()))
						{
							groupId = listId;
						}
					}
					else
					{
						groupId = SmartCoverActivity.draftText;
						customerId = SmartCoverActivity.draftPath;
					}
					ActivityNavigator.openCreateWorkRecord(CrmWorkRecordListActivity.this,groupId,customerId,"","","");
				}
			}
		});
		
		// The adapter and load-more controller already exist here, because loadRecords, reached
		// from the refresh listener, uses both.
		recordList.startRefresh();
		recordList.setRefreshEnabled(true);
		
		filterDepartmentBtn = (RelativeLayout) findViewById(R.id.filter_department_btn);
		filterDepartmentText = (TextView) findViewById(R.id.filter_department_text);
		filterDepartmentImg = (ImageView) findViewById(R.id.filter_department_img);
		
		filterMemberBtn = (RelativeLayout) findViewById(R.id.filter_member_btn);
		filterMemberText = (TextView) findViewById(R.id.filter_member_text);
		filterMemberImg = (ImageView) findViewById(R.id.filter_member_img);
		
		filterRoot = (RelativeLayout) findViewById(R.id.work_record_filter_root);
		if(listType ==3)
		{
			filterRoot.setVisibility(View.VISIBLE);
		}
		else
		{
			filterRoot.setVisibility(View.GONE);
		}
		initFilters();
	}
	
	private void initFilters()
	{
		loadUsersAndGroups();
		
		filterPopup = new OptionPopup(this, new OptionPopup.OptionListener() {
			
			@Override
			public void onOptionSelected(String filterType, String subType) {
				if(filterType.equals("TYPE_GROUP_ID"))
				{
					
				}
				else if(filterType.equals("TYPE_USER_ID"))
				{
					
				}
			}
			
			@Override
			public void onTypeSelected(String filterType) {
				
			}
		});
		
		filterDepartmentBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.openGroupSelect(CrmWorkRecordListActivity.this, 21, filterDepartmentId, null);
			}
		});
		
		filterMemberBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.openUserSelect(CrmWorkRecordListActivity.this, 20, "",selectedUsers);
			}
		});
	}
	
	@Override
	public void onLoadingChanged(boolean isLoading) {
		
	}
	/**
	 * 重新加载工作记录
	 */
	private void loadRecords(final String lastId)
	{
		
		// Cancelling the old task first means a page load still running when the user pulls to
		// refresh is dropped, so its rows are never appended to the fresh list.
		if(recordRequest != null)
		{
			recordRequest.cancel();
			recordRequest = null;
		}
		recordRequest = new SwitchRequestTask(listType , listId, lastId);
		recordRequest.setListener(new RequestListener() {
			
			@Override
			public void onStart() {
				if(!lastId.equals(""))
				{
					loadMoreController.showLoading();
				}
				else
				{
					loadMoreController.hideLoadMore();
				}
			}
			
			@Override
			public void onResult(BaseContent result) {
				if(UiUtils.isResultOk(result, CrmWorkRecordListActivity.this, false))
				{
					WorkRecordListContent content = (WorkRecordListContent) result;
					// Only the first page of the all-records view updates the stored count: it
					// saves "0" stamped with the created time of the first returned record, and an
					// empty page leaves the stored value as it was.
					if(listType == 3 && lastId.equals("") && !content.getData().isEmpty())
					{
						AllWorkRecordCountContent tmpCount = new AllWorkRecordCountContent();
						tmpCount.setData("0");
						WorkRecordListContent.WorkRecordItemContent recordContent = content.getData().get(0);
						tmpCount.setTime(recordContent.getCreated());
						DataService.getInstance().setAllWorkRecordCount(tmpCount);
					}
					
					if(lastId.equals(""))
					{
						recordList.onRefreshComplete();
						adapter.setRecords(content.getData());
					}
					else
					{
						adapter.addRecords(content.getData());
					}
					
					// A short page is taken as the end: 20 rows shows the load-more row again,
					// while 12 rows hides it until the next load.
					if(content.getData().size() < 20)
					{
						loadMoreController.hideLoadMore();
					}
					else
					{
						loadMoreController.showLoadMore();
					}
				}
				else
				{
					// On failure a refresh is marked failed, while a page load gets its load-more
					// row back so a tap can retry.
					if(lastId.equals(""))
					{
						recordList.onRefreshFailed();
					}
					else
					{
						loadMoreController.showLoadMore();
					}
				}
			}
		});
		recordRequest.execute();
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Tested on resultCode alone, so a deletion result removes the row with the returned id
		// whatever the request was.
		if(resultCode == 57)
		{
			String recordId = data.getStringExtra("INTENT_RECORD_ID_KEY");
			adapter.removeRecord(recordId);
		}
		else if(requestCode == 63 && data != null)
		{
			// The adapter applies the returned comment count and evaluations to the matching row
			// in place, without reloading.
			String recordId = data.getStringExtra("INTENT_RECORD_ID_KEY");
			String commentCount = data.getStringExtra("INTENT_RECORD_COMMENT_COUNT_KEY");
			ArrayList<String> evaluations = data.getStringArrayListExtra("INTENT_RECORD_EVALUATION_KEY");
			
			adapter.updateRecord(recordId, evaluations, commentCount);
		}else if(requestCode == 36 && resultCode ==3)
		{
			@SuppressWarnings("unchecked")
			ArrayList<GroupInfoContent.GroupUser> userList = (ArrayList<GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
			// Only the first returned user is used, looked up again in DataService; a hit switches
			// to per-user scope and resets the department filter, and an empty pick returns to
			// type 3. If the lookup misses, the scope stays as it was but the list still reloads.
			selectedUsers.clear();
			if(userList != null && !userList.isEmpty())
			{
				GroupUser user = DataService.getInstance().getGroupUser(userList.get(0).getUser_id());
				if(user != null)
				{
					filterMemberText.setText(user.getNickname());
					listType = 1;
					listId = user.getUser_id();
					filterDepartmentId = "";
					filterDepartmentText.setText("全部部门");
					selectedUsers.add(user);
				}
			}
			else
			{
				listType = 3;
				listId = "";
				filterMemberText.setText("全部成员");
			}
			// Emptied before the refresh so rows from the old scope don't linger; listType and
			// listId are already updated for the next loadRecords.
			adapter.setRecords(new ArrayList<WorkRecordListContent.WorkRecordItemContent>());
			recordList.startRefresh();
		}else if(requestCode == 36 && resultCode == RESULT_OK)
		{
			@SuppressWarnings("unchecked")
			ArrayList<GroupInfoContent.GroupInfo> groupList = (ArrayList<GroupInfo>) data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
			selectedUsers.clear();
			if(groupList != null && !groupList.isEmpty())
			{
				GroupInfo group = DataService.getInstance().getGroup(groupList.get(0).getGroup_id());
				if(group != null)
				{
					filterDepartmentText.setText(group.getGroup_name());
					listType = 2;
					listId = group.getGroup_id();
					filterMemberText.setText("全部成员");
				}
			}
			else
			{
				listType = 3;
				listId = "";
				filterDepartmentText.setText("全部部门");
			}
			// After an empty pick the department filter becomes an empty string, not null; if the
			// group lookup missed, it takes whatever listId already held.
			filterDepartmentId = listId;
			adapter.setRecords(new ArrayList<WorkRecordListContent.WorkRecordItemContent>());
			recordList.startRefresh();
		}
	}
	private void onFilterChanged(String filterText)
	{
		 
		
	}
	/**
	 * 加载联系人和部门
	 */
	private void loadUsersAndGroups()
	{
		// Keying by user id merges users who belong to several groups into one entry, and the last
		// group scanned supplies it.
		HashMap<String, GroupUser> tmpUsers = new HashMap<String, GroupInfoContent.GroupUser>();
		ArrayList<GroupInfoContent.GroupInfo> groupList = DataService.getInstance().getAllGroups();
		ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
		for(GroupInfoContent.GroupInfo group: groupList)
		{
			ArrayList<GroupInfoContent.GroupUser> groupUsers = group.getGroup_users();
			for(GroupInfoContent.GroupUser user: groupUsers)
			{
				tmpUsers.put(user.getUser_id(), user);
			}
		}
		// The current user goes in first, but Collections.sort then reorders the whole list by
		// GroupUser's own ordering, which decides the final positions.
		if(tmpUsers.containsKey(currentUser.getId()))
		{
			users.add(tmpUsers.remove(currentUser.getId()));
		}
		for(Map.Entry<String, GroupInfoContent.GroupUser> entry: tmpUsers.entrySet())
		{
			users.add(entry.getValue());
		}
		Collections.sort(users);
		for(GroupInfoContent.GroupUser user: users)
		{
			// Appended without clearing, so this relies on its single call from initFilters.
			userIds.add(user.getUser_id());
		}
		for(GroupInfoContent.GroupInfo group: groupList)
		{
			groupIds.add(group.getGroup_id());
		}
	}
}
