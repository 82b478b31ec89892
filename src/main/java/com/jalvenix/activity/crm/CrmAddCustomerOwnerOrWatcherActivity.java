/*
 * Runs a people picker: the launching intent supplies a mode, preselected user ids, an optional
 * candidate list and a selection limit, and the screen shows the candidates as groups of avatar
 * grids plus a searchable list. Selection state lives in one map keyed by user id, mirrored as
 * tokens in the token view; every select or deselect path updates both and refreshes both adapters
 * so icons stay in step. On confirm, the mode decides whether the chosen users go straight back to
 * the caller in a result intent or are first sent to the server through a request task. onCreate
 * must seed the selection before initViews, and initViews must create the adapters before loadData
 * notifies them. Member cells detached from scrolled-away group rows are pooled and reused when
 * rows are rebuilt.
 */
package com.jalvenix.activity.crm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.RecyclerListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.activity.WebAppActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ConferrenceMemberContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.ConfirmDialog;
import com.jalvenix.custom.EditTokenView;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.CustomerCreateTask;
import com.jalvenix.request.JobFollowersUpdateTask;
import com.jalvenix.request.JobOwnersUpdateTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.DataService;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * organizationType holds one of the MODE_ values below and selects the title, the confirm handler
 * and the data source in loadData, so a new mode needs a branch in each of those places.
 */
public class CrmAddCustomerOwnerOrWatcherActivity extends GroupsBaseActivity {
	
	// 指定客户负责人
	public static final int MODE_CUSTOMER_OWNER = 0;
	// 指定客户关注人
	public static final int MODE_CUSTOMER_FOLLOWER = 1;
	// 指定任务负责人
	public static final int MODE_JOB_OWNER = 2;
	// 指定任务关注人
	public static final int MODE_JOB_FOLLOWER = 3;
	//指定目标关注人mode 
	public static final int MODE_SALE_TARGET_FOLLOWER = 4;
	// 指定任务审阅人
	public static final int MODE_JOB_REVIEWER = 5;
	//指定成员mode 
	public static final int MODE_MEMBER_SELECT = 6;
	// 指定会议联系人
	public static final int MODE_CONFERENCE_MEMBER = 7;
	// 指定数据管理员
	public static final int MODE_DATA_MANAGER = 8;

	/**
	 * Column count of the avatar grid; countRows and fillMemberRows both divide by it, so changing
	 * it changes row count and cell width together.
	 */
	private static final int MEMBERS_PER_ROW = 5;

	private LinearLayout titleLeftButton, titleRightButton;
	private TextView titleLeftText, titleRightText;
	
	private EditText searchEdit;
	private ListView memberList, searchList;
	private LinearLayout searchLeftButton, searchRightButton;
	private RelativeLayout searchCover;
	private EditTokenView tokenView;

	private LinearLayout searchClearButton;

	/**
	 * Defaults to MODE_CUSTOMER_OWNER (0) when the caller sends no mode extra.
	 */
	private int organizationType; // 0是客户负责人,1是客户关注人,2是指定任务责任人,3是任务关注人
	private String customerId = ""; // 客户id
	/**
	 * Read only in onCreate to seed selectedUsers; later changes go to selectedUsers, not this
	 * list.
	 */
	private ArrayList<String> selectedUserIds = null; // 已经选择的
	/**
	 * Besides reviewer selection, loadData also uses these ids as the candidate list in
	 * MODE_MEMBER_SELECT.
	 */
	private ArrayList<String> jobOwnerIds = null; // 任务负责人 intent 传进来的 指定审阅人的时候需要
	private ArrayList<GroupUser> allUsers = new ArrayList<GroupUser>();
	private ArrayList<GroupUser> filteredUsers = new ArrayList<GroupUser>();
	private ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
	/**
	 * Single source of truth for the selection; keying by user id means selecting the same person
	 * twice keeps one entry, and HashMap iteration means getSelectedUsers does not preserve the
	 * order users were picked.
	 */
	private HashMap<String, GroupUser> selectedUsers = new HashMap<String, GroupUser>();
	private GroupAdapter groupAdapter = null;
	private ContactAdapter contactAdapter = null;
	/**
	 * Pool of member cells taken from group rows that scrolled off screen; fillMemberRows takes
	 * from the end of it before inflating new cells.
	 */
	private ArrayList<View> recycledViews = new ArrayList<View>();
	private String jobId;
	/**
	 * In MODE_MEMBER_SELECT a value of 1 makes selection single choice and larger values cap the
	 * count; the value -1 never equals a map size, so it means no cap, and it is also the only
	 * value that enables whole-group selection in the grid headers.
	 */
	private int maxUserCount = 1;			//可选择人数
	private String jobCycleEnable;			//为"1"时提交前弹窗确认

	private LinearLayout topRoot;
	/**
	 * Computed once when the activity instance is built and applied as the bottom margin of every
	 * group's cell container.
	 */
	private int memberMarginBottom = UiUtils.dip2px(10.0F);
	/**
	 * Compared by class name with WebAppActivity to change the reviewer title and, in loadData,
	 * where reviewer candidates come from.
	 */
	private ComponentName callerComponent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_add_customer_owner_or_watcher);
		customerId = getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
		jobOwnerIds = getIntent().getStringArrayListExtra("INTENT_JOB_OWNERS_KEY");
		selectedUserIds = getIntent().getStringArrayListExtra("INTENT_GROUP_USER_LIST_KEY");
		organizationType = getIntent().getIntExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 0);
		maxUserCount = getIntent().getIntExtra("INTENT_GROUP_USER_COUNT_KEY",1);
		jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
		callerComponent = (ComponentName) getIntent().getParcelableExtra("INTENT_GROUP_ACTIVITY_KEY");

		// Normalised to "" so the jobId.equals("") checks in the confirm handlers can run when the
		// caller sent no job id.
		if (jobId==null) {
			jobId = "";
		}
		jobCycleEnable = getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");

		// Ids that DataService cannot resolve to a GroupUser are dropped here, so they are neither
		// shown as tokens nor returned on confirm.
		if (selectedUserIds != null) {
			for (String userId : selectedUserIds) {
				GroupUser user = DataService.getInstance().getGroupUser(userId);
				if (user != null) {
					selectedUsers.put(userId, user);
				}
			}
		}

		// Order matters: initViews creates groupAdapter and contactAdapter, and loadData ends by
		// calling groupAdapter.notifyDataSetChanged.
		initViews();
		loadData();
		
		// Result code 0 equals Activity.RESULT_CANCELED, so leaving by the back button or the left
		// title button reports a cancel unless a confirm path has set another result.
		setResult(0);
	}

	@Override
	public void onStateChanged(boolean state) {
	}

	public void initViews() {
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);

		tokenView = (EditTokenView) findViewById(R.id.token_root);
		topRoot = (LinearLayout) findViewById(R.id.top_root);

		memberList = (ListView) findViewById(R.id.member_list);
		
		tokenView.initView();
		// Tapping the token area opens the search overlay with an empty filter, which copies every
		// candidate into the search list before the keyboard is shown.
		tokenView.setRootClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.VISIBLE);
				searchEdit.setText("");
				filterUsers("");
				searchEdit.requestFocus();
				UiUtils.showSoftInput(CrmAddCustomerOwnerOrWatcherActivity.this, searchEdit);
			}
		});

		tokenView.setTokenListener(new EditTokenView.TokenListener() {
			@Override
			public void onInputCleared() {
			}

			@Override
			public void onTokenClick(Object token) {
				// Token data is the GroupUser stored by addToken, so this cast holds for tokens
				// created in this class.
				final GroupUser user = (GroupUser) token;
				confirmRemoveUser(user);
			}

			@Override
			public void onTextChanged(String filterString) {
				filterUsers(filterString);
			}

			@Override
			public void onTokenRemove(Object token) {
				if (token instanceof GroupUser) {
					GroupUser user = (GroupUser) token;
					confirmRemoveUser(user);
					groupAdapter.notifyDataSetChanged();
				}
			}
		});

		// Posted to the UI queue so the tokens for users seeded in onCreate are added after
		// initViews returns; addToken ignores ids that already have a token.
		tokenView.post(new Runnable() {
			@Override
			public void run() {
				if (!selectedUsers.isEmpty()) {
					for (Object obj : getSelectedUsers()) {
						if (!(obj instanceof GroupUser)) {
							continue;
						}
						GroupUser user = (GroupUser) obj;
						addToken(user);
					}
				} 
			}
		});

		searchCover = (RelativeLayout) findViewById(R.id.search_cover);
		// The search overlay starts hidden and is opened only by tapping the token area.
		searchCover.setVisibility(View.GONE);

		searchLeftButton = (LinearLayout) findViewById(R.id.search_titlebar_left_btn);
		searchLeftButton.setVisibility(View.GONE);
		searchLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.GONE);
				UiUtils.hideSoftInput(CrmAddCustomerOwnerOrWatcherActivity.this, searchEdit);
			}
		});

		searchRightButton = (LinearLayout) findViewById(R.id.search_titlebar_right_btn);
		searchRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.GONE);
				UiUtils.hideSoftInput(CrmAddCustomerOwnerOrWatcherActivity.this, searchEdit);
			}
		});
		// Each mode installs its own confirm handler on the right title button; all nine MODE_
		// values have a branch.
		if (organizationType == MODE_CUSTOMER_OWNER) {
			titleLeftText.setText("指定责任人");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = getSelectedUsers();
					ArrayList<String> ids = new ArrayList<String>();
					for (GroupUser user : users) {
						ids.add(user.getUser_id());
					}
					// An empty customerId means no customer exists yet, so the ids go back to the
					// caller with result code 54 instead of to the server.
					if (customerId.equals("")) {
						// 客户还没创建,直接返回结果
						Intent data = new Intent();
						data.putStringArrayListExtra("INTENT_CUSTOMER_OWNERS_KEY", ids);
						setResult(54, data);
						finish();
					}else {
						// 已经有客户了,直接请求接口
						updateCustomerMembers(ids);
					}
				}
			});
		} else if (organizationType == MODE_CUSTOMER_FOLLOWER) {
			titleLeftText.setText("指定关注人");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = getSelectedUsers();
					ArrayList<String> ids = new ArrayList<String>();
					for (GroupUser user : users) {
						ids.add(user.getUser_id());
					}
					// Same split as the owner branch, with the follower extra key and result code
					// 55.
					if (customerId.equals("")) {
						// 客户还没创建,直接返回结果
						Intent data = new Intent();
						data.putStringArrayListExtra("INTENT_CUSTOMER_FOLLOWERS_KEY", ids);
						setResult(55, data);
						finish();
					}else {
						// 已经有客户了,直接请求接口
						updateCustomerMembers(ids);
					}
				}
			});
		} else if (organizationType == MODE_JOB_FOLLOWER) {
			titleLeftText.setText("指定关注人");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = getSelectedUsers();
					// With a job id the ids go through submitSelection to the server; without one
					// the GroupUser objects themselves are returned as parcelables with result
					// code 48.
					if (!jobId.equals("")){
						ArrayList<String> ids = new ArrayList<String>();
						for (GroupUser user : users) {
							ids.add(user.getUser_id());
						}
						submitSelection(ids);
					}else {
						Intent data = new Intent();
						data.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users);
						setResult(48, data);
						finish();
					}
				}
			});
		} else if (organizationType == MODE_JOB_OWNER || organizationType == MODE_JOB_REVIEWER) {
			//任务负责人
			titleLeftText.setText("指定任务责任人");
			// Job owner and reviewer share one handler that returns result code 3; only the title
			// differs when the caller is WebAppActivity.
			if (callerComponent!=null && callerComponent.getClassName().equals(WebAppActivity.class.getName())) {
				//从WebAppActivity跳转时
				titleLeftText.setText("选择审阅人");
			}
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = getSelectedUsers();
					if (!jobId.equals("")){
						ArrayList<String> ids = new ArrayList<String>();
						for (GroupUser user : users) {
							ids.add(user.getUser_id());
						}
						submitSelection(ids);
					}else {
						Intent data = new Intent();
						data.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
						setResult(3, data);
						finish();
					}
				}
			});
		}else if (organizationType == MODE_SALE_TARGET_FOLLOWER) {
			titleLeftText.setText("指定目标关注人");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Never calls the server: the ids are always returned as strings with result
					// code 56.
					ArrayList<GroupUser> users = getSelectedUsers();

					ArrayList<String> ids = new ArrayList<String>();
					for (GroupUser user : users) {
						ids.add(user.getUser_id());
					}

					Intent data = new Intent();
					data.putStringArrayListExtra("INTENT_SALE_TARGET_FOLLOWERS_KEY", ids);
					setResult(56, data);
					finish();

				}
			});
		}else if (organizationType == MODE_MEMBER_SELECT) {
			titleLeftText.setText("指定成员");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = getSelectedUsers();
					// With a job id this also goes through submitSelection, but submitJobMembers
					// builds no task for this mode and returns the selection with result code 3
					// directly.
					if (!jobId.equals("")){
						ArrayList<String> ids = new ArrayList<String>();
						for (GroupUser user : users) {
							ids.add(user.getUser_id());
						}
						submitSelection(ids);
					}else {
						Intent data = new Intent();
						data.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
						setResult(3, data);
						finish();
					}
				}
			});
		}else if (organizationType == MODE_CONFERENCE_MEMBER) {
			titleLeftText.setText("指定会议参与人");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Users without a phone number cannot reach this list, because selectUser and
					// selectGroupUsers refuse them in this mode; each member is returned with
					// member type "0" and result code 65.
					ArrayList<GroupUser> users = getSelectedUsers();
					ArrayList<ConferrenceMemberContent> members = new  ArrayList<ConferrenceMemberContent>();
					for (GroupUser user : users) {
						ConferrenceMemberContent content = new ConferrenceMemberContent();
						content.setMember_id(user.getUser_id());
						content.setMember_name(user.getNickname());
						content.setMember_phone(user.getPhoneno());
						content.setMember_type("0");
						members.add(content);
					}
					Intent data = new Intent();
					data.putExtra("INTENT_CONFERRENCE_MEMBER_KEY", members);
					setResult(65, data);
					finish();
				}
			});
		}else if (organizationType == MODE_DATA_MANAGER) {
			titleLeftText.setText("指定数据管理员");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick( View v) {
					// Returns the GroupUser list under the job owners key with result code 3, the
					// same shape as the job owner branch without a job id.
					ArrayList<GroupUser> users = getSelectedUsers();
					Intent data = new Intent();
					data.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
					setResult(3, data);
					finish();
				}
			});
		}

		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchClearButton = (LinearLayout) findViewById(R.id.search_clear_btn);
		searchClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				filterUsers("");
			}
		});

		searchList = (ListView) findViewById(R.id.search_list);

		contactAdapter = new ContactAdapter();
		searchList.setAdapter(contactAdapter);

		groupAdapter = new GroupAdapter();
		memberList.setAdapter(groupAdapter);
		// When a group row moves to the scrap heap its member cells are detached and pooled, so
		// the next fillMemberRows call can attach them to another row; a view cannot be added to a
		// new parent while it still has one.
		memberList.setRecyclerListener(new RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				GroupAdapter.GroupHolder holder = (GroupAdapter.GroupHolder) view.getTag();
				if (holder.rowContainer != null) {
					for (int i = 0; i < holder.rowContainer.getChildCount(); i++) {
						recycledViews.add(holder.rowContainer.getChildAt(i));
					}
					holder.rowContainer.removeAllViews();
				}
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit of the search box re-runs the filter, so the search list always
				// matches the current text.
				filterUsers(s.toString());
			}
		});
	}

	/**
	 * Sends the chosen ids as a JSON array string under the owner or follower key for an existing
	 * customer; on success it updates the cached customer and closes, on failure it shows a toast
	 * and stays open so the user can retry.
	 */
	private void updateCustomerMembers(final ArrayList<String> uids) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (organizationType == MODE_CUSTOMER_OWNER) {
			params.add(new BasicNameValuePair(CustomerCreateTask.KEY_OWNER_UIDS, JSON.toJSONString(uids)));
		} else if (organizationType == MODE_CUSTOMER_FOLLOWER) {
			params.add(new BasicNameValuePair(CustomerCreateTask.KEY_FOLLOWER_UIDS, JSON.toJSONString(uids)));
		}
		CustomerCreateTask task = new CustomerCreateTask(customerId,params);
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onResult(BaseContent result) {
				hideLoading();
				if (UiUtils.isResultSuccess(result, CrmAddCustomerOwnerOrWatcherActivity.this, false)) {
					CustomerListContent.CustomerItemContent item = DataService.getInstance().getCustomer(customerId);
					if (item != null) {
						if (organizationType == MODE_CUSTOMER_OWNER) {
							item.setOwner_uids(uids);
						} else if (organizationType == MODE_CUSTOMER_FOLLOWER) {
							item.setFollower_uids(uids);
						}
						// If the current user is still owner or follower the customer list is
						// refreshed; otherwise the cached customer is removed unless the user is a
						// customer admin and the owner list is empty, e.g. an admin who clears
						// every owner keeps the customer in the cache.
						if (item.isCustomerManager(currentUser.getId()) || item.isCustomerFollower(currentUser.getId())) {
							DataService.getInstance().refreshCustomerList();
						} else if (!DataService.getInstance().isCustomerAdmin(currentUser.getId())
								|| (item.getOwner_uids() != null && !item.getOwner_uids().isEmpty())) {
							DataService.getInstance().removeCustomer(item.getId());
						}
					}
					UiUtils.showToast("修改成功", 10);
					finish();
				}else {
					UiUtils.showToast("修改失败", 10);
				}
			}
		});
		task.execute();
	}

	/**
	 * 提交指定任务成员
	 */
	private void submitSelection(final ArrayList<String> ids) {
		// When jobCycleEnable is "1" the confirm dialog's clicked button index is passed on as the
		// challenge type string; otherwise the challenge type is always "0".
		if (jobCycleEnable.equals("1")) {
			//先弹窗确认,选择结果随请求提交
			ConfirmDialog elog = ConfirmDialog.create(this,false,false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					submitJobMembers(ids,which+"");
				}
			});
			elog.show();
		}else {
			submitJobMembers(ids,"0");
		}
	}

	/**
	 * 提交选择结果给服务器
	 */
	private void submitJobMembers(final ArrayList<String> ids,String challengeType) {
		// Only job follower, job owner and job reviewer modes get a request task; any other mode
		// reaching here returns the current selection with result code 3 without calling the
		// server.
		BaseRequestTask task = null;
		if (organizationType == MODE_JOB_FOLLOWER) {
			task = new JobFollowersUpdateTask(jobId,challengeType, ids);
		} else if (organizationType == MODE_JOB_OWNER || organizationType == MODE_JOB_REVIEWER) {
			task = new JobOwnersUpdateTask(jobId, challengeType,ids);
		}
		if (task == null) {
			Intent data = new Intent();
			data.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", getSelectedUsers());
			setResult(3, data);
			finish();
			return;
		}
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onResult(BaseContent result) {
				// Loading is hidden on every result, but on failure nothing else happens and the
				// screen stays open with the selection intact.
				hideLoading();
				if (UiUtils.isResultSuccess(result, CrmAddCustomerOwnerOrWatcherActivity.this, false)) {
					ArrayList<GroupUser> users = new ArrayList<GroupUser>();
					// The returned list is rebuilt from the submitted ids through DataService, so
					// ids with no cached user are left out of the result.
					for (String uid : ids) {
						GroupUser user = DataService.getInstance().getGroupUser(uid);
						if (user != null) {
							users.add(user);
						}
					}
					Intent data = new Intent();
					if (organizationType == MODE_JOB_FOLLOWER) {
						data.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users);
						setResult(48, data);
					} else if (organizationType == MODE_JOB_OWNER || organizationType == MODE_JOB_REVIEWER) {
						data.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
						setResult(3, data);
					}
					finish();
					// Sets the home refresh flag only after a successful server update, not on the
					// paths that just return a result.
					IKanApplication.finishActivityDelayed(CrmAddCustomerOwnerOrWatcherActivity.this);
					AppConstants.forceHomeRefresh = true;
				}
			}
		});
		task.execute();
	}

	private void loadData() {
		// Modes that pick from the whole organisation show every organisation group that has
		// users, while search covers all organisation users.
		if (organizationType == MODE_JOB_FOLLOWER || organizationType == MODE_CONFERENCE_MEMBER || organizationType== MODE_DATA_MANAGER) {
			for (GroupInfo group : DataService.getInstance().getOrganizationGroups()) {
				if (group.getGroup_users() != null && !group.getGroup_users().isEmpty()) {
					groupInfos.add(group);
				}
			}
			allUsers = DataService.getInstance().getOrganizationUsers();
		}else if (organizationType == MODE_JOB_OWNER ) {
			// With no cached customer, or an empty customerId, the owner list stays empty and the
			// screen shows one empty group.
			CustomerListContent.CustomerItemContent customer = DataService.getInstance().getCustomer(customerId);
			ArrayList<String> uids = new ArrayList<String>();
			if (customer != null && customer.getOwner_uids() != null) {
				uids.addAll(customer.getOwner_uids());
			}

			for (String uid : uids) {
				GroupUser user = DataService.getInstance().getGroupUser(uid);
				if (user != null) {
					allUsers.add(user);
				}
			}
			
			GroupInfo group = new GroupInfo();
			// The synthetic group wraps the same allUsers list that filterUsers searches, so grid
			// and search show the same candidates.
			group.setGroup_users(allUsers);
			groupInfos.add(group);
		}else if (organizationType == MODE_MEMBER_SELECT) {
			//查看有无可供选择的人员列表
			if (jobOwnerIds!=null && !jobOwnerIds.isEmpty()) {
				ArrayList<String> uids = new ArrayList<String>();

				//可供选择人员id
				if (jobOwnerIds != null) {
					uids.addAll(jobOwnerIds);
				}

				for (String uid : uids) {
					GroupUser user = DataService.getInstance().getGroupUser(uid);
					if (user != null) {
						allUsers.add(user);
					}
				}

				GroupInfo group = new GroupInfo();
				group.setGroup_users(allUsers);
				groupInfos.add(group);
			}else {
				//无可供选择人员列表,从分组中选取
				for (GroupInfo group : DataService.getInstance().getOrganizationGroups()) {
					if (group.getGroup_users() != null && !group.getGroup_users().isEmpty()) {
						groupInfos.add(group);
					}
				}
				allUsers = DataService.getInstance().getOrganizationUsers();
			}
		}else if (organizationType == MODE_JOB_REVIEWER ) {
			// A WebAppActivity caller without candidate ids gets every organisation user; any
			// other reviewer call is limited to jobOwnerIds, which may leave the group empty.
			if (callerComponent!=null && callerComponent.getClassName().equals(WebAppActivity.class.getName()) && (jobOwnerIds==null || jobOwnerIds.isEmpty() )) {
				//从WebAppActivity跳转且未传入可选人员时
				allUsers = DataService.getInstance().getOrganizationUsers();
			}else {
				ArrayList<String> uids = new ArrayList<String>();

				//可供选择人员id
				if (jobOwnerIds != null) {
					uids.addAll(jobOwnerIds);
				}

				for (String uid : uids) {
					GroupUser user = DataService.getInstance().getGroupUser(uid);
					if (user != null) {
						allUsers.add(user);
					}
				}
			}
			
			GroupInfo group = new GroupInfo();
			group.setGroup_users(allUsers);
			groupInfos.add(group);
		}else {
			// Remaining modes, customer owner, customer follower and sale target follower, draw on
			// the CRM groups and users instead of the organisation ones.
			for (GroupInfo group : DataService.getInstance().getCrmGroups()) {
				if (group.getGroup_users() != null && !group.getGroup_users().isEmpty()) {
					groupInfos.add(group);
				}
			}
			allUsers = DataService.getInstance().getCrmUsers();
		}

		groupAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns early when a token with this user id exists, so repeated calls from the seeding,
	 * selection and activity result paths add no duplicate tokens.
	 */
	public void addToken(GroupUser user) {
		if (tokenView.hasToken(user.getUser_id())) {
			return;
		}
		EditTokenView.Token token = new EditTokenView.Token();
		token.setText(user.getNickname());
		token.setData(user);
		token.setId(user.getUser_id());
		tokenView.addToken(token);
	}

	/**
	 * Builds a new list on each call, so callers can hand it to an intent without touching the
	 * map.
	 */
	private ArrayList<GroupUser> getSelectedUsers() {
		ArrayList<GroupUser> result = new ArrayList<GroupUser>();
		for (String userId : selectedUsers.keySet()) {
			result.add(selectedUsers.get(userId));
		}
		return result;
	}

	/**
	 * An empty keyword shows every candidate; otherwise a user matches when the keyword appears,
	 * ignoring case, in nickname, email or phone, and the continue statements add a user only once
	 * even if several fields match, e.g. "li" matches nickname "Lily".
	 */
	public void filterUsers(String keyword) {
		filteredUsers.clear();
		if (keyword.equals("")) {
			filteredUsers.addAll(allUsers);
		} else {
			for (GroupUser user : allUsers) {
				if (user.getNickname().toLowerCase().contains(keyword.toLowerCase())) {
					filteredUsers.add(user);
					continue;
				}
				if (user.getEmail().toLowerCase().contains(keyword.toLowerCase())) {
					filteredUsers.add(user);
					continue;
				}
				if (user.getPhone().toLowerCase().contains(keyword.toLowerCase())) {
					filteredUsers.add(user);
					continue;
				}
			}
		}
		
		contactAdapter.notifyDataSetChanged();
	}

	public void confirmRemoveUser(final GroupUser user) {
		// The user is deselected only on the positive button; cancel leaves both the map and the
		// token unchanged.
		DialogUtils2.createTitledBuilder(this, "确定移除\"" + user.getNickname() + "\"?").setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deselectUser(user);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

	private void selectUser(GroupUser user) {
		// Limits apply only in MODE_MEMBER_SELECT: with a limit of 1 the previous choice and its
		// token are cleared first, so a tap replaces the selection; with a limit of 3 and three
		// users already chosen a toast is shown and nothing changes.
		if (MODE_MEMBER_SELECT==organizationType ) {
			if (maxUserCount==1) {//单选
				selectedUsers.clear();
				tokenView.clearTokens();
			}else {
				if (maxUserCount==selectedUsers.size()) {
					UiUtils.showToast("最多能选择"+maxUserCount+"位成员", 10);
					return;
				}
			}
		}
		if (!selectedUsers.containsKey(user.getUser_id())) {
			// Conference mode refuses users without a phone number, since every member must be
			// callable.
			if (organizationType == MODE_CONFERENCE_MEMBER && TextUtils.isEmpty(user.getPhoneno())) {
				UiUtils.showToast("该联系人无可用电话号码", 10);
				return ;
			}
			selectedUsers.put(user.getUser_id(), user);
			addToken(user);
		}
		// Both adapters are refreshed so the grid icon and the search list icon show the same
		// state.
		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}
	private void deselectUser(GroupUser user) {
		if (selectedUsers.containsKey(user.getUser_id())) {
			// Token and map entry are removed together to keep the token view a mirror of
			// selectedUsers.
			tokenView.removeToken(user.getUser_id());
			selectedUsers.remove(user.getUser_id());
		}
		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns true for a group with no users, since no user fails the check.
	 */
	private boolean isGroupAllSelected(GroupInfo group) {
		for (GroupUser user : group.getGroup_users()) {
			if (!selectedUsers.containsKey(user.getUser_id())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds every unselected user in the group without checking maxUserCount; the header listener
	 * that calls this is installed only when maxUserCount is -1. In conference mode users without
	 * a phone are collected and named in one toast at the end instead of one toast each.
	 */
	private void selectGroupUsers(GroupInfo group) {
		ArrayList<GroupUser> unavailables = null;
		for (GroupUser user : group.getGroup_users()) {
			if (!selectedUsers.containsKey(user.getUser_id())) {
				if (organizationType == MODE_CONFERENCE_MEMBER &&TextUtils.isEmpty(user.getPhoneno())) {
					if (unavailables == null) {
						unavailables = new ArrayList<GroupInfoContent.GroupUser>();
					}
					unavailables.add(user);
				}else {
					selectedUsers.put(user.getUser_id(), user);
					addToken(user);
				}
			}
		}
		
		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
		
		if (organizationType == MODE_CONFERENCE_MEMBER && unavailables!= null) {
			UiUtils.showToast(UiUtils.joinNicknames(unavailables)+"无可用电话号码", 10);
		}
	}

	private void deselectGroupUsers(GroupInfo group) {
		// Removes only users currently selected; users from other groups stay selected.
		for (GroupUser user : group.getGroup_users()) {
			if (selectedUsers.containsKey(user.getUser_id())) {
				tokenView.removeToken(user.getUser_id());
				selectedUsers.remove(user.getUser_id());
			}
		}

		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the search overlay is open, back closes the overlay instead of finishing the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && searchCover.getVisibility() == View.VISIBLE) {
			searchCover.setVisibility(View.GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 28 with RESULT_OK merges the returned owner ids into the selection,
		// skipping users already selected and ids DataService cannot resolve.
		if (requestCode == 28 && resultCode == Activity.RESULT_OK) {
			// 负责人
			ArrayList<String> ownerIds = data.getStringArrayListExtra("INTENT_JOB_SELECT_OWNERS_KEY");
			if (ownerIds != null && !ownerIds.isEmpty()) {
				for (String userId : ownerIds) {
					if (!selectedUsers.containsKey(userId)) {
						GroupUser user = DataService.getInstance().getGroupUser(userId);
						if (user != null) {
							selectedUsers.put(userId, user);
							addToken(user);
						}
					}
				}
			}
		}
	}

	/**
	 * Each list row is one GroupInfo: a header with the group name and an all-selected icon, above
	 * a grid of avatar cells placed by margins inside a RelativeLayout.
	 */
	public class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groupInfos == null ? 0 : groupInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return groupInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final GroupInfo group = (GroupInfo) getItem(position);
			
			// Rows are recomputed on every bind because a recycled row may have shown a group of a
			// different size.
			int rows = countRows(group);
			GroupHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listarray_select_group_user_head, null);
				holder = new GroupHolder();
				holder.groupNameText = (TextView) convertView.findViewById(R.id.group_name);
				holder.rowContainer = (RelativeLayout) convertView.findViewById(R.id.group_root);
				holder.nameRoot = (LinearLayout) convertView.findViewById(R.id.group_name_root);
				holder.groupSelectIcon = (ImageView) convertView.findViewById(R.id.group_select_icon);
				// For a recycled view the RecyclerListener has already moved its cells to the
				// pool, so fillMemberRows starts from an empty container and rebuilds exactly rows
				// times MEMBERS_PER_ROW cells.
				fillMemberRows(holder.rowContainer, rows);
				holder.rowCount = rows;
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
				fillMemberRows(holder.rowContainer, rows);
			}

			// Worked case: 7 users give 2 rows and 10 cells, cells 0 to 6 show users, cell 7 may
			// become the add-member cell, and cells 8 and 9 are hidden; with exactly 5 users there
			// is one row of cells 0 to 4, so no add-member cell appears.
			for (int i = 0; i < rows * MEMBERS_PER_ROW; i++) {
				RelativeLayout item = (RelativeLayout) holder.rowContainer.getChildAt(i);

				CircleAvatar avatar = (CircleAvatar) item.findViewById(R.id.member_avatar);
				TextView nameText = (TextView) item.findViewById(R.id.member_name);
				ImageView selectIcon = (ImageView) item.findViewById(R.id.member_select_icon);
				selectIcon.setVisibility(View.VISIBLE);
				if (i < group.getGroup_users().size()) {
					final GroupUser user = group.getGroup_users().get(i);
					item.setVisibility(View.VISIBLE);

					if (user != null) {
						ImageLoader.getInstance().displayImage(user.getAvatar(), avatar, ImageOptions.getAvatarOptions(), imageLoadingListener);
						nameText.setText(user.getNickname());
					} else {
						avatar.setImageResource(R.drawable.avatar_null);
					}
					// A new listener is set on each bind so a reused cell toggles the user it now
					// shows, not the one it showed before.
					avatar.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (selectedUsers.containsKey(user.getUser_id())) {
								deselectUser(user);
							} else {
								selectUser(user);
							}
						}
					});
					if (selectedUsers.containsKey(user.getUser_id())) {
						selectIcon.setImageResource(R.drawable.icon_selection_responsible);
					} else {
						selectIcon.setImageResource(R.drawable.icon_no_selection_responsible);
					}
				} else if (i == group.getGroup_users().size() && (organizationType == MODE_CUSTOMER_OWNER || organizationType == MODE_CUSTOMER_FOLLOWER) && canSelectGroup(group)) {
					item.setVisibility(View.VISIBLE);
					avatar.setImageResource(R.drawable.avatar_new);
					selectIcon.setVisibility(View.INVISIBLE);
					avatar.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							ActivityNavigator.startAddGroupMember(CrmAddCustomerOwnerOrWatcherActivity.this, group.getGroup_id());
						}
					});
					nameText.setText("");
				} else {
					item.setVisibility(View.INVISIBLE);
				}
			}
			// 只有一个分组, 且是默认分组, 需要隐藏分组名字
			if (groupInfos.size() == 1 && groupInfos.get(0).getGroup_id().equals("")) {
				holder.nameRoot.setVisibility(View.GONE);
			} else {
				holder.nameRoot.setVisibility(View.VISIBLE);
			}
			if (group != null) {
				holder.groupNameText.setText(group.getGroup_name());
				if (isGroupAllSelected(group)) {
					holder.groupSelectIcon.setImageResource(R.drawable.icon_all_selection_responsible);
					// The header tag stores the all-selected state that the click listener reads
					// to choose between selecting and deselecting the whole group.
					holder.nameRoot.setTag(Boolean.valueOf(true));
				} else {
					holder.groupSelectIcon.setImageResource(R.drawable.icon_no_all_no_selection_responsible);
					holder.nameRoot.setTag(Boolean.valueOf(false));
				}
				// 可选人数为 -1 时才允许整组选择
				if (maxUserCount == -1) {
					holder.nameRoot.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if ((Boolean) v.getTag()) {
								deselectGroupUsers(group);
							} else {
								selectGroupUsers(group);
							}

							notifyDataSetChanged();
						}
					});
				}
			}

			return convertView;
		}

		/**
		 * True for the group whose special value is "no_group", for organisation managers, or when
		 * getParentUserRole returns "2" for the current user; anything else, including a null
		 * role, gives false.
		 */
		private boolean canSelectGroup(GroupInfo group) {
			if (group.getGroup_special().equals("no_group")) {
				return true;
			}
			if (currentUser.isOrganizationManager()) {
				return true;
			}
			String role = group.getParentUserRole(currentUser.getId(), true);
			if (role != null && role.equals("2")) {
				return true;
			}
			return false;
		}

		/**
		 * Ceiling of users divided by MEMBERS_PER_ROW: 0 users give 0 rows, 5 give 1, 6 give 2.
		 */
		private int countRows(GroupInfo group) {
			int count = group.getGroup_users().size();
			int rows = (count % MEMBERS_PER_ROW == 0) ? count / MEMBERS_PER_ROW : count / MEMBERS_PER_ROW + 1;
			return rows;
		}

		/**
		 * Cell width is the adjusted screen width split into MEMBERS_PER_ROW columns and cell
		 * height adds 30dp for the name; the container's height is set to rows times cell height,
		 * which needs the container to sit in a LinearLayout because its params are cast to
		 * LinearLayout.LayoutParams.
		 */
		public void fillMemberRows(RelativeLayout container, int rows) {
			@SuppressWarnings("deprecation")
			int avatarWidth = (UiUtils.getScreenWidthMinus(CrmAddCustomerOwnerOrWatcherActivity.this, 60) / CrmAddCustomerOwnerOrWatcherActivity.MEMBERS_PER_ROW);
			int cellHeight = avatarWidth + UiUtils.dip2px(30.0F);
			// Children still attached here are dropped rather than pooled; cells only enter the
			// pool through the RecyclerListener.
			container.removeAllViews();

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();
			layoutParams.height = rows * cellHeight;
			layoutParams.bottomMargin = memberMarginBottom;
			container.setLayoutParams(layoutParams);

			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < CrmAddCustomerOwnerOrWatcherActivity.MEMBERS_PER_ROW; j++) {
					RelativeLayout item = null;
					if (recycledViews.size() != 0) {
						item = (RelativeLayout) recycledViews.remove(recycledViews.size() - 1);
					}
					if (item == null) {
						item = (RelativeLayout) getLayoutInflater().inflate(R.layout.listarray_organization_member_item, null, false);
					}
					CircleAvatar avatar = (CircleAvatar) item.findViewById(R.id.member_avatar);
					ViewGroup.LayoutParams avatarParams = avatar.getLayoutParams();
					avatarParams.width = avatarWidth;
					avatarParams.height = avatarWidth;
					avatar.setLayoutParams(avatarParams);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(avatarWidth, cellHeight);
					// Cells are placed by margins: with a cell width of 120px and 10dp equal to
					// 20px, column 2 sits at 2*120 + 3*20 = 300px from the left, and row 1 at
					// 120px plus 30dp from the top.
					params.leftMargin = j * avatarWidth + (j + 1) * UiUtils.dip2px(10.0F);
					params.topMargin = i * avatarWidth + i * UiUtils.dip2px(30.0F);
					item.setLayoutParams(params);
					container.addView(item);
				}
			}
		}

		public class GroupHolder {
			TextView groupNameText;
			RelativeLayout rowContainer;
			LinearLayout nameRoot;
			ImageView groupSelectIcon;
			int rowCount;

		}
	}

	/**
	 * Backs the search overlay list with filteredUsers, which only filterUsers rebuilds; rows
	 * toggle selection through the same selectUser and deselectUser paths as the grid.
	 */
	public class ContactAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return filteredUsers == null ? 0 : filteredUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return filteredUsers == null ? null : filteredUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.contact_listarry, null);
				holder = new ContactHolder();

			    holder.avatarView = (ImageView) convertView.findViewById(R.id.contact_avatar);
			    holder.nameText = (TextView) convertView.findViewById(R.id.contact_name);
			    holder.infoText = (TextView) convertView.findViewById(R.id.contact_info);
			    holder.selectIcon = (ImageView) convertView.findViewById(R.id.contact_select_icon);
			    holder.frontLayout = (RelativeLayout) convertView.findViewById(R.id.front);
			    holder.selectHint = (TextView) convertView.findViewById(R.id.contact_select_hint);
			    holder.operateHint = (TextView) convertView.findViewById(R.id.contact_operate_hint);

				convertView.setTag(holder);
			} else {
				holder = (ContactHolder) convertView.getTag();
			}
			
			final GroupUser user = (GroupUser) getItem(position);

			holder.nameText.setText(user.getNickname());
			holder.infoText.setText(user.getGroup_hint());
			ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatarView, ImageOptions.getAvatarOptions(), imageLoadingListener);
			// Both hint texts are always hidden in this screen, and the select icon is always
			// visible.
			holder.selectHint.setVisibility(View.GONE);
			holder.operateHint.setVisibility(View.GONE);

			holder.selectIcon.setVisibility(View.VISIBLE);
			if (!selectedUsers.containsKey(user.getUser_id())) {
				holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
			} else {
				holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
			}

			// The listener is re-set on each bind and captures this row's user, so a recycled row
			// toggles the right person.
			holder.frontLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedUsers.containsKey(user.getUser_id())) {
						deselectUser(user);
					} else {
						selectUser(user);
					}
				}
			});
			
			return convertView;
		}

		public class ContactHolder {
			ImageView avatarView;
			TextView nameText;
			TextView infoText;
			ImageView selectIcon;
			RelativeLayout frontLayout;
			TextView selectHint;
			TextView operateHint;
		}
	}
}
