/*
 * Lets the user pick departments, users, projects or a flow target from the organization tree.
 * Every branch is chosen by the integer mode read from the launching Intent. onCreate reads the
 * extras and seeds selectedSet, initViews wires the title bar and search overlay for that mode,
 * and onDataLoaded builds the OrganizationSelectAdapter tree plus the allItems pool that searching
 * filters into searchResults. Tree callbacks and search-row clicks end in the token view or in
 * onItemChosen. Confirm buttons either return a result Intent or run an inner AsyncTask that calls
 * ApiClient, updates DataService and finishes. Mode 17 instead drives a paged server-side project
 * search.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.CreateAndModifyTask;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.OrganizationSelectAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ChangeCrmGroupResultContent;
import com.jalvenix.content.ContactFavContent;
import com.jalvenix.content.ExcelAppModuleContent.ApproverReferenceContent;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.SettingApplicationListContent.CustomerTemplateListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.ConfirmDialog;
import com.jalvenix.custom.EditTokenView;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.treeview.TreeNode;
import com.jalvenix.custom.treeview.TreeViewList;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.FlagUpdateTask;
import com.jalvenix.request.ProjectFavoriteTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Acts as the SelectionListener of its own OrganizationSelectAdapter. selectedSet is handed to
 * that adapter when it is created, and every confirm handler reads its picks back from
 * selectedSet, filtering them by instanceof because the set mixes GroupInfo and GroupUser objects.
 */
public class ChooseOrganizationActivity extends GroupsBaseActivity implements OrganizationSelectAdapter.SelectionListener {
	
	private TreeViewList treeView;
	private OrganizationSelectAdapter treeAdapter;
	private UserListAdapter userAdapter = null;
	private SearchResultAdapter groupAdapter = null;
	private ProjectListAdapter projectAdapter = null;
	
	/**
	 * Selects nearly every branch in the class. Values handled include 0 through 18, 21, 25, 27,
	 * 29, 31, 32 and 33, and initViews rewrites any value its chain does not match to 7.
	 */
	private int mode = 0;
	/**
	 * Meaning depends on mode: a group id in most modes, a list index string in modes 13 and 14,
	 * and the id passed to getBelongGroups and AddMembersTask in mode 2.
	 */
	private String groupId = "";
	private String projectTitle = "";
	private ArrayList<GroupInfo> groupList = null;
	/**
	 * Users passed in by the caller. Modes 5, 11 and 18 move them into selectedSet and empty this
	 * list, while in other modes isExistingUser treats every entry as already present and not
	 * selectable.
	 */
	private ArrayList<GroupUser> groupUsers = null;
	/**
	 * Backs UserListAdapter, and buildItemList copies it into allItems outside modes 8, 9, 16 and
	 * 18. refreshHeaderUI and loadFollowers can replace it with DataService's full user list.
	 */
	private ArrayList<GroupUser> userList = new ArrayList<GroupUser>();
	/**
	 * Approver being replaced in modes 13 and 14. Every approver result sends it back beside the
	 * new list, under INTENT_APPROVER_OLD_LIST_KEY.
	 */
	private ArrayList<GroupUser> oldApprovers = new ArrayList<GroupUser>();
	/**
	 * Unfiltered pool that filterItems searches. buildItemList rebuilds it on every onDataLoaded,
	 * and it can hold GroupInfo, GroupUser and ProjectItemContent objects.
	 */
	private ArrayList<Object> allItems = new ArrayList<Object>();
	/**
	 * Shared by both search adapters: SearchResultAdapter shows local filter hits, and in mode 17
	 * ProjectListAdapter shows server results that SearchTask appends page by page.
	 */
	private ArrayList<Object> searchResults = new ArrayList<Object>();
	private String cycleEnable = "";
	private String jobVisible = "";
	private String jobId = "";
	private GroupFileContent shareFile = null;
	private String shareText = "";
	/**
	 * Current picks, seeded from the Intent in onCreate and onDataLoaded. The tree adapter
	 * receives it at creation, and UserListAdapter adds and removes users in it directly.
	 */
	private HashSet<Object> selectedSet = new HashSet<Object>();
	private String jobContent = "";
	private String msgId = "";
	private String fileUrl = "";
	private String fileLength = "";
	private String fileId = "";
	private String editGroupPerm = "";
	private String editProjectPerm = "";
	private String projectId = "";
	/**
	 * Set true once a server search succeeds, so updateSearchHeadFoot hides the "no local match"
	 * header and the "search online" footer. filterProjects resets it whenever the typed text
	 * changes.
	 */
	private boolean searchDone = false;
	
	// 标题栏
	private TextView titleLeftText;		// 头部左侧text
	private TextView titleRightText;	// 头部右侧text
	private LinearLayout titleLeftBtn;		// 头部左侧按钮
	private LinearLayout titleRightBtn;   // 头部右侧按钮
	// 成员界面
	private EditTokenView tokenView;    // token,成员界面
	private RelativeLayout  searchBtn; // 搜索入口,成员界面
	private LinearLayout jobSeeBtn; 	// 谁可看,成员界面
	private LinearLayout belongRoot;
	private Button belongGroupBtn;
	private Button belongProjectBtn;
	private ImageView jobSeeImage;
	private TextView jobSeeText;
	private TextView searchHint;
	private ListView memberList;
	private LinearLayout topRoot;
	private View searchHeadRoot;
	private View searchFootRoot;
	// 搜索界面
	private RelativeLayout searchCover;
	private LinearLayout searchLeftBtn;
	private LinearLayout searchRightBtn;
	private LinearLayout searchClearBtn;
	private EditText searchEdit;
	private ListView searchList;
	private TextView searchCancelText;
	private RelativeLayout emptyHint;
	private LoadingView searchLoading;
	private LinearLayout noApproverRoot;
	/**
	 * Next page the load-more row will request. SearchTask sets it to page + 1 only after a full
	 * page of 20 results arrives.
	 */
	private int searchPage;
	private LoadMoreController2 loadMoreHelper;
	private ApproverReferenceContent approverRef;
	/**
	 * In-flight server search, or null when idle. The load-more listener starts a new task only
	 * while this is null, and SearchTask.onPostExecute clears it.
	 */
	private SearchTask searchTask;
	
	// 选择执行者模式下的树形列表初始化
	private void prepareFlowTree() {
		// Only the flow-target mode needs the adapter's extra flow selection setup; callers run it
		// after the adapter is created or refreshed.
		if (mode == 18) {
			treeAdapter.initFlowSelection();
		}
	}
	
	/**
	 * 数据加载完成后按模式创建或刷新树形列表
	 */
	@Override
	public void onDataLoaded(boolean loaded) {
		// The first call builds the adapter for the current mode and attaches it, and later calls
		// only refresh it. In mode 4 with an unknown department the adapter stays null, so the
		// next call tries to build it again.
		if (treeAdapter == null) {
			if (mode == 1) {
				GroupInfo group = DataService.getInstance().getGroup(groupId);
				ArrayList<GroupInfo> childGroups;
				if (group != null) {
					// For mode 1 the adapter gets the group's children together with the group
					// itself as its list argument. With an unknown group it gets null.
					childGroups = group.getChildGroups();
					childGroups.add(group);
				} else {
					childGroups = null;
				}
				treeAdapter = OrganizationSelectAdapter.create(this, this, null, mode, "", childGroups, imageLoadListener, approverRef);
				treeView.setCollapsible(false);
			} else if (mode == 8) {
				treeAdapter = OrganizationSelectAdapter.create(this, this, null, mode, "", null, imageLoadListener, approverRef);
				treeView.setCollapsible(false);
			} else if (mode == 9 || mode == 10 || mode == 16) {
				treeAdapter = OrganizationSelectAdapter.create(this, this, null, mode, "", null, imageLoadListener, approverRef);
				treeView.setCollapsible(false);
			} else if (mode == 2) {
				// Mode 2 preselects the groups that getBelongGroups returns for groupId, so the
				// tree opens with the current memberships ticked.
				ArrayList<GroupInfo> belongGroups = DataService.getInstance().getOrganization().getBelongGroups(groupId);
				selectedSet.addAll(belongGroups);
				treeAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", null, imageLoadListener, approverRef);
				treeView.setCollapsible(false);
			} else if (mode == 29) {
				if (groupList != null) {
					selectedSet.addAll(groupList);
				}
				treeAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", null, imageLoadListener, approverRef);
				treeView.setCollapsible(false);
			} else if (mode == 21) {
				GroupInfo group = DataService.getInstance().getGroup(groupId);
				if (group != null) {
					selectedSet.add(group);
				}
				treeAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", null, imageLoadListener, approverRef);
				treeView.setCollapsible(false);
			} else if (mode == 31) {
				if (groupList != null) {
					selectedSet.addAll(groupList);
				}
				treeAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", null, imageLoadListener, approverRef);
				treeView.setCollapsible(false);
			} else if (mode == 12 || mode == 33) {
				treeAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", null, imageLoadListener, approverRef);
				treeView.setCollapsible(false);
			} else if (mode == 3) {
				GroupInfo group = DataService.getInstance().getGroup(groupId);
				if (group != null) {
					treeAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, groupId, group.getGroup_users(), imageLoadListener, approverRef);
				} else {
					// Clearing groupId for an unknown group makes the mode 3 confirm button start
					// a new conversation instead of adding members to a discussion.
					groupId = "";
					treeAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, groupId, groupUsers, imageLoadListener, approverRef);
				}
			} else if (mode == 5) {
				treeAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, groupId, groupUsers, imageLoadListener, approverRef);
			} else if (mode == 11) {
				treeAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, groupId, groupUsers, imageLoadListener, approverRef);
			} else if (mode == 4) {
				GroupInfo department = DataService.getInstance().getOrganization().getDepartment(groupId);
				if (department != null) {
					treeAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, groupId, department.getGroup_users(), imageLoadListener, approverRef);
				}
			} else if (mode == 6) {
				ArrayList<GroupUser> managers = new ArrayList<GroupUser>();
				// Each manager id from the company info is resolved through DataService, and the
				// resolved users become the adapter's list.
				for (String managerId : currentUser.getCom_info().getManagers()) {
					managers.add(DataService.getInstance().getUser(managerId));
				}
				treeAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", managers, imageLoadListener, approverRef);
			} else if (mode == 27) {
				treeAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", groupUsers, imageLoadListener, approverRef);
			} else if (mode == 13 || mode == 14) {
				treeAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", userList, imageLoadListener, approverRef);
			} else if (mode == 15) {
				GroupInfo group = DataService.getInstance().getGroup(groupId);
				if (group != null) {
					selectedSet.add(group);
					selectedSet.addAll(group.getChildGroups());
				}
				treeAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", null, imageLoadListener, approverRef);
				treeView.setCollapsible(false);
			} else if (mode == 18) {
				treeAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", null, imageLoadListener, approverRef);
				treeView.setCollapsible(false);
			} else if (mode == 17) {
				treeAdapter = OrganizationSelectAdapter.create(this, this, null, mode, "", null, imageLoadListener, approverRef);
				treeView.setCollapsible(false);
			} else {
				treeAdapter = OrganizationSelectAdapter.create(this, this, null, mode, "", null, imageLoadListener, approverRef);
			}
			// The flow setup runs before setAdapter so the first draw already reflects it.
			prepareFlowTree();
			treeView.setAdapter(treeAdapter);
		} else {
			treeAdapter.refresh();
			prepareFlowTree();
		}
		// Both calls run on every load, so the visibility row and the searchable pool follow the
		// latest organization data.
		refreshJobVisibility();
		buildItemList();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_organization);
		// Missing extra gives mode 0. Every later branch, including those in initViews, depends on
		// this value.
		mode = getIntent().getIntExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 0);
		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		groupList = (ArrayList<GroupInfo>) getIntent().getSerializableExtra("INTENT_GROUP_LIST_KEY");
		groupUsers = getIntent().getParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY");
		cycleEnable = getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");
		jobVisible = getIntent().getStringExtra("INTENT_JOB_VISIBLE_KEY");
		approverRef = (ApproverReferenceContent) getIntent().getSerializableExtra("INTENT_FLOW_LOGIC_KEY");
		// Null or empty visibility defaults to group_all. The visibility toggle flips between
		// group_all and owner_only.
		if (jobVisible == null || jobVisible.equals("")) {
			jobVisible = "group_all";
		}
		jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
		
		shareFile = (GroupFileContent) getIntent().getParcelableExtra("INTENT_SHARE_FILE_KEY");
		shareText = getIntent().getStringExtra("INTENT_SHARE_TEXT_KEY");
		jobContent = getIntent().getStringExtra("INTENT_JOB_CONTENT_KEY");
		msgId = getIntent().getStringExtra("INTENT_MSG_ID_KEY");
		fileUrl = getIntent().getStringExtra("INTENT_MSG_FILE_URL_KEY");
		fileLength = getIntent().getStringExtra("INTENT_MSG_FILE_LENGTH_KEY");
		fileId = getIntent().getStringExtra("INTENT_MSG_FILE_ID_KEY");
		
		editGroupPerm = getIntent().getStringExtra("INTENT_JOB_EDIT_GROUP_KEY");
		// The permission and project id extras are normalized from null to "", so later equals
		// checks can run without a null guard.
		if (editGroupPerm == null) {
			editGroupPerm = "";
		}
		editProjectPerm = getIntent().getStringExtra("INTENT_JOB_EDIT_PROJECT_KEY");
		if (editProjectPerm == null) {
			editProjectPerm = "";
		}
		projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
		if (projectId == null) {
			projectId = "";
		}

		// In these modes the incoming users are the current picks, not fixed members. Moving them
		// into selectedSet and clearing groupUsers means isExistingUser marks none of them.
		if (mode == 5 
				|| mode == 11 
				|| mode == 18) {
			if (groupUsers != null) {
				selectedSet.addAll(groupUsers);
				groupUsers.clear();
			}
		} else if (mode == 13 
				|| mode == 14) {
			// Modes 13 and 14 send the approver's position in groupId. For example "2" parses to
			// index 2, that user is preselected and recorded in oldApprovers, and the same user is
			// removed from the selectable userList.
			if (groupUsers != null && !groupId.equals("")) {
				int index = UiUtils.parseInt(groupId, 0);
				selectedSet.add(groupUsers.get(index));
				oldApprovers.add(groupUsers.get(index));
			}
			if (groupUsers != null) {
				userList.addAll(groupUsers);
				if (!oldApprovers.isEmpty()) {
					userList.remove(oldApprovers.get(0));
				}
			}
		} else if (mode == 12 
				|| mode == 33) {
			// Modes 12 and 33 preselect the groups the caller already chose, read from the same
			// extra as groupList.
			ArrayList<GroupInfo> list = (ArrayList<GroupInfo>) getIntent().getSerializableExtra("INTENT_GROUP_LIST_KEY");
			if (list != null) {
				selectedSet.addAll(list);
			}
		}
		// Views are bound before loadSettings starts its request, and the mode 10 footer needs
		// treeView, which initViews assigns.
		initViews();
		loadSettings();
		
		if (mode == 10) {
			addFooterView();
		} 
		// The default result is cancellation, so leaving with back reports RESULT_CANCELED unless
		// a later branch sets another result.
		setResult(Activity.RESULT_CANCELED);
	}
	
	/**
	 * 添加部门 底部 view
	 */
	private void addFooterView() {
		// The footer row appears only in mode 10 and routes its tap to onAddNewGroupClick.
		View view = getLayoutInflater().inflate(R.layout.listarray_organization_add_new_group_item, null, false);
		((TextView)view.findViewById(R.id.add_new_group)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onAddNewGroupClick();
			}
		});

		treeView.addFooterView(view);
	}
	
	private void onAddNewGroupClick() {
		// Organization managers create a top-level group with an empty parent id. Other users use
		// the last group returned by getManagerGroups as the parent, and with none they get the
		// no-permission dialog.
		if (currentUser.isOrganizationManager()) {
			ActivityNavigator.openCreateGroup(this, "");
		} else {
			// 普通用户检测属下是否有部门, 有,将最后一个部门作为上级部门
			ArrayList<GroupInfo> list = DataService.getInstance().getOrganization().getManagerGroups(currentUser.getId());
			if (list.size() > 0) {
				ActivityNavigator.openCreateGroup(this, list.get(list.size() - 1).getGroup_id());
			} else {
				showNoPermissionDialog();
			}
		}
	}
	
	private void showNoPermissionDialog() {
		Resources res = getResources();
		// 无权限添加部门的说明弹层
		String title = res.getString(R.string.alarm_notification);
		String msg = res.getString(R.string.add_new_group_fail_prompt);
		// The builder starts with an empty title and setTitle replaces it below. The positive
		// button only closes the dialog.
		AlertDialog.Builder buildLogout = DialogUtils2.createTitledBuilder(this, "");
		AlertDialog alarm = buildLogout.setPositiveButton(res.getString(R.string.user_has_known), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setTitle(title).setMessage(msg).create();
		alarm.show();
	}
	
	/**
	 * Binds every view and sets the title text and the confirm handler for the current mode. Modes
	 * not matched by the chain fall to the last branch, which rewrites mode to 7, the manage view.
	 */
	public void initViews() {
		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new OnClickListener() { 

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		noApproverRoot = (LinearLayout) findViewById(R.id.none_approver_select_root);
		
		tokenView = (EditTokenView) findViewById(R.id.token_root);
		
		topRoot = (LinearLayout) findViewById(R.id.top_root);
		memberList = (ListView) findViewById(R.id.member_list);
		searchHint = (TextView) findViewById(R.id.choose_organization_search_hint);
		searchBtn = (RelativeLayout) findViewById(R.id.choose_organization_search_btn);
		// Opens the search overlay with an empty query. filterItems("") fills searchResults with
		// the whole pool, and the hint text is copied from the entry row. Mode 17 replaces this
		// listener later in this method.
		searchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.VISIBLE);
				searchEdit.setText("");
				searchEdit.setHint(searchHint.getText());
				filterItems("");
				searchEdit.requestFocus();
				UiUtils.showKeyboard(ChooseOrganizationActivity.this, searchEdit);
			}
		});
		
		tokenView.initInput();
		// Tapping the token area opens the same overlay as the search row but keeps the edit
		// field's existing hint.
		tokenView.setRootClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.VISIBLE);
				searchEdit.setText("");
				filterItems("");
				searchEdit.requestFocus();
				UiUtils.showKeyboard(ChooseOrganizationActivity.this, searchEdit);
			}
			
		});
		// Typing inside the token field filters the pool directly. Tapping a token asks whether to
		// remove that user.
		tokenView.setTokenListener(new EditTokenView.TokenListener(){

			@Override
			public void onInputChanged(String txt) {
				filterItems(txt);
			}

			@Override
			public void onTokenClick(Object object) {
				GroupUser user = (GroupUser) object;
				confirmRemoveUser(user);
			}

			@Override
			public void onInputEmpty() {
			}

			@Override
			public void onTokenDelete(Object object) {
				// Deleting a token asks for confirmation, and also removes the user from
				// UserListAdapter's selection at once when the member list is visible.
				if (object instanceof GroupUser) {
					confirmRemoveUser((GroupUser)object);
					if (userAdapter != null) {
						userAdapter.onUserRemoved((GroupUser)object);
					}
				}
			}
		});
		// post runs this on the UI thread after onCreate returns. It adds a token for each
		// preselected GroupUser, and group entries in the set get no token.
		tokenView.post(new Runnable() {
			
			@Override
			public void run() {
				if (!selectedSet.isEmpty()) {
					for (Object obj : selectedSet) {
						if (obj instanceof GroupUser) {
							GroupUser user = (GroupUser)obj;
							addToken(user);
						}
					}
				}
			}
		});
		jobSeeBtn = (LinearLayout) findViewById(R.id.job_group_see_btn);
		jobSeeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An edit permission of "0" blocks the change with a toast; an empty permission is
				// allowed.
				if (editGroupPerm.equals("0")) {
					UiUtils.showToast( "你没有权限修改", 10);
					return;
				}
				// Toggle rule: group_all becomes owner_only, and any other value becomes
				// group_all.
				String newVisible = "group_all";
				if (jobVisible.equals("group_all")) {
					newVisible = "owner_only";
				}
				// With no job yet the new visibility is only local and is reported through the
				// result Intent. With an existing job the server is updated first through
				// setJobVisible.
				if (jobId.equals("")) {
					jobVisible = newVisible;
					refreshJobVisibility();
					sendVisibleResult();
				} else {
					setJobVisible(newVisible);
				}
			}
		});
		jobSeeImage = (ImageView) findViewById(R.id.job_group_see_image);
		jobSeeText = (TextView) findViewById(R.id.job_group_see_text);
		belongRoot = (LinearLayout) findViewById(R.id.job_belong_root);
		belongGroupBtn = (Button) findViewById(R.id.job_belong_group_btn);
		belongGroupBtn.setOnClickListener(new OnClickListener() { 
			
			@Override
			public void onClick(View v) {
				if (editGroupPerm.equals("0")) {
					UiUtils.showToast( "你没有权限修改", 10);
					return;
				}
				// Opens this activity again in mode 8 to choose the owning group. The selected
				// users plus any remaining groupUsers go along as that instance's groupUsers, so
				// it can check that they all belong to the chosen group.
				ArrayList<GroupUser> list = new ArrayList<GroupUser>();
				for (Object obj : selectedSet) {
					if (obj instanceof GroupUser) {
						list.add((GroupUser)obj);
					}
				}
				if (groupUsers != null) {
					list.addAll(groupUsers);
				}
				ActivityNavigator.openChooseOrganization(ChooseOrganizationActivity.this, 8,
						groupId, jobId, cycleEnable, jobVisible, "", "", "", "", "", "", "", "",
						list);
			}
		});
		belongProjectBtn = (Button) findViewById(R.id.job_belong_project_btn);
		belongProjectBtn.setOnClickListener(new OnClickListener() { 
			
			@Override
			public void onClick(View v) {
				if (editProjectPerm.equals("0")) {
					UiUtils.showToast( "你没有权限修改", 10);
					return;
				}
				ActivityNavigator.openChooseProject(ChooseOrganizationActivity.this, jobId, groupId, 
						msgId, cycleEnable, false, null);
			}
		});
		treeView = (TreeViewList) findViewById(R.id.tree);
		groupAdapter = new SearchResultAdapter();
		
		// 搜索联系人界面
		searchCover = (RelativeLayout) findViewById(R.id.search_cover);
		searchCover.setVisibility(View.GONE);
		searchLeftBtn = (LinearLayout) findViewById(R.id.search_titlebar_left_btn);
		searchLeftBtn.setVisibility(View.GONE);
		searchRightBtn = (LinearLayout) findViewById(R.id.search_titlebar_right_btn);
		searchRightBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				searchCover.setVisibility(View.GONE);
				UiUtils.hideKeyboard(ChooseOrganizationActivity.this, searchEdit);
			}
		});
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchClearBtn = (LinearLayout) findViewById(R.id.search_clear_btn);
		searchClearBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				filterItems("");
			}
		});
		searchList = (ListView) findViewById(R.id.search_list);
		// Mode 17 attaches ProjectListAdapter further down instead of the mixed result adapter.
		if (mode != 17) {
			searchList.setAdapter(groupAdapter);
		}
		
		TextWatcher textWatcher = new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				// Mode 17 filters the locally cached projects by title as the user types. Every
				// other mode filters the whole pool.
				if (mode == 17) {
					filterProjects(s.toString());
				} else {
					filterItems(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s,
					int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				
			}
		};
		searchEdit.addTextChangedListener(textWatcher);
		searchCancelText = (TextView) findViewById(R.id.search_titlebar_right_text);
		emptyHint = (RelativeLayout) findViewById(R.id.search_result_empty_hint);
		searchLoading = (LoadingView) findViewById(R.id.search_wait_loading);
		
		if (mode == 2) {
			titleLeftText.setText("修改所属部门");
			titleRightText.setText("确定");
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Mode 2 sends every selected group to AddMembersTask. An empty selection is
					// still submitted.
					ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
					for (Object obj : selectedSet) {
						if (obj instanceof GroupInfo) {
							list.add((GroupInfo)obj);
						}
					}
					new AddMembersTask(list).executeOnExecutor(BaseRequestTask.EXECUTOR);
				}
			});
		} else if (mode == 29) {
			titleLeftText.setText("选择部门");
			titleRightText.setText("确定");
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
					for (Object obj : selectedSet) {
						if (obj instanceof GroupInfo) {
							list.add((GroupInfo)obj);
						}
					}
					Intent intent = new Intent();
					intent.putExtra("INTENT_GROUP_LIST_KEY", list);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
		} else if (mode == 21 || mode == 31) {
			titleLeftText.setText("选择部门");
			titleRightText.setText("确定");
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
					for (Object obj : selectedSet) {
						if (obj instanceof GroupInfo) {
							list.add((GroupInfo)obj);
						}
					}
					Intent intent = new Intent();
					intent.putExtra("INTENT_GROUP_LIST_KEY", list);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
		} else if (mode == 12) {
			titleLeftText.setText("选择接收人");
			titleRightText.setText("确定");
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
					for (Object obj : selectedSet) {
						// allGroupNode is the adapter's own entry for all groups. It is left out,
						// so the result lists only real groups.
						if (obj instanceof GroupInfo && obj != treeAdapter.allGroupNode) {
							list.add((GroupInfo)obj);
						}
					}
					Intent intent = new Intent();
					intent.putExtra("INTENT_GROUP_LIST_KEY", list);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
		} else if (mode == 33) {
			titleLeftText.setText("选择部门");
			titleRightText.setText("确定");
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
					for (Object obj : selectedSet) {
						if (obj instanceof GroupInfo && obj != treeAdapter.allGroupNode) {
							list.add((GroupInfo)obj);
						}
					}
					// getGroupConflict returns a non-empty name when a chosen group conflicts. In
					// that case the message is shown and the activity stays open; otherwise the
					// list is returned.
					String name = SettingCheckInActivity.getGroupConflict(list);
					if (!name.equals("")) {
						SettingCheckInActivity.showMessage(currentActivity, name);
					} else {
						Intent intent = new Intent();
						intent.putExtra("INTENT_GROUP_LIST_KEY", list);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}
			});
		} else if (mode == 1) {
			titleLeftText.setText("选择所属上级部门");
			titleRightBtn.setVisibility(View.GONE);
		} else if (mode == 8) {
			titleLeftText.setText("选择所属部门");
			titleRightBtn.setVisibility(View.GONE);
			searchBtn.setVisibility(View.VISIBLE);
			// Without a job, buildItemList also puts projects into the pool, so the hint mentions
			// projects only in that case.
			if (jobId.equals("")) {
				searchHint.setText("搜索部门，项目");
			} else {
				searchHint.setText("搜索部门");
			}
		} else if (mode == 9 || mode == 16) {
			titleLeftText.setText("选择所属部门");
			titleRightBtn.setVisibility(View.GONE);
			searchHint.setText("搜索部门");
			searchBtn.setVisibility(View.VISIBLE);
		} else if (mode == 10) {
			titleLeftText.setText("选择部门");
			titleRightBtn.setVisibility(View.GONE);
		} else if (mode == 5) {
			titleLeftText.setText("指定任务责任人");
			titleRightText.setText("确定");
			// Mode 5 shows the token header and a flat member list. refreshHeaderUI then decides
			// whether the list or the tree is visible, based on groupId.
			topRoot.setVisibility(View.VISIBLE);
			userAdapter = new UserListAdapter();
			memberList.setAdapter(userAdapter);
			memberList.setOnItemClickListener(userAdapter);
			refreshHeaderUI();
			titleRightBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final ArrayList<GroupUser> selected = new ArrayList<GroupUser>();
					for (Object obj : selectedSet) {
						if (obj instanceof GroupUser) {
							selected.add((GroupUser)obj);
						}
					}
					// Three outcomes: a message id creates a new job for the chosen owners, an
					// existing job has its owners replaced on the server, and otherwise the owners
					// go back to the caller with result code 3.
					if (msgId != null && !msgId.equals("")) {
						ArrayList<String> ids = new ArrayList<String>();
						for (GroupUser user : selected) {
							ids.add(user.getUser_id());
						}
						createJobForUsers(ids);
					} else if (!jobId.equals("")) {
						// For cyclic jobs ConfirmDialog asks how far the change applies, and the
						// clicked index becomes the flag string, so index 1 sends "1". Non-cyclic
						// jobs send "0".
						if (cycleEnable.equals("1")) {
							ConfirmDialog.create(ChooseOrganizationActivity.this, false, false, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new AddOwnersTask(selected, "" + which).executeOnExecutor(BaseRequestTask.EXECUTOR);
								}
							}).show();
						} else {
							new AddOwnersTask(selected, "0").executeOnExecutor(BaseRequestTask.EXECUTOR);
						}
					} else {
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", selected);
						intent.putExtra("INTENT_JOB_ID_KEY", jobId);
						intent.putExtra("INTENT_JOB_VISIBLE_KEY", jobVisible);
						setResult(3, intent);
						finish();
					}
				}
			});
		} else if (mode == 4) {
			titleLeftText.setText("添加部门成员");
			titleRightText.setText("确定");
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> list = new ArrayList<GroupUser>();
					for (Object obj : selectedSet) {
						if (obj instanceof GroupUser) {
							list.add((GroupUser)obj);
						}
					}
					// Modes 4, 6, 27 and 3 refuse an empty selection with a toast instead of
					// submitting.
					if (list.isEmpty()) {
						UiUtils.showToast( "请选择添加成员", 10);
					} else {
						new AddUsersTask (list).executeOnExecutor(BaseRequestTask.EXECUTOR);
					}
				}
			});
		} else if (mode == 6) {
			titleLeftText.setText("添加企业管理员");
			titleRightText.setText("确定");
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> list = new ArrayList<GroupUser>();
					for (Object obj : selectedSet) {
						if (obj instanceof GroupUser) {
							list.add((GroupUser)obj);
						}
					}
					if (list.isEmpty()) {
						UiUtils.showToast( "请选择添加成员", 10);
					} else {
						new AddManagersTask(list).executeOnExecutor(BaseRequestTask.EXECUTOR);
					}
				}
			});
		} else if (mode == 27) {
			titleLeftText.setText("添加考勤管理员");
			titleRightText.setText("确定");
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> list = new ArrayList<GroupUser>();
					for (Object obj : selectedSet) {
						if (obj instanceof GroupUser) {
							list.add((GroupUser)obj);
						}
					}
					if (list.isEmpty()) {
						UiUtils.showToast( "请选择添加成员", 10);
					} else {
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_CHECK_MANAGER_KEY", list);
						// Mode 27 returns the chosen attendance managers with result code 66 and
						// makes no request here.
						setResult(66, intent);
						finish();
					}
				}
			});
		} else if (mode == 3) {
			topRoot.setVisibility(View.VISIBLE);
			titleRightText.setText("确定");
			// Mode 3 can pick from every user in the organization.
			userList.addAll(DataService.getInstance().getAllUsers());
			if (groupId.equals("")) {
				titleLeftText.setText("新建会话");
			} else {
				titleLeftText.setText("添加讨论组成员");
			}
			titleRightBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> selected = new ArrayList<GroupUser>();
					for (Object obj : selectedSet) {
						if (obj instanceof GroupUser) {
							selected.add((GroupUser)obj);
						}
					}
					if (selected.isEmpty()) {
						UiUtils.showToast( "请选择添加成员", 10);
					} else {
						if (groupId.equals("")) {
							UiUtils.startNewConversation(ChooseOrganizationActivity.this, selected);
						} else {
							UiUtils.addDiscussionMembers(ChooseOrganizationActivity.this, groupId, selected);
						}
					}
				}
			});
		} else if (mode == 0 || mode == 25) {
			titleLeftText.setText("转发给推事本成员");
			titleRightBtn.setVisibility(View.GONE);	
		} else if (mode == 11) {
			titleLeftText.setText("指定关注人");
			titleRightBtn.setVisibility(View.VISIBLE);
			titleRightText.setText("确定");
			topRoot.setVisibility(View.VISIBLE);
			// Mode 11 hides the member list and relies on the tree. loadFollowers still prepares
			// userList for the group and its subgroups.
			memberList.setVisibility(View.INVISIBLE);
			loadFollowers();
			titleRightBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final ArrayList<GroupUser> selected = new ArrayList<GroupUser>();
					for (Object obj : selectedSet) {
						if (obj instanceof GroupUser) {
							selected.add((GroupUser)obj);
						}
					}
					if (jobId.equals("")) {
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", selected);
						setResult(48, intent);
						finish();
					} else {
						if (cycleEnable.equals("1")) {
							ConfirmDialog.create(ChooseOrganizationActivity.this, false, false, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new AddFollowersTask(selected, "" + which).executeOnExecutor(BaseRequestTask.EXECUTOR);
								}
							}).show();
						} else {
							(new AddFollowersTask(selected, "0")).executeOnExecutor(BaseRequestTask.EXECUTOR);
						}
					}
				}
			});
		} else if (mode == 13) {
			titleLeftText.setText("添加审批人");
			titleRightText.setText("确定");
			titleRightBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> selected = new ArrayList<GroupUser>();
					for (Object obj : selectedSet) {
						if (obj instanceof GroupUser) {
							selected.add((GroupUser)obj);
						}
					}
					// When the only pick is the current user, a confirmation dialog is shown
					// before the result is returned. Any other selection returns immediately with
					// result code 52.
					if (selected.size() == 1 && selected.get(0).getUser_id().equals(currentUser.getId())) {
						confirmSelfApprover(selected, oldApprovers);
					} else {
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY", selected);
						intent.putParcelableArrayListExtra("INTENT_APPROVER_OLD_LIST_KEY", oldApprovers);
						setResult(52, intent);
						finish();
					}
				}
			});
		} else if (mode == 15) {
			titleLeftText.setText("修改销售团队");
			titleRightText.setText("确定");
			titleRightBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!selectedSet.isEmpty()) {
						// The server is called only when the top selected group differs from the
						// current one; choosing the same team again does nothing.
						String flagId = findTopGroupId();
						if (!flagId.equals(groupId)) {
							changeCrmGroup(flagId, true);
						}
					} else {
						UiUtils.showToast( "请指定销售团队", 10);
					}
				}
			});
		} else if (mode == 14) {
			titleLeftText.setText("添加审批人");
			titleRightText.setText("确定");
			// Mode 14 adds a row that replaces picking a person with a free-text approver hint
			// (see showApproverInputDialog).
			noApproverRoot.setVisibility(View.VISIBLE);
			noApproverRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showApproverInputDialog();
				}
			});
			titleRightBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> selected = new ArrayList<GroupUser>();
					for (Object obj : selectedSet) {
						if (obj instanceof GroupUser) {
							selected.add((GroupUser)obj);
						}
					}
					if (selected.size() == 1 && selected.get(0).getUser_id().equals(currentUser.getId())) {
						confirmSelfApprover(selected, oldApprovers);
					} else {
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY", selected);
						intent.putParcelableArrayListExtra("INTENT_APPROVER_OLD_LIST_KEY", oldApprovers);
						setResult(52, intent);
						finish();
					}
				}
			});
		} else if (mode == 17) {
			titleLeftText.setText("项目");
			titleRightText.setText("新建项目");
			titleRightBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// canCreateProject decides whether the creation menu may open.
					if (UiUtils.canCreateProject(ChooseOrganizationActivity.this, "")) {
						showCreateProjectDialog();
					}
				}
			});
			searchCancelText.setText("取消");
			projectAdapter = new ProjectListAdapter();
			// Header and footer are added before setAdapter, which ListView requires on older
			// platform versions.
			addSearchHeadFoot(searchList);
			searchList.setAdapter(projectAdapter);
			
			searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// The keyboard search action starts a server search for the trimmed text, and
					// blank text only shows a toast. Returning true consumes the action so the
					// keyboard does not handle it again.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						String keyword = searchEdit.getText().toString().trim();
						if (keyword.equals("")) {
							UiUtils.showToast("请输入搜索关键词", 10);
						} else {
							UiUtils.hideKeyboard(ChooseOrganizationActivity.this, searchEdit);
							searchProjects(keyword);
						}
						handled = true;
					}
					return handled;
				}
			});
			searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			
			searchClearBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					searchEdit.setText("");
				}
			});
			searchBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					searchCover.setVisibility(View.VISIBLE);
					searchEdit.setText("");
					searchEdit.setHint(searchHint.getText());
					searchEdit.requestFocus();
					
					// Reopening the overlay clears old results, hides the empty and loading
					// states, resets paging and cancels any running search, so a late response
					// cannot append to the new session.
					searchResults.clear();
					projectAdapter.notifyDataSetChanged();
					searchLoading.setVisibility(View.INVISIBLE);
					emptyHint.setVisibility(View.GONE);
					loadMoreHelper.hideLoadMore();
					searchPage = 0;
					if (searchTask != null) {
						searchTask.cancel(true);
					}
					
					UiUtils.showKeyboard(ChooseOrganizationActivity.this, searchEdit);
				}
			});
			
			// The load-more row requests searchPage with the current text, and only when no search
			// is running, so repeated taps do not start parallel requests.
			loadMoreHelper = new LoadMoreController2(this, searchList, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (searchTask == null) {
						searchTask = new SearchTask(searchPage, searchEdit.getText().toString());
						searchTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
					}
				}
			});
			
			searchBtn.setVisibility(View.VISIBLE);
			searchHint.setText("搜索");
			searchRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Closing the overlay in mode 17 resets the same search state as opening it.
					searchCover.setVisibility(View.GONE);
					searchResults.clear();
					projectAdapter.notifyDataSetChanged();
					searchLoading.setVisibility(View.INVISIBLE);
					emptyHint.setVisibility(View.GONE);
					loadMoreHelper.hideLoadMore();
					searchPage = 0;
					if (searchTask != null) {
						searchTask.cancel(true);
					}
					UiUtils.hideKeyboard(ChooseOrganizationActivity.this, searchEdit);
				}
			});
		} else if (mode == 18) {
			titleLeftText.setText("选择执行者");
			titleRightBtn.setVisibility(View.GONE);
			searchBtn.setVisibility(View.VISIBLE);
			searchHint.setText("搜索");
		} else {
			// The fallback covers every mode not handled above, and rewriting it to 7 makes
			// onItemChosen open group management or user detail.
			mode = 7;
			titleLeftText.setText("管理已有的部门和成员");
			titleRightBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds the header (no local match) and the footer (search online) for the project search
	 * list. Both start collapsed, and tapping the footer runs the server search for the typed
	 * text.
	 */
	public void addSearchHeadFoot(ListView listView) {
		View searchHeadView = getLayoutInflater().inflate(R.layout.search_result_head, null);
		View searchFootView = getLayoutInflater().inflate(R.layout.search_result_foot, null);
		
		searchHeadRoot = searchHeadView.findViewById(R.id.search_result_head_root);
		searchFootRoot = searchFootView.findViewById(R.id.search_result_foot_root);
		
		listView.addHeaderView(searchHeadView);
		listView.addFooterView(searchFootView);
		
		searchFootRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UiUtils.hideKeyboard(ChooseOrganizationActivity.this, searchEdit);
				searchProjects(searchEdit.getText().toString());
			}
		});
		setHeadVisible(false);
		setFootVisible(false);
	}
	
	/**
	 * The header is shown or hidden by setting its height to 50dp or 0, not by changing
	 * visibility. Its layout params must be RelativeLayout.LayoutParams, or the cast fails.
	 */
	public void setHeadVisible(boolean visible) {
		if (searchHeadRoot != null) {
			RelativeLayout.LayoutParams headLp = (RelativeLayout.LayoutParams) searchHeadRoot.getLayoutParams();
			headLp.height = visible ? UiUtils.dipToPx(50.0F) : 0;
			searchHeadRoot.setLayoutParams(headLp);
		}
	}
	
	public void setFootVisible(boolean visible) {
		if (searchFootRoot != null) {
			RelativeLayout.LayoutParams footLp = (RelativeLayout.LayoutParams) searchFootRoot.getLayoutParams();
			footLp.height = visible ? UiUtils.dipToPx(50.0F) : 0;
			searchFootRoot.setLayoutParams(footLp);
		}
	}
	
	/**
	 * The chosen item is told apart by comparing its label text: the cross-department label opens
	 * project creation with true, the in-department label with false, and the cancel label only
	 * closes the dialog.
	 */
	public void showCreateProjectDialog() {
		ArrayList<String> items = new ArrayList<String>();
		items.add("跨部门项目");
		items.add("部门内项目");
		items.add("取消");

		final CharSequence[] items1 = items.toArray(new CharSequence[items.size()]);
		AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this, "");
		builder.setItems(items1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence str = items1[which];
				if (str.equals("部门内项目")) {
					ActivityNavigator.openCreateProject(ChooseOrganizationActivity.this, "", false);
				} else if (str.equals("跨部门项目")) {
					ActivityNavigator.openCreateProject(ChooseOrganizationActivity.this, "", true);
				} 
			}
		}).setTitle("请选择").create().show();
	}
	
	/**
	 * Returns the first selected group whose parent is missing or not selected. For example, with
	 * {A, child of A} the child is skipped and A is returned. With several unrelated roots, the
	 * result depends on HashSet order, and an empty selection gives "".
	 */
	private String findTopGroupId() {
		for (Object obj : selectedSet) {
			if (obj instanceof GroupInfo) {
				GroupInfo group = (GroupInfo)obj;
				GroupInfo parent = DataService.getInstance().getGroup(group.getParent_id());
				if (parent == null || !selectedSet.contains(parent)) {
					return group.getGroup_id();
				}
			}
		}
		return "";
	}
	
	/**
	 * On a successful response it stores the returned CRM module flag, reloads the organization
	 * and finishes. The boolean is passed straight to FlagUpdateTask.
	 */
	public void changeCrmGroup(String id, final boolean pr) {
		FlagUpdateTask task = new FlagUpdateTask(id, pr);
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}
			
			@Override
			public void onResult(BaseContent content) {
				hideLoadingDialog();
				if (UiUtils.checkResult(content, ChooseOrganizationActivity.this, false)) {
					UiUtils.showToast( "设置成功", 10);
					ChangeCrmGroupResultContent flag = (ChangeCrmGroupResultContent)content;
					UserSession.setCrmModule(flag.getData().getModule_crm());
					DataService.getInstance().reloadOrganization();
					finish();
				}
			}
		});
		task.execute();
	}
	
	private void showApproverInputDialog() {
		AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this, "选择审批人的提示文字");
		View custom = DialogUtils2.inflateTextEntry(this);

		builder.setView(custom);
		final EditText input = (EditText) custom.findViewById(R.id.dialog_edit);
		input.setHint("例如：选择你的直属领导");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = input.getText().toString().trim();
				if ("".equals(text)) {
					UiUtils.showToast("请输入审批人提示", 10);
					UiUtils.hideKeyboard(ChooseOrganizationActivity.this, input);
					return;
				} else {
					UiUtils.hideKeyboard(ChooseOrganizationActivity.this, input);
					Intent intent = new Intent();
					ArrayList<GroupUser> selected = new ArrayList<GroupUser>();
					// The free-text approver is a new GroupUser with only a nickname set. It goes
					// back as the single new approver, with result code 52 and oldApprovers.
					GroupUser user = new GroupUser();
					user.setNickname(text);
					selected.add(user);
					intent.putParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY", selected);
					intent.putParcelableArrayListExtra("INTENT_APPROVER_OLD_LIST_KEY", oldApprovers);
					setResult(52, intent);
					finish();
				}
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UiUtils.hideKeyboard(ChooseOrganizationActivity.this, input);
			}
		});
		builder.show();
		UiUtils.showKeyboard(this, input);
	}
	
	
	/**
	 * Confirming returns both lists with result code 52, exactly as the non-self path does.
	 * Cancelling keeps the picker open.
	 */
	public void confirmSelfApprover(final ArrayList<GroupUser> newList, final ArrayList<GroupUser> oldList) {
		String msg = "确定将自己设为审批人?";
		AlertDialog dialog = DialogUtils2.createTitledBuilder(this, msg).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY", newList);
				intent.putParcelableArrayListExtra("INTENT_APPROVER_OLD_LIST_KEY", oldList);
				setResult(52, intent);
				finish();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		dialog.show();
	}
	
	/**
	 * Only mode 5 has the visibility row. It is hidden when no group is set and otherwise shows
	 * the text and icon for jobVisible.
	 */
	private void refreshJobVisibility() {
		if (mode == 5) {
			if (groupId.equals("")) {
				jobSeeBtn.setVisibility(View.INVISIBLE);
			} else {
				jobSeeBtn.setVisibility(View.VISIBLE);
				if (jobVisible.equals("group_all")) {
					jobSeeText.setText("部门成员可见");
					jobSeeImage.setImageResource(R.drawable.icon_visible);
				} else {
					jobSeeText.setText("仅责任人可见");
					jobSeeImage.setImageResource(R.drawable.icon_invisible);
				}
			}
		}
	}
	
	/**
	 * Uses the same cyclic-job rule as owners: ConfirmDialog supplies the flag for cyclic jobs,
	 * and "0" is sent otherwise.
	 */
	private void setJobVisible(final String visible) {
		if (cycleEnable.equals("1")) {
			ConfirmDialog.create(this, false, false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new SetVisibleTask(visible, "" + which).executeOnExecutor(BaseRequestTask.EXECUTOR);
				}
			}).show();
		} else {
			new SetVisibleTask(visible, "0").executeOnExecutor(BaseRequestTask.EXECUTOR);
		}
	}
	
	public void confirmRemoveUser(final GroupUser user) {
		String msg = "确定移除\"" + user.getNickname() + "\"?";
		AlertDialog dialog = DialogUtils2.createTitledBuilder(this, msg).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deselects by user id in the tree adapter. The token view is not touched here.
				treeAdapter.setUserSelected(user.getUser_id(), false);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		dialog.show();
	}
	
	private void buildItemList() {
		allItems.clear();
		// The company setting for disabling private jobs, value "1", hides the personal entry and
		// private projects. A missing company info or ext config leaves them enabled.
		boolean disablePrivate = false;
		if (currentUser.getCom_info() != null && currentUser.getCom_info().getExt_config() != null 
				&& currentUser.getCom_info().getExt_config().getDisable_create_private_job().equals("1")) {
			disablePrivate = true;
		}
		// Modes 8, 9 and 16 search groups. Mode 8 with no job also searches projects: for example,
		// when private jobs are disabled a private project is left out and every other project is
		// added.
		if (mode == 8 || mode == 9 
				|| mode == 16) {
			ArrayList<GroupInfo> allGroups = new ArrayList<GroupInfo>();
			collectGroups(DataService.getInstance().getOrganization(), allGroups, false);
			allItems.addAll(allGroups);
			if (!disablePrivate) {
				// A GroupInfo with only its name set stands for the personal choice. onItemChosen
				// treats it like any other GroupInfo.
				GroupInfo user = new GroupInfo();
				user.setGroup_name("个人");
				allItems.add(user);
			}
			if (mode == 8 && jobId.equals("")) {
				ArrayList<ProjectItemContent> projectList = DataService.getInstance().getProjects();
				if (projectList != null) {
					for (ProjectItemContent proj : projectList) {
						if (proj.checkIsPrivateProject()) {
							if (!disablePrivate) {
								allItems.add(proj);
							}
						} else {
							allItems.add(proj);
						}
					}
				}
			}
		} else if (mode == 18) {
			// Mode 18 gathers the CRM subtree. The map keyed by user id keeps one entry per user
			// even when that user belongs to several groups, and the last group visited wins.
			HashMap<String, GroupUser> map = new HashMap<String, GroupUser>();
			GroupInfo crmRoot = DataService.getInstance().getGroupByType("crm");
			if (crmRoot != null) {
				collectCrmItems(crmRoot, map, false);
			}
			allItems.addAll(map.values());
		} else {
			allItems.addAll(userList);
			if (mode != 17) {
				// In mode 17 searchResults holds server results, so it is not cleared here.
				searchResults.clear();
			}
		}
	}
	
	/**
	 * Once a group is reached where getParentUserRole finds the current user, that group and all
	 * its descendants are added, because manager=true passes down. Example: root without role,
	 * child with role, grandchild: the root is skipped, the child and grandchild are added. Users
	 * are all added in those groups when incoming or when the user manages the group, otherwise
	 * only the current user.
	 */
	private void collectCrmItems(GroupInfo group, HashMap<String, GroupUser> map, boolean imcomming) {
		if (group != null) {
			boolean manager = imcomming;
			if (imcomming || group.getParentUserRole(currentUser.getId(), true) != null) {
				allItems.add(group);
				if (group.getGroup_users() != null) {
					boolean groupManager = group.isCurGroupManagerOrUpGroupMem(currentUser.getId());
					for (GroupUser subuser : group.getGroup_users()) {
						if (imcomming || groupManager) {
							map.put(subuser.getUser_id(), subuser);
						} else if (subuser.getUser_id().equals(currentUser.getId())) {
							map.put(subuser.getUser_id(), subuser);
						}
					}
				}
				manager = true;
			}

			if (group.getGroup_subs() != null) {
				for (GroupInfo subgroup : group.getGroup_subs()) {
					collectCrmItems(subgroup, map, manager);
				}
			}
		}
	}
	
	/**
	 * Same descent rule as collectCrmItems without users. A group is added when the current user
	 * has a role there or in an ancestor that was already added.
	 */
	private void collectGroups(GroupInfo group, ArrayList<GroupInfo> allGroups, boolean imcomming) {
		if (group != null) {
			boolean manager = imcomming;
			if (imcomming || group.getParentUserRole(currentUser.getId(), true) != null) {
				allGroups.add(group);
				manager = true;
			}

			if (group.getGroup_subs() != null) {
				for (GroupInfo subgroup : group.getGroup_subs()) {
					collectGroups(subgroup, allGroups, manager);
				}
			}
		}
	}
	
	/**
	 * Mode 5 header: with no group, the tree with all users is shown and the button shows the
	 * personal label; with a group, that group's members are shown in the flat list. The project
	 * button shows the cached project title, or projectTitle when the project is not cached.
	 */
	private void refreshHeaderUI() {
		if (groupId.equals("")) {
			memberList.setVisibility(View.INVISIBLE);
			treeView.setVisibility(View.VISIBLE);
			belongGroupBtn.setText("个人");
			oldApprovers.clear();
			userList = DataService.getInstance().getAllUsers();
		} else {
			userList.clear();
			memberList.setVisibility(View.VISIBLE);
			treeView.setVisibility(View.INVISIBLE);
			GroupInfo group = DataService.getInstance().getGroup(groupId);
			belongGroupBtn.setText("");
			if (group != null) {
				belongGroupBtn.setText(group.getGroup_name());
				userList.addAll(group.getGroup_users());
			}
		}
		if (projectId.equals("")) {
			belongProjectBtn.setText("项目:无");
		} else {
			ProjectItemContent project = DataService.getInstance().getProject(projectId);
			if (project != null) {
				belongProjectBtn.setText(project.getTitle());
			} else {
				belongProjectBtn.setText(projectTitle);
			}
		}
		groupAdapter.notifyDataSetChanged();
		userAdapter.notifyDataSetChanged();
	}
	
	/**
	 * With a group, users from the group and all its subgroups are merged by user id, and the
	 * first occurrence wins. The order in userList then follows HashMap iteration, not the tree
	 * order.
	 */
	private void loadFollowers() {
		if (groupId.equals("")) {
			oldApprovers.clear();
			userList = DataService.getInstance().getAllUsers();
		}else {
			HashMap<String,GroupUser> allUsers = new HashMap<String,GroupUser>();
			ArrayList<GroupInfo> list = DataService.getInstance().getGroupWithSubs(groupId);
			for (GroupInfo group : list) {
				for (GroupUser user : group.getGroup_users()) {
					if (!allUsers.containsKey(user.getUser_id())) {
						allUsers.put(user.getUser_id(), user);
					}
				}
			}
			for (Map.Entry<String, GroupUser> entry : allUsers.entrySet()) {
				userList.add(entry.getValue());
			}
		}
		groupAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Creates a job from a message for the chosen owner ids, due one hour from now. For example,
	 * 14:30 gives "yyyy-MM-dd 15:30", and 23:30 rolls to 00:30 the next day. The category is
	 * from_group_id when a group is set and another_user_id otherwise, and the current user is the
	 * only cycle entry.
	 */
	public void createJobForUsers(ArrayList<String> ids) {
		final ProgressDialog dialog = DialogUtils.createProgressDialog(this, "");
		dialog.setTitle("提交中...");
		dialog.setCancelable(false);
		String cate_value = "";
		if (!groupId.equals("")) {
			cate_value = "from_group_id";
		} else {
			cate_value = "another_user_id";
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		GregorianCalendar curdate = new GregorianCalendar();
		curdate.add(GregorianCalendar.HOUR_OF_DAY, 1);
		String expire_date = formatter.format(curdate.getTime());

		CreateAndModifyTask.FileContent file = null;
		// A file is attached only when a file URL came in the Intent.
		if (fileUrl != null) {
			file = new CreateAndModifyTask.FileContent(fileUrl, fileLength);
		}
		ArrayList<String> cycles = new ArrayList<String>();
		cycles.add(currentUser.getId());
		new CreateAndModifyTask("", cate_value, groupId, msgId, jobContent, expire_date, file, fileId, ids, cycles, null, new CreateAndModifyTask.TaskCallback() {
			@Override
			public void onStart() {
				if (dialog != null) {
					dialog.show();
				}
			}

			@Override
			public void onSuccess(JobItemContent jobInfo) {
				// On success the activity finishes with a delay and the new job's detail opens. An
				// error only dismisses the progress dialog through onFinish.
				IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
				UiUtils.showJobDetail(jobInfo.getId());
			}

			@Override
			public void onFilesUploaded(ArrayList<CreateAndModifyTask.FileContent> files) {
			}

			@Override
			public void onError(String error, String errorCode) {
			}

			@Override
			public void onFinish() {
				if (dialog != null) {
					dialog.cancel();
				}
			}

			@Override
			public void onFileUploaded(CreateAndModifyTask.FileContent file) {
				
			}
		}).start();
	}
	
	public void addToken(GroupUser user) {
		// Tokens are de-duplicated by nickname, not by id, so a second user with the same nickname
		// gets no token of their own.
		if (!tokenView.containsToken(user.getNickname())) {
			EditTokenView.Token token = new EditTokenView.Token();
			token.setText(user.getNickname());
			token.setData(user);
			token.setId(user.getUser_id());
			tokenView.addToken(token);
		}
	}
	
	@Override
	public void onSelectionChanged(TreeNode<Object> node, boolean isBottom) {
		// In modes 3, 5 and 11 the token view mirrors tree ticks: isBottom true adds a token and
		// false removes it by user id. Mode 18 returns its pick at once.
		if (mode == 3 
				|| mode == 5 
				|| mode == 11) {
			GroupUser user = (GroupUser)node.getData();
			if (isBottom) {
				addToken(user);
			} else {
				tokenView.removeToken(user.getUser_id());
			}
		} else if (mode == 18) {
			chooseFlowTarget(node.getData());
		}
	}
	
	private void chooseFlowTarget(Object obj) {
		if (obj instanceof GroupInfo) {
			GroupInfo group = (GroupInfo)obj;
			// A group can be the flow target only if the current user manages it or belongs to a
			// group above it, and other groups are ignored. A user is always accepted and returned
			// by id.
			if (group.isCurGroupManagerOrUpGroupMem(currentUser.getId())) {
				Intent intent = new Intent();
				intent.putExtra("INTENT_GROUP_ID_KEY", group.getGroup_id());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		} else if (obj instanceof GroupUser) {
			GroupUser user = (GroupUser) obj;
			Intent intent = new Intent();
			intent.putExtra("INTENT_USER_ID_KEY", user.getUser_id());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public void onCollectClicked(TreeNode<Object> context, OrganizationSelectAdapter.OrganizationViewHolder vHolder) {
		Object object = context.getData();
		if (object instanceof ProjectItemContent) {
			unfavoriteProject((ProjectItemContent)object);
		}
	}
	
	/**
	 * On success the project's fav flag becomes "0", the project list from DataService is saved
	 * back and the tree refreshes.
	 */
	private void unfavoriteProject(final ProjectItemContent project) {
		ProjectFavoriteTask task = new ProjectFavoriteTask(project, false);
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}
			
			@Override
			public void onResult(BaseContent content) {
				hideLoadingDialog();
				if (UiUtils.checkResult(content, ChooseOrganizationActivity.this, false)) {
					project.setIs_fav("0");
					ArrayList<ProjectItemContent> projects = DataService.getInstance().getProjects();
					DataService.getInstance().saveProjects(projects);
					treeAdapter.refresh();
				}
			}
		});
		task.execute();
	}
	@Override
	public void onNodeClicked(TreeNode<Object> context) {
		Object object = context.getData();
		// Tree taps pass isUser=false; search-row taps pass true. In mode 8 that decides between
		// returning at once and opening the project chooser.
		onItemChosen(object, false);
	}
	
	private void onItemChosen(Object info, boolean isUser) {
		if (mode == 18) {
			chooseFlowTarget(info);
		} 
		else if (mode == 1) {
			// Mode 1 with a group id moves that group under the chosen parent on the server.
			// Without an id, the chosen group's id is simply returned.
			if (groupId != null && !groupId.equals("")) {
				new JoinGroupTask((GroupInfo) info).executeOnExecutor(BaseRequestTask.EXECUTOR);
			} else {
				GroupInfo group = (GroupInfo)info;
				Intent intent = new Intent();
				intent.putExtra("INTENT_GROUP_ID_KEY", group.getGroup_id());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		} else if (mode == 9 || mode == 16 || mode == 10) {
			// Anything other than a GroupInfo returns an empty group id.
			String groupFlag = "";
			if (info instanceof GroupInfo) {
				GroupInfo infoGroup = (GroupInfo) info;
				groupFlag = infoGroup.getGroup_id();
			} 
			Intent intent = new Intent();
			intent.putExtra("INTENT_GROUP_ID_KEY", groupFlag);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (mode == 8) {
			if (info instanceof GroupInfo || info instanceof String) {
				String groupFlag = "";
				boolean isCrossDeptProj = false;
				if (info instanceof GroupInfo) {
					GroupInfo infoGroup = (GroupInfo) info;
					// When editing an existing job, every current owner in groupUsers must belong
					// to the chosen group. Otherwise a dialog explains this and nothing changes.
					boolean checkAllBelongGroup = !jobId.equals("");
					if (checkAllBelongGroup && !infoGroup.checkAllInGroup(groupUsers)) {
						String msg = "有责任人不属于“" + infoGroup.getGroup_name()+"”,请返回修改";
						DialogUtils2.createTitledBuilder(this, "").setMessage(msg).setPositiveButton("知道了", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).create().show();
						return;
					}
					groupFlag =infoGroup.getGroup_id();
				} else if (info.equals("跨部门项目")) {
					isCrossDeptProj = true;
				}
				
				// Nothing is sent only when an existing job keeps the same group and its project
				// is not cross-department; that case simply finishes. Choosing the
				// cross-department entry or a different group continues.
				if (isCrossDeptProj || jobId.equals("") 
						|| !groupFlag.equals(groupId) || isCrossDeptProject()) {
					if (!jobId.equals("")) {
						if (isCrossDeptProj) {
							ActivityNavigator.openChooseProject(this, jobId, groupId, projectId, cycleEnable, isCrossDeptProj, groupUsers);
						} else if (isCrossDeptProject() && groupFlag.equals("")){
							ActivityNavigator.openChooseProject(this, jobId, groupId, projectId, cycleEnable, false, null);
						} else {
							if (cycleEnable.equals("1")) {
								final String targetGroup = groupFlag;
								ConfirmDialog.create(this, false, false, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										new SetGroupTask(targetGroup, "" + which).executeOnExecutor(BaseRequestTask.EXECUTOR);
									}
								}).show();
							} else {
								new SetGroupTask(groupFlag, "0").executeOnExecutor(BaseRequestTask.EXECUTOR);
							}
						}
					} else {
						// For a new job, switching group clears the project. Example: groupId
						// "g1", projectId "p1", tapping g2 in the tree gives groupId "g2",
						// projectId "", and opens the project chooser.
						if (!groupId.equals(groupFlag)) {
							projectId = "";
						}
						groupId = groupFlag;
						if (isUser) {
							Intent intent = new Intent();
							intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
							intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
							setResult(Activity.RESULT_OK, intent);
							finish();
						} else {
							ActivityNavigator.openChooseProject(this, jobId, groupId, projectId, cycleEnable, isCrossDeptProj, groupUsers);
						}
					}
				} else {
					finish();
				}
			} else if (info instanceof ProjectItemContent) {
				ProjectItemContent item = (ProjectItemContent)info;
				// Picking a project returns both its owning group and its id.
				groupId = item.getFrom_group_id();
				Intent intent = new Intent();
				intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
				intent.putExtra("INTENT_PROJECT_ID_KEY", item.getId());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		} else if (mode == 7) {
			if (info instanceof GroupInfo) {
				ActivityNavigator.openGroupManage(this, ((GroupInfo) info).getGroup_id());
			} else if (info instanceof GroupUser) {
				ActivityNavigator.openUserDetail(this, (GroupUser)info);
			}
		} else if (mode == 0
				|| mode == 32) {
			if (info instanceof ContactFavContent) {
				ContactFavContent contact = (ContactFavContent)info;
				// A favorite contact resolves to its group when it has a group id, otherwise to
				// the other user. If the lookup returns null, nothing happens.
				if (!contact.getGroup_id().equals("")) {
					info = DataService.getInstance().getGroup(contact.getGroup_id());
				} else {
					info = DataService.getInstance().getUser(contact.getAnother_uid());
				}
			}
			if (info instanceof GroupInfo) {
				GroupInfo user = (GroupInfo)info;
				UiUtils.shareFileToGroup(this, user.getGroup_id(), shareFile);
			} else if (info instanceof GroupUser) {
				GroupUser user = (GroupUser)info;
				// Sharing to yourself is ignored. Chatting with another user passes the file and
				// then closes this picker.
				if (!user.getUser_id().equals(currentUser.getId())) {
					ActivityNavigator.openChat(this, user.getUser_id(), user.getNickname(), user.getAvatar(), shareFile, "");
					finish();
				}
			}
		} else if (mode == 25) {
			if (info instanceof ContactFavContent) {
				ContactFavContent contact = (ContactFavContent)info;
				if (!contact.getGroup_id().equals("")) {
					info = DataService.getInstance().getGroup(contact.getGroup_id());
				} else {
					info = DataService.getInstance().getUser(contact.getAnother_uid());
				}
			}
			if (info instanceof GroupInfo) {
				GroupInfo user = (GroupInfo)info;
				UiUtils.shareTextToGroup(this, user.getGroup_id(), shareText);
			} else if (info instanceof GroupUser) {
				GroupUser user = (GroupUser)info;
				if (!user.getUser_id().equals(currentUser.getId())) {
					// Text sharing opens the chat but, unlike file sharing, leaves this activity
					// open.
					ActivityNavigator.openChat((Activity) this, user.getUser_id(), user.getNickname(), user.getAvatar(), (GroupFileContent)null, shareText);
				}
			}
		} else if (mode == 17) {
			if (info instanceof GroupInfo) {
				// Both locals shadow the fields of the same name, so browsing in mode 17 does not
				// change groupId or projectId.
				String groupId = ((GroupInfo) info).getGroup_id();
				ActivityNavigator.openProjectList(this, groupId, false, false, null, null);
			} else if (info instanceof ProjectItemContent) {
				String projectId = ((ProjectItemContent)info).getId();
				ActivityNavigator.openProjectDetail(this, projectId);
			} else if (info instanceof String) {
				String key = (String) info;
				if (key.equals("个人")) {
					ActivityNavigator.openProjectList(this, "", false, false, null, null);
				} else if (key.equals("跨部门项目")) {
					ActivityNavigator.openProjectList(this, "", true, false, null, null);
				}
			}
		}
	}
	
	/**
	 * Local, case-insensitive title match over cached projects, used while typing in mode 17. It
	 * resets searchDone so the head and foot rows react to the new text.
	 */
	public void filterProjects(String keyword) {
		emptyHint.setVisibility(View.INVISIBLE);
		searchDone = false;
		searchResults.clear();
		ArrayList<ProjectItemContent> projectList = DataService.getInstance().getProjects();
		if (projectList != null) {
			for (ProjectItemContent item : projectList) {
				if (item.getTitle().toLowerCase().contains(keyword.toLowerCase())) {
					searchResults.add(item);
				}
			}
		}
		updateSearchHeadFoot(keyword);
	}
	
	public void updateSearchHeadFoot(String keyword) {
		// No head or foot after a server search or for empty text. Otherwise the footer offers a
		// server search, and the header appears only when there are no local matches. For example,
		// "ab" with 0 hits shows both, and with 3 hits shows only the footer.
		if (searchDone || keyword.length() == 0) {
			setHeadVisible(false);
			setFootVisible(false);
		} else {
			if (searchResults.size() > 0) {
				setHeadVisible(false);
			} else {
				setHeadVisible(true);
			}
			setFootVisible(true);
		}
		groupAdapter.notifyDataSetChanged();
		if (projectAdapter != null) {
			projectAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 按关键字过滤所有可选项
	 */
	public void filterItems(String keyword) {
		// An empty keyword copies the whole pool. Otherwise matching is case-insensitive: users by
		// nickname, email or phone, groups by name, and projects by title or by the name of their
		// owning group, or the cross-department or personal label when they have no group.
		searchResults.clear();
		if (keyword.equals("")) {
			searchResults.addAll(allItems);
		} else {
			for (Object obj : allItems) {
				if (obj instanceof GroupUser) {
					GroupUser user = (GroupUser)obj;
					if (user.getNickname().toLowerCase().contains(keyword.toLowerCase())) {
						searchResults.add(user);
					} else if (user.getEmail().toLowerCase().contains(keyword.toLowerCase())) {
						searchResults.add(user);
					} else if (user.getPhone().toLowerCase().contains(keyword.toLowerCase())) {
						searchResults.add(user);
					}
				} else if (obj instanceof GroupInfo) {
					GroupInfo group = (GroupInfo)obj;
					if (group.getGroup_name().toLowerCase().contains(keyword.toLowerCase())) {
						searchResults.add(group);
					}
				} else if (obj instanceof ProjectItemContent) {
					ProjectItemContent group = (ProjectItemContent)obj;
					String groupName = "";
					if (!group.getFrom_group_id().equals("")) {
						GroupInfo temp = DataService.getInstance().getGroup(group.getFrom_group_id());
						if (temp != null) {
							groupName = temp.getGroup_name();
						}
					} else {
						groupName = group.getIs_crossdep().equals("true") ? "跨部门项目" : "个人";
					}
					if (group.getTitle().toLowerCase().contains(keyword.toLowerCase())
							|| groupName.toLowerCase().contains(keyword.toLowerCase())) {
						searchResults.add(group);
					}
				}
			}
		}
		groupAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Joins user ids with "|"; for example [u1, u2] gives "u1|u2", and null or empty gives "". The
	 * trailing separator is removed after the loop.
	 */
	private String joinUserIds(ArrayList<GroupUser> users) {
		StringBuilder sb = new StringBuilder();
		if (users == null || users.size() == 0) {
			return sb.toString();
		}
		for (GroupUser user : users) {
			sb.append(user.getUser_id());
			sb.append("|");
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	
	/**
	 * Flat member list for mode 5 when a group is chosen. It reads userList and marks users
	 * through selectedSet and groupUsers.
	 */
	public class UserListAdapter extends BaseAdapter implements OnItemClickListener{

		@Override
		public int getCount() {
			return userList == null ? 0 : userList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return userList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		

		public class UserViewHolder {
			TextView nameText;
			TextView infoText;
			ImageView avatar;
			ImageView selectIcon;
			TextView selectHint;
		}
		
		public View bindView(int position, View convertView) {
			View view = null;
			UserViewHolder viewHolder;
			if (convertView != null && convertView.getTag() == null) {
				view = convertView;
				viewHolder = (UserViewHolder) convertView.getTag();
			} else {
				view = getLayoutInflater().inflate(R.layout.contact_listarry, null);
				viewHolder = new UserViewHolder();
				viewHolder.nameText = (TextView) view.findViewById(R.id.contact_name);
				viewHolder.infoText = (TextView) view.findViewById(R.id.contact_info);
				viewHolder.avatar = (ImageView) view.findViewById(R.id.contact_avatar);
				viewHolder.selectIcon = (ImageView) view.findViewById(R.id.contact_select_icon);
				viewHolder.selectHint = (TextView) view.findViewById(R.id.contact_select_hint);
				view.setTag(viewHolder);
			}
			GroupUser user = (GroupUser) getItem(position);
			viewHolder.nameText.setText(user.getNickname());
			ImageLoader.getInstance().display(user.getAvatar(), viewHolder.avatar, ImageOptions.userAvatarOptions(), imageLoadListener);
			viewHolder.selectHint.setVisibility(View.GONE);
			viewHolder.infoText.setVisibility(View.GONE);
			
			// Users already in groupUsers show the hint instead of a selection icon and cannot be
			// toggled in onItemClick.
			if (isExistingUser(user)) {
				viewHolder.selectHint.setVisibility(View.VISIBLE);
				viewHolder.selectIcon.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.selectIcon.setVisibility(View.VISIBLE);
			}
			if (isUserSelected(user)) {
				viewHolder.selectIcon.setImageResource(R.drawable.icon_contact_select);
			} else {
				viewHolder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
			}
			return view;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return bindView(position, convertView);
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
			Object obj = getItem(position);
			if (obj instanceof GroupUser) {
				GroupUser user = (GroupUser)obj;
				// Disabled users ignore taps. A selected user is deselected together with its
				// token, an existing member who is not selected is left alone, and anyone else is
				// selected and gets a token.
				if (!user.isDisable()) {
					UserViewHolder viewHolder = (UserViewHolder) view.getTag();

					if (isUserSelected(user) || isExistingUser(user)) {
						if (isUserSelected(user)) {
							tokenView.removeToken(user.getUser_id());
							removeSelected(user);
							viewHolder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
						}
					} else {
						addToken(user);
						selectedSet.add(user);
						viewHolder.selectIcon.setImageResource(R.drawable.icon_contact_select);
					}
				}
			}
		}
		
		/**
		 * Matches by user id, not by object identity. The break after remove is needed because
		 * continuing to iterate a HashSet after changing it throws
		 * ConcurrentModificationException.
		 */
		public void removeSelected(GroupUser user) {
			for (Object obj : selectedSet) {
				if (obj instanceof GroupUser) {
					GroupUser groupUser = (GroupUser)obj;
					if (groupUser.getUser_id().equals(user.getUser_id())) {
						selectedSet.remove(groupUser);
						break;
					}
				}
			}
		}
		
		public void onUserRemoved(GroupUser user) {
			// Only the flat member list needs this; when the tree is showing, it handles its own
			// state.
			if (memberList.getVisibility() == View.VISIBLE) {
				removeSelected(user);
				notifyDataSetChanged();
			}
		}
	}
	
	private boolean isUserSelected(GroupUser user) {
		for (Object obj : selectedSet) {
			if (obj instanceof GroupUser) {
				GroupUser member = (GroupUser)obj;
				if (member.getUser_id().equals(user.getUser_id())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Fetches customer templates and stores their ext info in DataService. A null response is
	 * ignored.
	 */
	public void loadSettings() {
		TemplateLoadTask task = new TemplateLoadTask();
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
			}
			
			@Override
			public void onResult(BaseContent content) {
				if (content != null) {
					CustomerTemplateListContent template = (CustomerTemplateListContent) content;
					if (template != null) {
						DataService.getInstance().setExtInfo(template.getExt_info());
					}
				}
			}
		});
		task.execute();
		
	}
	
	private boolean isExistingUser(GroupUser user) {
		if (groupUsers != null) {
			for (GroupUser member : groupUsers) {
				if (user.getUser_id().equals(member.getUser_id())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True only when the current projectId is cached and its is_crossdep value is the string
	 * "true".
	 */
	private boolean isCrossDeptProject() {
		ProjectItemContent project = DataService.getInstance().getProject(projectId);
		if (project != null && project.getIs_crossdep().equals("true")) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result from the project chooser. On OK the project id is taken, and a cross-department
		// project clears groupId. On cancel, with no job, group or project and private jobs
		// disabled, the default group is chosen.
		if (requestCode == 44) {
			if (resultCode == Activity.RESULT_OK) {
				projectId = intent.getStringExtra("INTENT_PROJECT_ID_KEY");
				ProjectItemContent project = DataService.getInstance().getProject(projectId);
				if (project != null && project.getIs_crossdep().equals("true")) {
					groupId = "";
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (requestCode == 44 
						&& jobId.equals("") 
						&& groupId.equals("") 
						&& projectId.equals("")
						&& currentUser.getCom_info() != null && currentUser.getCom_info().getExt_config() != null 
						&& currentUser.getCom_info().getExt_config().getDisable_create_private_job().equals("1")) {
					groupId = UiUtils.getDefaultGroupId(currentUser.getId());
				}
			}
			if (mode == 5) {
				refreshHeaderUI();
			}
			// Whatever the result, the group, project and visibility are stored as this activity's
			// OK result. Mode 8 finishes at once to pass them on.
			Intent intent1 = new Intent();
			intent1.putExtra("INTENT_GROUP_ID_KEY", groupId);
			intent1.putExtra("INTENT_PROJECT_ID_KEY", projectId);
			intent1.putExtra("INTENT_JOB_VISIBLE_KEY", jobVisible);
			setResult(Activity.RESULT_OK, intent1);
			if (mode == 8) {
				finish();
			}
		} else if (requestCode == 36) {
			// Result from the nested group chooser: either OK or code 3 updates group and project,
			// and a missing project id becomes "".
			if (resultCode == Activity.RESULT_OK || resultCode == 3) {
				groupId = intent.getStringExtra("INTENT_GROUP_ID_KEY");
				String newProjectId = intent.getStringExtra("INTENT_PROJECT_ID_KEY");
				if (newProjectId != null) {
					projectId = newProjectId;
				} else {
					projectId = "";
				}
				refreshHeaderUI();
				sendVisibleResult();
			}
		}
	}
	
	/**
	 * Sets result code 3 without finishing, so the new group, project and visibility still reach
	 * the caller when the user backs out later.
	 */
	private void sendVisibleResult() {
		if (mode == 5) {
			Intent intent = new Intent();
			intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
			intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
			intent.putExtra("INTENT_JOB_VISIBLE_KEY", jobVisible);
			setResult(3, intent);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the search overlay first and leaves the activity only when the overlay is
		// hidden.
		if (keyCode == KeyEvent.KEYCODE_BACK && searchCover.getVisibility() == View.VISIBLE) {
			searchCover.setVisibility(View.GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * A new search cancels any running one and starts again from page 1.
	 */
	private void searchProjects(String keyword) {
		searchResults.clear();
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}
		projectAdapter.notifyDataSetChanged();
		searchTask = new SearchTask(1, keyword);
		searchTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	/**
	 * Sends the new visibility for the existing job. The flag comes from setJobVisible: the
	 * ConfirmDialog index or "0". content stays null when there is no session user.
	 */
	public class SetVisibleTask extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog dialog = null;
		private BaseContent content = null;
		private String visibleValue = "";
		private String flag = "";
		
		public SetVisibleTask(String value, String flag) {
			visibleValue = value;
			this.flag = flag;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			UserProfile me = UserSession.getCurrentUser();
			if (me != null) {
				content = ApiClient.setJobVisible(me.getId(), me.getToken(), jobId, visibleValue, flag);
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createProgressDialog(ChooseOrganizationActivity.this, "提交中...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.cancel();
			// jobVisible changes only after the server accepts the change, then the result and the
			// row are refreshed.
			if (UiUtils.checkResult(content, ChooseOrganizationActivity.this, false)) {
				jobVisible = visibleValue;
				sendVisibleResult();
				refreshJobVisibility();
				if (jobVisible.equals("group_all")) {
					UiUtils.showToast( "已设置为部门成员可见", 10);
				} else {
					UiUtils.showToast( "已设置为仅责任人可见", 10);
				}
			} else {
				UiUtils.showToast( "设置失败，请稍候重试！", 10);
			}
			super.onPostExecute(result);
		}		
	}
	
	/**
	 * Moves the existing job to another group. On success the project is cleared and the project
	 * chooser opens for the new group.
	 */
	public class SetGroupTask extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog dialog = null;
		private BaseContent content = null;
		private String targetId;
		private String value;
		
		public SetGroupTask(String id, String value) {
			targetId = id;
			this.value = value;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			UserProfile me = UserSession.getCurrentUser();
			if (me != null) {
				content = ApiClient.setJobGroup(me.getId(), me.getToken(), jobId, targetId, value);
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createProgressDialog(ChooseOrganizationActivity.this, "提交中...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.cancel();
			if (UiUtils.checkResult(content, ChooseOrganizationActivity.this, false)) {
				groupId = targetId;
				projectId = "";
				ActivityNavigator.openChooseProject(ChooseOrganizationActivity.this, jobId, groupId, "", cycleEnable, false, null);
			} else {
				UiUtils.showToast( "设置失败，请稍候重试！", 10);
			}
			super.onPostExecute(result);
		}		
	}
	
	/**
	 * Adds the chosen users to group groupId on the server. The ids are sent as "u1|u2", and
	 * containsSelf records whether the current user is among them.
	 */
	public class AddUsersTask extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog dialog = null;
		private BaseContent content;
		private ArrayList<GroupUser> users;
		String tag = "";
		private boolean containsSelf = false;
		
		AddUsersTask(ArrayList<GroupUser> aUsers) {
			users = aUsers;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (users == null || users.size() == 0) {
				return null;
			}
			String userIds = "";
			for (GroupUser user : users) {
				userIds += user.getUser_id();
				if (users.indexOf(user) < users.size() - 1) {
					userIds += "|";
				}
				if (user.getUser_id().equals(currentUser.getId())) {
					containsSelf = true;
				}
			}
			content = ApiClient.addGroupUsers(currentUser.getId(), currentUser.getToken(), groupId, userIds, false);
			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createProgressDialog(ChooseOrganizationActivity.this, "提交中...");
			dialog.setCancelable(false);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.cancel();
			if (UiUtils.checkResult(content, ChooseOrganizationActivity.this, false)) {
				// On success each user is cloned with role 0 into the cached group before the
				// organization is saved. Adding yourself also reloads your group list and notifies
				// listeners.
				GroupInfo group = DataService.getInstance().getOrganization();
				for (GroupUser user : users) {
					GroupUser item = user.clone();
					item.setUser_role(0);
					DataService.getInstance().addUserToGroup(item, groupId);
				}
				if (containsSelf) {
					DataService.getInstance().reloadMyGroups();
					DataService.getInstance().getGroupChangeNotifier().notifyChanged();
				}
				DataService.getInstance().saveOrganization(group);
				IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
			} else if (content != null && content.getErrorcode().equals("60042")) {
				UiUtils.handleTokenExpired(ChooseOrganizationActivity.this);
			} else {
				UiUtils.showToast( "添加成员失败", 10);
			}
		}

	}
	
	/**
	 * Mode 2 task: groupId is used as a user id here, and the chosen group ids, joined with "|",
	 * become that user's full set of groups on the server.
	 */
	public class AddMembersTask extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog dialog = null;
		private BaseContent content;
		private ArrayList<GroupInfo> groups;
		String tag = "";
		
		AddMembersTask(ArrayList<GroupInfo> aUsers) {
			groups = aUsers;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (groups == null || groups.size() == 0) {
				return null;
			}
			String userIds = "";
			for (GroupInfo user : groups) {
				userIds += user.getGroup_id();
				if (groups.indexOf(user) < groups.size() - 1) {
					userIds += "|";
				}
			}
			content = ApiClient.setUserGroups(currentUser.getId(), currentUser.getToken(), currentUser.getCom_info().getId(), groupId, userIds);
			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createProgressDialog(ChooseOrganizationActivity.this, "提交中...");
			dialog.setCancelable(false);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.cancel();
			if (UiUtils.checkResult(content, ChooseOrganizationActivity.this, false)) {
				if (DataService.getInstance().shouldReloadForUser(groupId)) {
					DataService.getInstance().reloadOrganization();
				}
				if (groupId.equals(currentUser.getId())) {
					ArrayList<String> ids = new ArrayList<String>();
					for (GroupInfo user : groups) {
						ids.add(user.getGroup_id());
					}
					DataService.getInstance().setMyGroupIds(ids);
					DataService.getInstance().updateMyGroups();
					DataService.getInstance().getGroupChangeNotifier().notifyChanged();
				}
				
				// The local cache mirrors the server: the user is removed from all groups, then a
				// role-0 clone is added to each chosen group. Changing your own groups also
				// updates your group ids.
				GroupInfo group = DataService.getInstance().getOrganization();
				DataService.getInstance().removeUserFromGroups(groupId);
				GroupUser curUser = DataService.getInstance().getUser(groupId);
				for (GroupInfo user : groups) {
					GroupUser item = curUser.clone();
					item.setUser_role(0);
					DataService.getInstance().addUserToGroup(item, user.getGroup_id());
				}
				DataService.getInstance().saveOrganization(group);
				IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
			} else {
				UiUtils.showToast("添加成员失败", 10);
			}
		}

	}
	
	/**
	 * Sends the chosen ids with the "set" action. On success each id is added to the current
	 * user's organization managers and the profile is saved.
	 */
	public class AddManagersTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = null;
		private BaseContent content;
		private ArrayList<GroupUser> users;
		String tag = "";
		
		AddManagersTask(ArrayList<GroupUser> aUsers) {
			users = aUsers;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (users == null || users.size() == 0) {
				return null;
			}
			String userIds = "";
			for (int i = 0; i < users.size(); i++) {
				userIds += users.get(i).getUser_id();
				if (i < users.size() - 1) {
					userIds += "|";
				}
			}
			content = ApiClient.setOrganizationManagers("set", currentUser.getId(), currentUser.getToken(), currentUser.getCom_info().getId(), userIds);
			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createProgressDialog(ChooseOrganizationActivity.this, "提交中...");
			dialog.setCancelable(false);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.cancel();
			if (UiUtils.checkResult(content, ChooseOrganizationActivity.this, false)) {
				for (GroupUser item : users) {
					currentUser.addOrganizationManager(item.getUser_id());
				}
				UserSession.saveProfile(ChooseOrganizationActivity.this);
				IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
			} else {
				UiUtils.showToast("添加成员失败", 10);
			}
		}

	}
	
	/**
	 * Request used by loadSettings; it only returns the ApiClient response.
	 */
	private class TemplateLoadTask extends BaseRequestTask {
		@Override
		protected BaseContent request() {
			return ApiClient.getCustomerTemplates();
		}
	}
	
	/**
	 * Renders mixed search results in one row layout. Every bind method resets the hint and icon
	 * visibility, because a recycled row may last have shown another type.
	 */
	public class SearchResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return searchResults == null ? 0 : searchResults.size();
		}

		@Override
		public Object getItem(int position) {
			return searchResults == null ? null : searchResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public class ResultViewHolder {
			TextView name;

			TextView info;

			ImageView avatar;

			ImageView selectIcon;

			RelativeLayout front;

			TextView selectHint;
			
			TextView operateHint;
		}

		private void bindGroup(final ResultViewHolder holder, final GroupInfo group) {
			// In mode 18 a tick icon is shown only for groups the user may pick as the flow
			// target, and it reflects the tree adapter's selection.
			if (mode == 18) {
				if (group.isCurGroupManagerOrUpGroupMem(currentUser.getId())) {
					holder.selectIcon.setVisibility(View.VISIBLE);
					if (treeAdapter.isSelected(group)) {
						holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
					} else {
						holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
					}
				} else {
					holder.selectIcon.setVisibility(View.GONE);
				}
			} else {
				holder.selectIcon.setVisibility(View.GONE);
			}
			holder.info.setVisibility(View.GONE);
			holder.selectHint.setVisibility(View.GONE);
			holder.operateHint.setVisibility(View.GONE);
			holder.name.setText(group.getGroup_name());
			ImageLoader.getInstance().display(group.getGroup_pic(), holder.avatar, ImageOptions.groupAvatarOptions(), imageLoadListener);
			holder.front.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					onItemChosen(group, true);
				}
			});
		}
		
		private void bindProject(final ResultViewHolder holder, final ProjectItemContent group) {
			holder.selectIcon.setVisibility(View.GONE);
			holder.info.setVisibility(View.GONE);
			holder.selectHint.setVisibility(View.GONE);
			holder.operateHint.setVisibility(View.GONE);
			holder.name.setText(group.getTitle());
			holder.avatar.setImageResource(R.drawable.ic_project_big);
			holder.front.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onItemChosen(group, true);
				}
			});
		}

		private void bindUser(final ResultViewHolder holder, final GroupUser user) {
			holder.info.setVisibility(View.VISIBLE);
			holder.name.setText(user.getNickname());
			holder.info.setText(user.getGroup_hint());
			ImageLoader.getInstance().display(user.getAvatar(), holder.avatar, ImageOptions.userAvatarOptions(), imageLoadListener);
			holder.selectHint.setVisibility(View.GONE);
			holder.operateHint.setVisibility(View.GONE);

			// Rows the tree adapter already contains show a hint instead of a tick (the select
			// hint in mode 5, the operate hint otherwise), and their taps are swallowed.
			if (treeAdapter.containsItem(user)) {
				holder.selectIcon.setVisibility(View.GONE);
				if (mode == 5) {
					holder.selectHint.setVisibility(View.VISIBLE);
				} else {
					holder.operateHint.setVisibility(View.VISIBLE);
				}
				// 已存在的成员：拦截点击，不再向上传递
				holder.front.setOnClickListener(new UiUtils.EmptyClickListener());
			} else {
				holder.selectIcon.setVisibility(View.VISIBLE);
				if (treeAdapter.isSelected(user)) {
					holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
				} else {
					holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
				}
				holder.front.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Tapping toggles selection in the tree adapter by user id and flips the
						// icon at once, without rebinding the row.
						if (treeAdapter.isSelected(user)) {
							holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
							treeAdapter.setUserSelected(user.getUser_id(), false);
						} else {
							holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
							treeAdapter.setUserSelected(user.getUser_id(), true);
						}
					}
				});
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ResultViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.contact_listarry, null);
				holder = new ResultViewHolder();
				holder.avatar = (ImageView) convertView.findViewById(R.id.contact_avatar);
				holder.name = (TextView) convertView.findViewById(R.id.contact_name);
				holder.info = (TextView) convertView.findViewById(R.id.contact_info);
				holder.selectIcon = (ImageView) convertView.findViewById(R.id.contact_select_icon);
				holder.front = (RelativeLayout) convertView.findViewById(R.id.front);
				holder.selectHint = (TextView) convertView.findViewById(R.id.contact_select_hint);
				holder.operateHint = (TextView) convertView.findViewById(R.id.contact_operate_hint);
				convertView.setTag(holder);
			} else {
				holder = (ResultViewHolder) convertView.getTag();
			}

			Object object = getItem(position);
			if (object instanceof GroupUser) {
				bindUser(holder, (GroupUser) object);
			} else if (object instanceof GroupInfo) {
				bindGroup(holder, (GroupInfo) object);
			} else if (object instanceof ProjectItemContent) {
				bindProject(holder, (ProjectItemContent)object);
			}

			return convertView;
		}

	}
	
	/**
	 * Mode 17 result list over searchResults. Tapping a row opens the project detail page.
	 */
	public class ProjectListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return searchResults.size();
		}

		@Override
		public Object getItem(int position) {
			return searchResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public class ProjectViewHolder {
			TextView progressText;
			TextView percentText;
			TextView nameText;
			TextView numText;
			TextView groupText;
			RelativeLayout projectRoot;
			LinearLayout collectRoot;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProjectViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listarray_group_project_list, null);
				viewHolder = new ProjectViewHolder();
				viewHolder.projectRoot = (RelativeLayout) convertView.findViewById(R.id.project_root);
				viewHolder.collectRoot = (LinearLayout) convertView.findViewById(R.id.project_collect_root);
				viewHolder.progressText = (TextView) convertView.findViewById(R.id.project_progress_text);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.project_name);
				viewHolder.percentText = (TextView) convertView.findViewById(R.id.project_progress_percent);
				viewHolder.numText = (TextView) convertView.findViewById(R.id.project_num_text);
				viewHolder.groupText = (TextView) convertView.findViewById(R.id.group_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ProjectViewHolder) convertView.getTag();
			}

			final ProjectItemContent account = (ProjectItemContent) getItem(position);
			viewHolder.nameText.setText(account.getTitle());
			viewHolder.projectRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.openProjectDetail(ChooseOrganizationActivity.this, account.getId());
				}
			});

			viewHolder.collectRoot.setVisibility(View.GONE);
			// An archive value of "1" shows the archived label and hides percent and count.
			// Otherwise progress is parsed with a default of 0, so "abc" shows 0, and the count
			// reads complete/total, such as 3/10.
			if (account.getIs_archive().equals("1")) {
				viewHolder.collectRoot.setVisibility(View.GONE);
				viewHolder.percentText.setVisibility(View.GONE);
				viewHolder.numText.setVisibility(View.GONE);
				viewHolder.progressText.setText("已归档");
			} else {
				int progress = UiUtils.parseInt(account.getProgress(), 0);
				viewHolder.progressText.setText("" + progress);
				viewHolder.numText.setText(account.getComplete_count() + "/" + account.getTotal_count());
			}
			
			// The HTML line adds grey owner names for cross-department projects, then a red or
			// grey status for the two listed statuses. If nothing was added, the row is hidden.
			String infoText = "";
			if (account.getIs_crossdep().equals("true")) {
				infoText = "<font color=#AAAAAA>" + account.getOwnerString() + "&nbsp&nbsp</font>";
			}
			if (account.getProjectStatusText().equals("延期")) {
				infoText = infoText + "<font color=#FE6363>延期</font>";
			} else if (account.getProjectStatusText().equals("未开始")) {
				infoText = infoText + "<font color=#AAAAAA>未开始</font>";
			}
			if (infoText.equals("")) {
				viewHolder.groupText.setVisibility(View.GONE);
			} else {
				viewHolder.groupText.setVisibility(View.VISIBLE);
				viewHolder.groupText.setText(Html.fromHtml(infoText));
			} 
			return convertView;
		}
	}

	/**
	 * One page of server project search. The keyword is lowercased before it is sent.
	 */
	public class SearchTask extends AsyncTask<Void, Void, Void> {
		private int page;
		private String keyword;
		private ProjectListContent result;
		
		public SearchTask(int page, String keyword) {
			this.page = page;
			this.keyword = keyword.toLowerCase();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			result = ApiClient.searchProjects(currentUser.getId(), currentUser.getToken(), keyword, "" + page);
			return null;
		}
		@Override
		protected void onPreExecute() {
			// Page 1 is a new search: the list is cleared and a full spinner shown. Later pages
			// only show the load-more spinner.
			if (page == 1) {
				searchList.setVisibility(View.INVISIBLE);
				searchLoading.setVisibility(View.VISIBLE);
				loadMoreHelper.hideLoadMore();
				emptyHint.setVisibility(View.GONE);
				searchResults.clear();
				projectAdapter.notifyDataSetChanged();
			} else {
				loadMoreHelper.showLoadingMore();
			}
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Clearing the reference lets the load-more row start the next page.
			searchTask = null;
			searchLoading.setVisibility(View.GONE);
			searchList.setVisibility(View.VISIBLE);
			if (UiUtils.checkResult(this.result, ChooseOrganizationActivity.this, false)) {
				searchDone = true;
				if (this.result.getData() != null) {
					searchResults.addAll(this.result.getData());
					// A full page of 20 means more may exist. For example, 20 results on page 1
					// show load-more and set searchPage to 2, while 7 results hide it.
					if (this.result.getData().size() == 20) {
						loadMoreHelper.showLoadMore();
						searchPage = page + 1;
					} else {
						loadMoreHelper.hideLoadMore();
					}
				}
				updateSearchHeadFoot(searchEdit.getText().toString());
			} else {
				// A failed later page shows load-more again so the user can retry.
				if (page != 1) {
					loadMoreHelper.showLoadMore();
				}
			}
			if (searchResults.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Replaces the owners of the existing job, sending the joined ids and the cyclic flag. On
	 * success the owners go back with result code 3 and jobDataChanged is set.
	 */
	public class AddOwnersTask extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog dialog = null;
		private BaseContent content = null;
		private ArrayList<GroupUser> users = null;
		private String flag = "";
		
		public AddOwnersTask(ArrayList<GroupUser> users, String flag) {
			this.users = users;
			this.flag = flag;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			String uids = joinUserIds(users);
			if (currentUser != null) {
				content = ApiClient.setJobOwners(currentUser.getId(), currentUser.getToken(), jobId, uids, flag);
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createProgressDialog(ChooseOrganizationActivity.this, "提交中...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.cancel();
			if (UiUtils.checkResult(content, ChooseOrganizationActivity.this, false)) {
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
				intent.putExtra("INTENT_JOB_ID_KEY", jobId);
				intent.putExtra("INTENT_JOB_VISIBLE_KEY", jobVisible);
				setResult(3, intent);
				finish();
				IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
				AppConstants.jobDataChanged = true;
			} else {
				UiUtils.showToast( "操作失败", 10);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Replaces the followers of the existing job. On success they go back with result code 48, and
	 * jobDataChanged is set.
	 */
	public class AddFollowersTask extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog dialog = null;
		private BaseContent content = null;
		private ArrayList<GroupUser> users = null;
		private String flag = "";
		
		public AddFollowersTask(ArrayList<GroupUser> users, String flag) {
			this.users = users;
			this.flag = flag;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			String uids = joinUserIds(users);
			if (currentUser != null) {
				content = ApiClient.setJobFollowers(currentUser.getId(), currentUser.getToken(), jobId, uids, flag);
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createProgressDialog(ChooseOrganizationActivity.this, "提交中...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.cancel();
			if (UiUtils.checkResult(content, ChooseOrganizationActivity.this, false)) {
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users);
				setResult(48, intent);
				finish();
				IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
				AppConstants.jobDataChanged = true;
			} else {
				UiUtils.showToast( "操作失败", 10);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Makes the chosen group the parent of group groupId on the server. On success the cached tree
	 * is updated to match and the activity finishes after a delay.
	 */
	public class JoinGroupTask extends AsyncTask<Void, Void, Void> {
		private GroupInfo group;
		private ProgressDialog dialog = null;
		private BaseContent content;

		JoinGroupTask(GroupInfo group) {
			this.group = group;
		}

		@Override
		protected Void doInBackground(Void... params) {
			content = ApiClient.setGroupParent(currentUser.getId(), currentUser.getToken(), groupId, group.getGroup_id());
			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createProgressDialog(ChooseOrganizationActivity.this, "提交中...");
			dialog.setCancelable(false);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.cancel();
			if (UiUtils.checkResult(content, ChooseOrganizationActivity.this, false)) {
				if (DataService.getInstance().shouldReloadForGroup(groupId)) {
					DataService.getInstance().reloadOrganization();
				}
				DataService.getInstance().updateGroupParent(groupId, group.getGroup_id());
				IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
			} else {
				UiUtils.showToast( "操作失败!", 10);
			}
		}
	}
}
