/*
 * Lets the user pick one or more people, from group member grids or a searchable contact list, and
 * then either returns them to the calling screen or submits them to the server, depending on the
 * integer choose type read from the launching intent. The selection lives in one map keyed by user
 * id, and the token bar at the top is kept in step with it. The two list adapters read that map on
 * every bind to draw the selected or unselected icons. Every select or deselect path updates the
 * map, updates the tokens, and then refreshes both adapters. On confirm, the title bar's right
 * button runs one of the per-type handlers set up in initViews.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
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
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.CreateAndModifyTask;
import com.jalvenix.base.CreateAndModifyTask.FileContent;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.ConfirmDialog;
import com.jalvenix.custom.EditTokenView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.FetchTwoStringsTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Set;

public class SelectGroupUserActivity extends GroupsBaseActivity
{
	/**
	 * Number of avatar cells per row in a group's member grid; row count, cell width and cell
	 * positions are all derived from it.
	 */
	private static final int MAX_ROW_MEMBERS = 5;

	private LinearLayout topRoot;
	private ListView memberList;
	private TextView topHint;
	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;
	private TextView titleLeftText;
	private TextView titleRightText;
	
	private RelativeLayout searchCover;
	private LinearLayout searchLeftButton;
	private LinearLayout searchRightButton;
	private EditText searchEdit;
	private LinearLayout searchClearButton;
	private ListView searchList;
	
	private GroupListAdapter groupAdapter = null;
	private ContactListAdapter contactAdapter = null;
	private EditTokenView tokenView;
	
	/**
	 * Read from the intent and used throughout to branch titles, confirm actions, which users are
	 * protected from removal, and single-choice behaviour.
	 */
	private int chooseType = 0;
	private String groupId = "";
	/**
	 * Users preselected by the caller; onCreate copies them into selectedUsers, and type 19
	 * re-adds them whenever a new user is picked.
	 */
	private ArrayList<GroupUser> groupUserList = null;
	/**
	 * In type 32, the ids in this list can never be added to or removed from the selection.
	 */
	private ArrayList<String> meetingCreateUserIds = null;
	/**
	 * Source list for the search overlay; filterContacts copies matching entries from it into
	 * filteredContacts, which the contact adapter shows.
	 */
	private ArrayList<GroupUser> contactUsers = new ArrayList<GroupUser>();
	private ArrayList<GroupUser> filteredContacts = new ArrayList<GroupUser>();
	private String jobCycleEnable = "";
	private String jobId = "";
	private GroupFileContent shareFile = null;
	/**
	 * The selection itself, keyed by user id so a user can be in it at most once; tokens in
	 * tokenView mirror its entries.
	 */
	private HashMap<String, GroupUser> selectedUsers = new HashMap<String, GroupUser>();
	private String jobContent = "";
	private String msgId = "";
	private String msgFileUrl = "";
	private String msgFileLength = "";
	private String msgFileId = "";
	private String editGroupId = "";
	private String editProjectId = "";
	private String projectId = "";

	private GroupListAdapter spareGroupAdapter = null;
	/**
	 * Groups shown in memberList; loadGroupInfos refills it and the group adapter reads it by
	 * position.
	 */
	private ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
	// Member item views detached from scrapped rows, reused when laying out avatars
	private ArrayList<View> recycledViews = new ArrayList<View>();
	/**
	 * Bottom margin in pixels under each group's avatar grid, converted once from 10dp.
	 */
	private int rowMargin = UiUtils.dip2px(10.0F);
	/**
	 * The caller's component, used only in type 24 to decide whether to run the check-in conflict
	 * test.
	 */
	private ComponentName callerComponent;
	
	@Override
	public void refreshData(boolean sHaveLogin)
	{
		// Type 5 limits the grid to the one group named in the intent; every other type lists
		// every group that has members.
		if (chooseType == 5)
		{
			loadGroupInfos(groupId);
		}
		else
		{
			loadGroupInfos("");
		}
		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_group_user);
		// Every extra is read before initViews, because the click handlers built there test
		// chooseType, groupId, jobId and the message fields.
		chooseType = getIntent().getIntExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 0);
		callerComponent = getIntent().getParcelableExtra("INTENT_GROUP_ACTIVITY_KEY");
		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		groupUserList = getIntent().getParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY");
		meetingCreateUserIds = getIntent().getStringArrayListExtra("INTENT_MEETING_CREATE_KEY");
		jobCycleEnable = getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");
		jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
		shareFile = getIntent().getParcelableExtra("INTENT_SHARE_FILE_KEY");
		jobContent = getIntent().getStringExtra("INTENT_JOB_CONTENT_KEY");
		msgId = getIntent().getStringExtra("INTENT_MSG_ID_KEY");
		msgFileUrl = getIntent().getStringExtra("INTENT_MSG_FILE_URL_KEY");
		msgFileLength = getIntent().getStringExtra("INTENT_MSG_FILE_LENGTH_KEY");
		msgFileId = getIntent().getStringExtra("INTENT_MSG_FILE_ID_KEY");
		
		editGroupId = getIntent().getStringExtra("INTENT_JOB_EDIT_GROUP_KEY");
		// These three ids fall back to an empty string, so later equals checks on them cannot hit
		// null.
		if (editGroupId == null)
			editGroupId = "";
		
		editProjectId = getIntent().getStringExtra("INTENT_JOB_EDIT_PROJECT_KEY");
		if (editProjectId == null)
			editProjectId = "";
		projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
		if (projectId == null)
			projectId = "";
		
		// Null entries are skipped; an entry whose id repeats an earlier one replaces it in the
		// map.
		if (groupUserList != null)
		{
			for (GroupUser user : groupUserList)
			{
				if (user != null)
				{
					selectedUsers.put(user.getUser_id(), user);
				}
			}
		}
		
		initViews();
		
		// Sets a cancelled result up front, so leaving by back or the left title button reports
		// cancellation unless a confirm path sets its own result later.
		setResult(Activity.RESULT_CANCELED);
	}
	
	public void initViews()
	{
		topHint = (TextView)findViewById(R.id.top_hint);
		titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		titleRightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		
		titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleRightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		
		tokenView = (EditTokenView)findViewById(R.id.token_root);
		topRoot = (LinearLayout)findViewById(R.id.top_root);
		memberList = (ListView)findViewById(R.id.member_list);
		// When a group row is scrapped, its avatar cells are detached and pooled in recycledViews
		// so layoutAvatars can reuse them instead of inflating new ones. The cast assumes every
		// row in this list carries a GroupViewHolder tag.
		memberList.setRecyclerListener(new RecyclerListener()
		{
			@Override
			public void onMovedToScrapHeap(View view)
			{
				GroupListAdapter.GroupViewHolder viewHolder = (GroupListAdapter.GroupViewHolder) view.getTag();
				if (viewHolder.avatarLayout != null)
				{
					for (int i = 0; i < viewHolder.avatarLayout.getChildCount(); i++)
					{
						recycledViews.add(viewHolder.avatarLayout.getChildAt(i));
					}
					viewHolder.avatarLayout.removeAllViews();
				}
			}
		});
		
		tokenView.init();
		// Tapping the token bar opens the search overlay with an empty query, which lists every
		// contact, and puts the keyboard on the search field.
		tokenView.setRootClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchCover.setVisibility(View.VISIBLE);
				searchEdit.setText("");
				filterContacts("");
				
				searchEdit.requestFocus();
				UiUtils.showSoftInput(SelectGroupUserActivity.this, searchEdit);
			}
		});
		
		tokenView.setTokenListener(new EditTokenView.TokenListener()
		{
			@Override
			public void onTextChanged(String value)
			{
				// Text typed in the token bar filters the same contact list as the search field.
				filterContacts(value);
			}
			
			@Override
			public void onEditorDone()
			{
				
			}

			@Override
			public void onTokenClick(Object tokenValue)
			{
				GroupUser user = (GroupUser)tokenValue;
				// Tapping a token asks for confirmation before removing; confirmRemoveUser returns
				// silently for users who may not be removed.
				confirmRemoveUser(user);
			}

			@Override
			public void onTokenDelete(Object tokenValue)
			{
				if (tokenValue instanceof GroupUser)
				{
					GroupUser user = (GroupUser)tokenValue;
					confirmRemoveUser(user);
					groupAdapter.notifyDataSetChanged();
				}
			}
		});
		
		// Posted so the preselected users become tokens only after the token view has been laid
		// out; the map already holds them from onCreate, so only tokens are added here.
		tokenView.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!selectedUsers.isEmpty())
				{
					for (Object object : getSelectedUsers())
					{
						if (object instanceof GroupUser)
						{
							GroupUser user = (GroupUser)object;
							addSelectedUser(user);
						}
					}
				}
			}
		});
		
		// The choose type decides the title texts and what the confirm button does
		if (chooseType == 5)
		{
			// Type 5 draws its contacts from the intent's group, or from every known user when
			// groupId is empty, via loadContacts.
			titleLeftText.setText("指定任务责任人");
			titleRightText.setText("确定");
			
			loadContacts();
			
			titleRightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final ArrayList<GroupUser> users = getSelectedUsers();
					// With no message id, the choice is either sent straight to the server for an
					// existing job or handed back to the caller. With a message id, a new job is
					// created from that message.
					if (msgId == null || msgId.equals(""))
					{
						if (!jobId.equals(""))
						{
							// For a job with the cycle flag set to "1", a dialog asks first, and
							// its which value is sent as the second argument of the owner submit.
							// Otherwise "0" is sent.
							if (jobCycleEnable.equals("1"))
							{
								ConfirmDialog.create(SelectGroupUserActivity.this, false, false, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										new OwnerSubmitTask(users, "" + which).executeOnExecutor(BaseRequestTask.EXECUTOR);
									}
								}).show();
							}
							else
							{
								new OwnerSubmitTask(users, "0").executeOnExecutor(BaseRequestTask.EXECUTOR);
							}
						}
						else
						{
							Intent intent = new Intent();
							intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
							intent.putExtra("INTENT_JOB_ID_KEY", jobId);
							// No job exists yet, so the owners are returned to the caller under
							// result code 3 along with the (empty) job id.
							setResult(3, intent);
							finish();
						}
					}
					else
					{
						// Job creation takes plain id strings rather than user objects.
						ArrayList<String> userIds = new ArrayList<String>();
						for (GroupUser user : users)
						{
							userIds.add(user.getUser_id());
						}
						
						// This marker message id picks the group job constructor instead of the
						// message-linked one.
						if (msgId.equals("TASK_FROM_DISCUSS"))
						{
							createGroupJob(userIds);
						}
						else
						{
							createJob(userIds);
						}
					}
				}
			});
		}
		else if (chooseType == 3)
		{
			topHint.setText("请输入或选择一个或多个联系人");
			titleRightText.setText("确定");
			contactUsers.addAll(DataService.getInstance().getAllUsers());
			if (groupId.equals(""))
			{
				titleLeftText.setText("新建会话");
			}
			else
			{
				titleLeftText.setText("添加讨论组成员");
			}
			titleRightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ArrayList<GroupUser> users = getSelectedUsers();
					// Fewer than two selected users shows a toast and leaves the screen open.
					if (users.size() < 2)
					{
						UiUtils.showToast("请添加成员", 10);
					}
					else
					{
						// An empty groupId starts a new group chat; otherwise the selection is
						// added to the existing chat named by groupId.
						if (groupId.equals(""))
							UiUtils.startGroupChat(SelectGroupUserActivity.this, users);
						else
						{
							UiUtils.addGroupChatMembers(SelectGroupUserActivity.this, groupId, users);
						}
					}
				}
			});
		}
		else if (chooseType == 32)
		{
			titleLeftText.setText("指定成员");
			titleRightText.setText("确定");
			topHint.setText("请输入或选择一个或多个联系人");
			titleRightText.setText("确定");
			contactUsers.addAll(DataService.getInstance().getAllUsers());
			titleRightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ArrayList<GroupUser> users = getSelectedUsers();
					if (users.size() < 2)
					{
						UiUtils.showToast("请添加成员", 10);
					}
					else
					{
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
						setResult(3, intent);
						finish();
					}
				}
			});
		}
		else if (chooseType == 20)
		{
			topHint.setText("请输入或选择一个联系人");
			titleRightText.setText("确定");
			titleLeftText.setText("同事");
			contactUsers.addAll(DataService.getInstance().getAllUsers());
			titleRightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ArrayList<GroupUser> users = getSelectedUsers();
					Intent intent = new Intent();
					intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
					setResult(3, intent);
					finish();
				}
			});
		}
		else if (chooseType == 30)
		{
			topHint.setText("请输入或选择一个或多个联系人");
			titleRightText.setText("确定");
			titleLeftText.setText("同事");
			contactUsers.addAll(DataService.getInstance().getAllUsers());
			titleRightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ArrayList<GroupUser> users = getSelectedUsers();
					Intent intent = new Intent();
					intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
					setResult(3, intent);
					finish();
				}
			});
		}
		else if (chooseType == 19)
		{
			topHint.setText("请输入或选择一个联系人");
			titleRightText.setText("确定");
			contactUsers.addAll(DataService.getInstance().getAllUsers());
			titleLeftText.setText("新建私密会话");
			titleRightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ArrayList<GroupUser> users = getSelectedUsers();
					if (users.size() < 2)
					{
						UiUtils.showToast("请添加成员", 10);
					}
					else
					{
						// The selection is rejected with a toast while it holds this hard-coded
						// user id.
						if (selectedUsers.containsKey("52396ae0f5b787a72000000c"))
						{
							UiUtils.showToast("客服账号不能发起私密会话", 10);
						}
						else
						{
							// The screen is finished before the private chat is started.
							finish();
							UiUtils.startPrivateChat(SelectGroupUserActivity.this, users);
						}
					}
				}
			});
		}
		else if (chooseType == 11)
		{
			titleLeftText.setText("指定关注人");
			titleRightButton.setVisibility(View.VISIBLE);
			titleRightText.setText("确定");
			contactUsers.addAll(DataService.getInstance().getAllUsers());
			titleRightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final ArrayList<GroupUser> users = getSelectedUsers();
					// With no job id the followers go back to the caller under result code 48.
					// With a job id they are submitted to the server, asking first when the cycle
					// flag is "1".
					if (jobId.equals(""))
					{
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users);
						setResult(48, intent);
						finish();
					}
					else
					{
						if (jobCycleEnable.equals("1"))
						{
							ConfirmDialog.create(SelectGroupUserActivity.this, false, false, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									new FollowerSubmitTask(users, "" + which).executeOnExecutor(BaseRequestTask.EXECUTOR);
								}
							}).show();
						}
						else
						{
							new FollowerSubmitTask(users, "0").executeOnExecutor(BaseRequestTask.EXECUTOR);
						}
					}
				}
			});
		}
		else if (chooseType == 22 || chooseType == 28)
		{
			titleLeftText.setText("指定关注人");
			titleRightButton.setVisibility(View.VISIBLE);
			titleRightText.setText("确定");
			contactUsers.addAll(DataService.getInstance().getAllUsers());
			titleRightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final ArrayList<GroupUser> users = getSelectedUsers();
					// An empty groupId returns the selection under result code 58 without a
					// network call. In type 28 with a groupId, the selection is sent to the server
					// first and returned only if the response passes the check.
					if (groupId.equals(""))
					{
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users);
						setResult(58, intent);
						finish();
					}
					else
					{
						if (chooseType == 28)
						{
							ArrayList<String> userIds = new ArrayList<String>();
							for (GroupUser user : users)
							{
								userIds.add(user.getUser_id());
							}
							
							// The ids are sent as a JSON array string, e.g. ["a","b"], next to the
							// group id.
							FetchTwoStringsTask task = new FetchTwoStringsTask(groupId, JSON.toJSONString(userIds));
							task.setListener(new RequestListener()
							{
								@Override
								public void onStart()
								{
									showProgressDialog();
								}
								
								@Override
								public void onResult(BaseContent result)
								{
									dismissProgressDialog();
									if (UiUtils.checkResponse(result, SelectGroupUserActivity.this, false))
									{
										Intent intent = new Intent();
										intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users);
										setResult(58, intent);
										finish();
									}
								}
							});
							task.execute();
						}
					}
				}
			});
		}
		else if (chooseType == 24)
		{
			titleLeftText.setText("指定成员");
			titleRightButton.setVisibility(View.VISIBLE);
			titleRightText.setText("确定");
			contactUsers.addAll(DataService.getInstance().getAllUsers());
			titleRightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final ArrayList<GroupUser> users = getSelectedUsers();
					
					// Only when launched from the check-in settings screen is the selection tested
					// for conflicts; a non-empty message is shown and the confirm is aborted.
					if (callerComponent != null && callerComponent.getClassName().equals("com.jalvenix.activity.SettingCheckInActivity"))
					{
						String userConflict = SettingCheckInActivity.getUserConflict(users);
						if (!userConflict.equals(""))
						{
							SettingCheckInActivity.showMessage(currentActivity, userConflict);
							return;
						}
					}
					
					// The selection is returned under result code 60 only when groupId is empty.
					if (groupId.equals(""))
					{
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users);
						setResult(60, intent);
						finish();
					}
				}
			});
		}
		else if (chooseType == 23)
		{
			titleLeftText.setText("指定负责人");
			titleRightButton.setVisibility(View.VISIBLE);
			titleRightText.setText("确定");
			contactUsers.addAll(DataService.getInstance().getAllUsers());
			titleRightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final ArrayList<GroupUser> users = getSelectedUsers();
					// Types 23 and 26 return under result codes 59 and 64, and again only when
					// groupId is empty.
					if (groupId.equals(""))
					{
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users);
						setResult(59, intent);
						finish();
					}
				}
			});
		}
		else if (chooseType == 26)
		{
			titleLeftText.setText("指定授权用户");
			titleRightButton.setVisibility(View.VISIBLE);
			titleRightText.setText("确定");
			contactUsers.addAll(DataService.getInstance().getAllUsers());
			titleRightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final ArrayList<GroupUser> users = getSelectedUsers();
					if (groupId.equals(""))
					{
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users);
						setResult(64, intent);
						finish();
					}
				}
			});
		}
		
		searchCover = (RelativeLayout)findViewById(R.id.search_cover);
		// The search overlay starts hidden; only a tap on the token bar shows it.
		searchCover.setVisibility(View.GONE);
		
		searchLeftButton = (LinearLayout)findViewById(R.id.search_titlebar_left_btn);
		searchLeftButton.setVisibility(View.GONE);
		searchLeftButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchCover.setVisibility(View.GONE);
				UiUtils.hideSoftInput(SelectGroupUserActivity.this, searchEdit);
			}
		});
		
		searchRightButton = (LinearLayout)findViewById(R.id.search_titlebar_right_btn);
		searchRightButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchCover.setVisibility(View.GONE);
				UiUtils.hideSoftInput(SelectGroupUserActivity.this, searchEdit);
			}
		});
		
		searchEdit = (EditText)findViewById(R.id.search_edit);
		
		searchClearButton = (LinearLayout)findViewById(R.id.search_clear_btn);
		searchClearButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchEdit.setText("");
				filterContacts("");
			}
		});
		
		searchList = (ListView)findViewById(R.id.search_list);
		
		// The adapters are created after the choose-type branches, which have already filled
		// contactUsers.
		contactAdapter = new ContactListAdapter();
		searchList.setAdapter(contactAdapter);
		
		groupAdapter = new GroupListAdapter();
		memberList.setAdapter(groupAdapter);
		
		// Each edit re-filters the contacts from the full text after the change.
		searchEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				filterContacts(s.toString());
			}
		});
	}
	
	/**
	 * Builds a fresh list on each call, in HashMap iteration order rather than the order users
	 * were picked. Callers may keep or send the list without affecting the map.
	 */
	private ArrayList<GroupUser> getSelectedUsers()
	{
		ArrayList<GroupUser> users = new ArrayList<GroupUser>();
		
		Set<String> keys = selectedUsers.keySet();
		for (String key : keys)
		{
			users.add(selectedUsers.get(key));
		}
		
		return users;
	}
	
	private void loadGroupInfos(String _groupId)
	{
		// Cleared first so repeated refreshes do not duplicate groups.
		groupInfos.clear();
		
		if (_groupId.equals(""))
		{
			ArrayList<GroupInfo> allGroups = DataService.getInstance().getAllGroups();
			for (GroupInfo groupInfo : allGroups)
			{
				// Groups with a null or empty member list are skipped, so every listed group has
				// at least one member to lay out.
				if (groupInfo.getGroup_users() != null && !groupInfo.getGroup_users().isEmpty())
				{
					groupInfos.add(groupInfo);
				}
			}
		}
		else
		{
			GroupInfo groupInfo = DataService.getInstance().getGroupInfo(_groupId);
			if (groupInfo != null && groupInfo.getGroup_users() != null && !groupInfo.getGroup_users().isEmpty())
			{
				groupInfos.add(groupInfo);
			}
		}
	}
	
	/**
	 * Case-insensitive substring match on nickname, then email, then phone. The else-if chain adds
	 * each user at most once even when several fields match. An empty query shows every contact.
	 * The result is redrawn immediately.
	 */
	public void filterContacts(String value)
	{
		filteredContacts.clear();
		
		if (value.equals(""))
		{
			filteredContacts.addAll(contactUsers);
		}
		else
		{
			for (GroupUser user : contactUsers)
			{
				if (user.getNickname().toLowerCase().contains(value.toLowerCase()))
				{
					filteredContacts.add(user);
				}
				else if (user.getEmail().toLowerCase().contains(value.toLowerCase()))
				{
					filteredContacts.add(user);
				}
				else if (user.getPhone().toLowerCase().contains(value.toLowerCase()))
				{
					filteredContacts.add(user);
				}
			}
		}
		
		contactAdapter.notifyDataSetChanged();
	}
	
	public void confirmRemoveUser(final GroupUser user)
	{
		// The current user is protected in types 3 and 19, and the meeting's listed users in type
		// 32. For them the method returns without showing a dialog. removeUser, addSelectedUser
		// and deselectGroupUsers repeat the same guards.
		if ((chooseType == 3 || chooseType == 19) && user.getUser_id().equals(currentUser.getId()))
		{
			return;
		}
		
		if (chooseType == 32)
		{
			if (meetingCreateUserIds != null && meetingCreateUserIds.contains(user.getUser_id()))
			{
				return;
			}
		}
		
		DialogUtils2.createTitledBuilder(this, "确定移除\"" + user.getNickname() + "\"?")
		.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				removeUser(user);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				
			}
		}).create().show();
	}
	
	/**
	 * Adds only the token, not the map entry; callers put the user into selectedUsers first, or
	 * rely on the map already holding it, as in onCreate.
	 */
	public void addSelectedUser(final GroupUser user)
	{
		if ((chooseType == 3 || chooseType == 19) && user.getUser_id().equals(currentUser.getId()))
		{
			return;
		}
		
		if (chooseType == 32)
		{
			if (meetingCreateUserIds != null && meetingCreateUserIds.contains(user.getUser_id()))
			{
				return;
			}
		}
		
		// Tokens are keyed by user id, so a second call for the same user leaves one token.
		if (!tokenView.containsToken(user.getUser_id()))
		{
			EditTokenView.TokenData tokenValue = new EditTokenView.TokenData();
			tokenValue.setText(user.getNickname());
			tokenValue.setData(user);
			tokenValue.setId(user.getUser_id());
			tokenView.addToken(tokenValue);
		}
		
		// The hint above the tokens is shown only while no token exists.
		if (tokenView.getTokenDataSize() > 0)
		{
			topHint.setVisibility(View.GONE);
		}
		else
		{
			topHint.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * With no groupId the field is pointed at the list returned by getAllUsers rather than filled
	 * by copy. With a groupId it is refilled from that group's members, and stays empty if the
	 * group is unknown.
	 */
	private void loadContacts()
	{
		if (groupId.equals(""))
		{
			filteredContacts.clear();
			contactUsers = DataService.getInstance().getAllUsers();
		}
		else
		{
			contactUsers.clear();
			GroupInfo groupInfo = DataService.getInstance().getGroupInfo(groupId);
			if (groupInfo != null)
			{
				contactUsers.addAll(groupInfo.getGroup_users());
			}
		}
	}
	
	/**
	 * Rows for the search overlay, one per filtered contact; the icon and the click toggle both
	 * read selectedUsers at bind time.
	 */
	public class ContactListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return filteredContacts == null ? 0 : filteredContacts.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return filteredContacts == null ? null : filteredContacts.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			// Ids are not used; the list does not ask for stable ids.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ContactViewHolder viewHolder;
			if (convertView == null)
			{
				// Holder views are looked up once per inflated row and reused when the row is
				// recycled.
				convertView = getLayoutInflater().inflate(R.layout.contact_listarry, null);
				viewHolder = new ContactViewHolder();
				
				viewHolder.avatarView = (ImageView)convertView.findViewById(R.id.contact_avatar);
				viewHolder.nameText = (TextView)convertView.findViewById(R.id.contact_name);
				viewHolder.infoText = (TextView)convertView.findViewById(R.id.contact_info);
				viewHolder.selectIcon = (ImageView)convertView.findViewById(R.id.contact_select_icon);
				viewHolder.frontLayout = (RelativeLayout)convertView.findViewById(R.id.front);
				viewHolder.selectHint = (TextView)convertView.findViewById(R.id.contact_select_hint);
				viewHolder.operateHint = (TextView)convertView.findViewById(R.id.contact_operate_hint);
				
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ContactViewHolder)convertView.getTag();
			}
			
			final GroupUser user = (GroupUser)getItem(position);
			viewHolder.nameText.setText(user.getNickname());
			viewHolder.infoText.setText(user.getGroup_hint());
			
			ImageLoader.getInstance().displayImage(user.getAvatar(), viewHolder.avatarView, ImageOptions.getAvatarOptions(), imageLoadListener);
			
			// Both hints are hidden on every bind, and the select icon is forced visible, so a
			// recycled row shows no leftover state.
			viewHolder.selectHint.setVisibility(View.GONE);
			viewHolder.operateHint.setVisibility(View.GONE);
			viewHolder.selectIcon.setVisibility(View.VISIBLE);
			if (selectedUsers.containsKey(user.getUser_id()))
			{
				viewHolder.selectIcon.setImageResource(R.drawable.icon_contact_select);
			}
			else
			{
				viewHolder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
			}
			
			// A new listener is bound on each getView so the click acts on the user now shown in
			// the row, not the one first bound.
			viewHolder.frontLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (selectedUsers.containsKey(user.getUser_id()))
					{
						removeUser(user);
					}
					else
					{
						selectUser(user);
					}
				}
			});
			
			return convertView;
		}
		
		public class ContactViewHolder
		{
			ImageView avatarView;
			TextView nameText;
			TextView infoText;
			ImageView selectIcon;
			
			RelativeLayout frontLayout;
			TextView selectHint;
			TextView operateHint;
		}
	}
	
	/**
	 * One row per group: a header with the group name and a select-all icon, then a grid of member
	 * avatars, with an invite cell when space and permissions allow.
	 */
	public class GroupListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return groupInfos == null ? 0 : groupInfos.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return groupInfos.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final GroupInfo item = (GroupInfo)getItem(position);
			// Computed before the holder branch because both a new and a recycled row rebuild
			// their grid to this group's row count.
			int rowCount = calcAvatarRows(item);
			
			GroupViewHolder viewHolder;
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.listarray_select_group_user_head, null);
				viewHolder = new GroupViewHolder();
				
				viewHolder.groupNameText = (TextView)convertView.findViewById(R.id.group_name);
				viewHolder.avatarLayout = (RelativeLayout)convertView.findViewById(R.id.group_root);
				viewHolder.headerRoot = (LinearLayout)convertView.findViewById(R.id.group_name_root);
				viewHolder.groupSelectIcon = (ImageView)convertView.findViewById(R.id.group_select_icon);
				// The grid is rebuilt whether the row is new or recycled, since the recycled row
				// may have held a group with a different member count.
				layoutAvatars(viewHolder.avatarLayout, rowCount);
				viewHolder.rowCount = rowCount;
				// Types 19 and 20 hide the group select-all icon from the first bind.
				if (chooseType == 19 || chooseType == 20)
				{
					viewHolder.groupSelectIcon.setVisibility(View.GONE);
				}
				
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (GroupViewHolder)convertView.getTag();
				layoutAvatars(viewHolder.avatarLayout, rowCount);
			}
			
			// Walks every cell of the rebuilt grid. Cells below the member count show members; the
			// cell at the member count may become the invite cell; the rest are hidden but keep
			// their place. With 7 members: 2 rows, 10 cells, members in 0 to 6, invite in cell 7,
			// and cells 8 and 9 hidden. With 10 members every cell is a member, so no invite cell
			// is shown.
			for (int i = 0; i < rowCount * MAX_ROW_MEMBERS; i++)
			{
				RelativeLayout memberLayout = (RelativeLayout)viewHolder.avatarLayout.getChildAt(i);
				CircleAvatar avatarView = (CircleAvatar)memberLayout.findViewById(R.id.member_avatar);
				TextView nameText = (TextView)memberLayout.findViewById(R.id.member_name);
				ImageView selectIcon = (ImageView)memberLayout.findViewById(R.id.member_select_icon);
				selectIcon.setVisibility(View.VISIBLE);
				if (i < item.getGroup_users().size())
				{
					final GroupUser user = item.getGroup_users().get(i);
					memberLayout.setVisibility(View.VISIBLE);
					if (user != null)
					{
						ImageLoader.getInstance().displayImage(user.getAvatar(), avatarView, ImageOptions.getAvatarOptions(), imageLoadListener);
						nameText.setText(user.getNickname());
					}
					else
					{
						// A null member gets the empty avatar, its click does nothing, and it
						// always shows the unselected icon.
						avatarView.setImageResource(R.drawable.avatar_null);
					}
					
					avatarView.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (user == null)
								return;
							
							if (selectedUsers.containsKey(user.getUser_id()))
							{
								removeUser(user);
							}
							else
							{
								selectUser(user);
							}
						}
					});
					
					if (user != null && selectedUsers.containsKey(user.getUser_id()))
					{
						selectIcon.setImageResource(R.drawable.icon_selection_responsible);
					}
					else
					{
						selectIcon.setImageResource(R.drawable.icon_no_selection_responsible);
					}
				}
				else if ((i == item.getGroup_users().size()) && (GroupsBaseActivity.currentUser.canInviteOutMember()) && canInviteMore(item))
				{
					memberLayout.setVisibility(View.VISIBLE);
					avatarView.setImageResource(R.drawable.avatar_new);
					selectIcon.setVisibility(View.INVISIBLE);
					avatarView.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							ActivityNavigator.startInviteMember(SelectGroupUserActivity.this, item.getGroup_id());
						}
					});
					nameText.setText("");
				}
				else
				{
					// INVISIBLE rather than GONE, so the cells stay in place in the fixed grid.
					memberLayout.setVisibility(View.INVISIBLE);
				}
			}
			
			if (item != null)
			{
				viewHolder.groupNameText.setText(item.getGroup_name());
				
				// In type 19 the header never toggles group selection; the listener is cleared
				// because the row may have been recycled from one that had it.
				if (chooseType == 19)
				{
					viewHolder.groupSelectIcon.setVisibility(View.GONE);
					viewHolder.headerRoot.setOnClickListener(null);
				}
				else
				{
					if (isGroupAllSelected(item))
					{
						viewHolder.groupSelectIcon.setImageResource(R.drawable.icon_all_selection_responsible);
						// The header's tag stores whether every member is selected, and the click
						// handler reads it to pick select-all or deselect-all.
						viewHolder.headerRoot.setTag(true);
					}
					else
					{
						viewHolder.groupSelectIcon.setImageResource(R.drawable.icon_no_all_no_selection_responsible);
						viewHolder.headerRoot.setTag(false);
					}
					
					viewHolder.headerRoot.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Type 20 keeps a visible header listener but it returns at once, so a
							// group cannot be bulk-selected in that type.
							if (chooseType == 19 || chooseType == 20)
								return;
							
							boolean selectAll = (Boolean)v.getTag();
							if (selectAll)
							{
								deselectGroupUsers(item);
							}
							else
							{
								selectGroupUsers(item);
							}
							
							notifyDataSetChanged();
						}
					});
				}
			}
			
			return convertView;
		}
		
		/**
		 * Rounds the member count up to whole rows of MAX_ROW_MEMBERS: 7 members gives 7 / 5 + 1 =
		 * 2 rows, 10 gives exactly 2, and 0 gives 0.
		 */
		private int calcAvatarRows(GroupInfo groupInfo)
		{
			int rowCount = groupInfo.getGroup_users().size();
			return rowCount % MAX_ROW_MEMBERS == 0 ? rowCount / MAX_ROW_MEMBERS : rowCount / MAX_ROW_MEMBERS + 1;
		}
		
		public class GroupViewHolder
		{
			TextView groupNameText;
			RelativeLayout avatarLayout;
			LinearLayout headerRoot;
			ImageView groupSelectIcon;
			
			/**
			 * Set only when the holder is created; getView uses the freshly computed count
			 * instead.
			 */
			int rowCount;
		}
		
		/**
		 * True for the group marked "no_group", for an organization manager, or when the user's
		 * parent role in this group is "2".
		 */
		private boolean canInviteMore(GroupInfo groupInfo)
		{
			if (groupInfo.getGroup_special().equals("no_group") || GroupsBaseActivity.currentUser.isOrganizationManager())
				return true;
			
			String affiliatesRight = groupInfo.getParentUserRole(GroupsBaseActivity.currentUser.getId(), true);
			if (affiliatesRight != null && affiliatesRight.equals("2"))
				return true;
			
			return false;
		}
		
		/**
		 * Splits the content width (with 60 as the argument to getContentWidth) across five
		 * columns; each cell is that wide and 30dp taller, to leave room for the name. Cells are
		 * placed by absolute margins inside the RelativeLayout. Example with 100px cells and 10dp
		 * = 20px: column 2 sits at 2*100 + 3*20 = 260px. Row r starts at r*(100 + 30dp), and the
		 * layout height is rowCount cell heights.
		 */
		public void layoutAvatars(RelativeLayout layout, int rowCount)
		{
			int itemWidth = UiUtils.getContentWidth((Context) SelectGroupUserActivity.this, 60) / MAX_ROW_MEMBERS;
			int itemHeight = itemWidth + UiUtils.dip2px(30.0F);
			
			// Clears old cells so a recycled row never keeps more cells than this group needs.
			layout.removeAllViews();
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)layout.getLayoutParams();
			layoutParams.height = rowCount * itemHeight;
			layoutParams.bottomMargin = rowMargin;
			layout.setLayoutParams(layoutParams);
			
			for (int row = 0; row < rowCount; row++)
			{
				for (int col = 0; col < MAX_ROW_MEMBERS; col++)
				{
					RelativeLayout memberLayout = null;
					// Reuses a cell from the recycler pool when one is available, and inflates a
					// new one only when the pool is empty.
					if (recycledViews.size() != 0)
					{
						memberLayout = (RelativeLayout) recycledViews.remove(recycledViews.size() - 1);
					}
					if (memberLayout == null)
					{
						memberLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.listarray_organization_member_item, null, false);
					}
					CircleAvatar avatarImage = (CircleAvatar) memberLayout.findViewById(R.id.member_avatar);
					// The avatar is resized to a square of the cell width so faces line up across
					// rows.
					ViewGroup.LayoutParams lp = avatarImage.getLayoutParams();
					lp.width = itemWidth;
					lp.height = itemWidth;
					avatarImage.setLayoutParams(lp);
					
					RelativeLayout.LayoutParams memberItemParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
					memberItemParams.leftMargin = col * itemWidth + (col + 1) * UiUtils.dip2px(10.0F);
					memberItemParams.topMargin = row * itemWidth + row * UiUtils.dip2px(30.0F);
					memberLayout.setLayoutParams(memberItemParams);
					
					layout.addView(memberLayout);
				}
			}
		}
	}
	
	/**
	 * Creates a job from a chat message with the selected users as owners and the current user as
	 * the only follower. The dialog is shown on the task's start callback and cancelled on finish.
	 */
	public void createJob(ArrayList<String> toUserIds)
	{
		final ProgressDialog progressDialog = DialogUtils.createProgressDialog(this, "");
		progressDialog.setTitle("提交中...");
		progressDialog.setCancelable(false);
		
		String linkType = null;
		// An empty groupId links the job to another user; otherwise it is linked to the source
		// group.
		if (groupId.equals(""))
		{
			linkType = "another_user_id";
		}
		else
		{
			linkType = "from_group_id";
		}
		
		// The deadline is one hour from now, formatted to the minute: at 14:30 it is 15:30, and at
		// 23:30 the calendar rolls to 00:30 on the next day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		String deadline = sdf.format(calendar.getTime());
		
		FileContent content = null;
		// An attachment is passed only when the message carried a file URL; otherwise content
		// stays null.
		if (msgFileUrl != null)
		{
			content = new FileContent(msgFileUrl, msgFileLength);
		}
		
		ArrayList<String> followerIds = new ArrayList<String>();
		followerIds.add(currentUser.getId());
		
		CreateAndModifyTask createTask = new CreateAndModifyTask("", linkType, groupId, msgId, jobContent, deadline, content, msgFileId, toUserIds, followerIds, null, new CreateAndModifyTask.TaskCallback()
		{
			@Override
			public void onFinish()
			{
				if (progressDialog != null)
					progressDialog.cancel();
			}
			
			@Override
			public void onStart()
			{
				if (progressDialog != null)
					progressDialog.show();
			}
			
			@Override
			public void onFileUploaded(FileContent result)
			{
				
			}
			
			@Override
			public void onJobCreated(JobItemContent item)
			{
				// After success the screen is closed with a delay and the rest of the app is told
				// the new job's id.
				IKanApplication.finishActivityDelayed(SelectGroupUserActivity.this);
				UiUtils.onJobCreated(item.getId());
			}
			
			@Override
			public void onFilesUploaded(ArrayList<FileContent> riccFiles)
			{
				
			}

			@Override
			public void onPositionSelected(String selectPosition, String positionTitle)
			{

			}
		});
		
		createTask.start();
	}
	
	/**
	 * Creates a job from a discussion, passing projectId and using an empty link type when there
	 * is no group. No deadline is set here, unlike createJob.
	 */
	public void createGroupJob(ArrayList<String> toUserIds)
	{
		final ProgressDialog progressDialog = DialogUtils.createProgressDialog(this, "");
		progressDialog.setTitle("提交中...");
		progressDialog.setCancelable(false);
		
		String linkType = null;
		if (groupId.equals(""))
		{
			linkType = "";
		}
		else
		{
			linkType = "from_group_id";
		}
		
		FileContent content = null;
		if (msgFileUrl != null)
		{
			content = new FileContent(msgFileUrl, msgFileLength);
		}
		
		ArrayList<String> followerIds = new ArrayList<String>();
		followerIds.add(currentUser.getId());
		
		CreateAndModifyTask createTask = new CreateAndModifyTask(groupId, projectId, linkType, jobContent, content, msgFileId, toUserIds, followerIds, new CreateAndModifyTask.TaskCallback()
		{
			@Override
			public void onFinish()
			{
				if (progressDialog != null)
					progressDialog.cancel();
			}
			
			@Override
			public void onStart()
			{
				if (progressDialog != null)
					progressDialog.show();
			}
			
			@Override
			public void onFileUploaded(FileContent result)
			{
				
			}
			
			@Override
			public void onJobCreated(JobItemContent item)
			{
				IKanApplication.finishActivityDelayed(SelectGroupUserActivity.this);
				UiUtils.onJobCreated(item.getId());
			}
			
			@Override
			public void onFilesUploaded(ArrayList<FileContent> riccFiles)
			{
				
			}

			@Override
			public void onPositionSelected(String selectPosition, String positionTitle)
			{

			}
		});
		
		createTask.start();
	}
	
	/**
	 * Joins ids with "|" and drops the trailing separator: users a, b, c give "a|b|c". A null or
	 * empty list gives "".
	 */
	private String joinUserIds(ArrayList<GroupUser> users)
	{
		StringBuilder builder = new StringBuilder();
		
		if (users != null && users.size() != 0)
		{
			for (GroupUser user : users)
			{
				builder.append(user.getUser_id());
				builder.append("|");
			}
			
			builder.deleteCharAt(builder.length() - 1);
		}
		
		return builder.toString();
	}
	
	/**
	 * Sends the selected followers for an existing job in the background, then returns them under
	 * result code 48 on success or shows a failure toast.
	 */
	public class FollowerSubmitTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progressDialog = null;
		private BaseContent response = null;
		private ArrayList<GroupUser> users = null;
		/**
		 * Despite its name, this carries the cycle choice: "0" or the which value from the confirm
		 * dialog.
		 */
		private String userId = "";
		
		public FollowerSubmitTask(ArrayList<GroupUser> _users, String _userId)
		{
			users = _users;
			userId = _userId;
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog = DialogUtils.createProgressDialog(SelectGroupUserActivity.this, "提交中...");
			// Not cancelable, so the user cannot leave mid-request and see the result land on a
			// stale screen.
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			String userIds = joinUserIds(users);
			
			// Without a logged-in user the request is skipped and response stays null.
			if (currentUser != null)
			{
				response = ApiClient.modifyJobFollowers(currentUser.getId(), currentUser.getToken(), jobId, userIds, userId);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			onSubmitResult(result);
		}
		
		protected void onSubmitResult(Void result)
		{
			progressDialog.cancel();
			
			if (UiUtils.checkResponse(response, SelectGroupUserActivity.this, false))
			{
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users);
				setResult(48, intent);
				finish();
				
				IKanApplication.finishActivityDelayed(SelectGroupUserActivity.this);
				
				// Raises the global flag so job lists reload after the followers change.
				AppConstants.sNeedRefreshJobs = true;
			}
			else
			{
				UiUtils.showToast("操作失败", 10);
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Same flow as FollowerSubmitTask, but for job owners: it calls the owner endpoint and returns
	 * under result code 3 with the job id added.
	 */
	public class OwnerSubmitTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progressDialog = null;
		private BaseContent response = null;
		private ArrayList<GroupUser> users = null;
		private String userId = "";
		
		public OwnerSubmitTask(ArrayList<GroupUser> _users, String _userId)
		{
			users = _users;
			userId = _userId;
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog = DialogUtils.createProgressDialog(SelectGroupUserActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			String userIds = joinUserIds(users);
			
			if (currentUser != null)
			{
				response = ApiClient.modifyJobOwners(currentUser.getId(), currentUser.getToken(), jobId, userIds, userId);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			onSubmitResult(result);
		}
		
		protected void onSubmitResult(Void result)
		{
			progressDialog.cancel();
			
			if (UiUtils.checkResponse(response, SelectGroupUserActivity.this, false))
			{
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
				intent.putExtra("INTENT_JOB_ID_KEY", jobId);
				setResult(3, intent);
				finish();
				
				IKanApplication.finishActivityDelayed(SelectGroupUserActivity.this);
				
				AppConstants.sNeedRefreshJobs = true;
			}
			else
			{
				UiUtils.showToast("操作失败", 10);
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Null members are ignored, so a group with only null entries, or none at all, counts as fully
	 * selected.
	 */
	private boolean isGroupAllSelected(GroupInfo groupInfo)
	{
		boolean result = true;
		
		for (GroupUser user : groupInfo.getGroup_users())
		{
			if (user != null && !selectedUsers.containsKey(user.getUser_id()))
			{
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Adds every unselected non-null member to the map and then to the tokens, in that order, so
	 * addSelectedUser sees the map entry. Protected users pass through addSelectedUser's guards
	 * but are still put in the map here.
	 */
	private void selectGroupUsers(GroupInfo groupInfo)
	{
		for (GroupUser user : groupInfo.getGroup_users())
		{
			if (user != null && !selectedUsers.containsKey(user.getUser_id()))
			{
				selectedUsers.put(user.getUser_id(), user);
				addSelectedUser(user);
			}
		}
		
		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Applies the same protection rules as removeUser to each member, so protected users stay
	 * selected after a group-wide deselect.
	 */
	private void deselectGroupUsers(GroupInfo groupInfo)
	{
		for (GroupUser user : groupInfo.getGroup_users())
		{
			if (user == null)
			{
				continue;
			}
			
			if ((chooseType == 3 || chooseType == 19) && user.getUser_id().equals(currentUser.getId()))
			{
				continue;
			}
			
			if (chooseType == 32)
			{
				if (meetingCreateUserIds != null && meetingCreateUserIds.contains(user.getUser_id()))
				{
					continue;
				}
			}
			
			if (selectedUsers.containsKey(user.getUser_id()))
			{
				tokenView.removeToken(user.getUser_id());
				selectedUsers.remove(user.getUser_id());
			}
		}
		
		// Hint visibility is checked once after the loop rather than per member.
		if (tokenView.getTokenDataSize() > 0)
		{
			topHint.setVisibility(View.GONE);
		}
		else
		{
			topHint.setVisibility(View.VISIBLE);
		}
		
		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Type 19 is single-choice on top of the caller's preset: the map is reset to groupUserList
	 * and then the new user is added. Type 20 clears everything first, so only the latest pick
	 * remains. Other types simply add.
	 */
	private void selectUser(final GroupUser user)
	{
		if (chooseType == 19)
		{
			selectedUsers.clear();
			// Tokens are cleared here but not rebuilt for the preset users; only the newly picked
			// user gets a token.
			tokenView.clearTokens();
			if (groupUserList != null)
			{
				for (GroupUser userItem : groupUserList)
				{					
					selectedUsers.put(userItem.getUser_id(), userItem);
				}
			}
		}
		else if (chooseType == 20)
		{
			selectedUsers.clear();
			tokenView.clearTokens();
		}
		
		if (!selectedUsers.containsKey(user.getUser_id()))
		{
			selectedUsers.put(user.getUser_id(), user);
			addSelectedUser(user);
		}
		
		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}
	
	private void removeUser(final GroupUser user)
	{
		if ((chooseType == 3 || chooseType == 19) && user.getUser_id().equals(currentUser.getId()))
		{
			return;
		}
		
		if (chooseType == 32)
		{
			if (meetingCreateUserIds != null && meetingCreateUserIds.contains(user.getUser_id()))
			{
				return;
			}
		}
		
		// Token and map entry are removed together so the two stay in step.
		if (selectedUsers.containsKey(user.getUser_id()))
		{
			tokenView.removeToken(user.getUser_id());
			selectedUsers.remove(user.getUser_id());
		}
		
		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
		
		if (tokenView.getTokenDataSize() > 0)
		{
			topHint.setVisibility(View.GONE);
		}
		else
		{
			topHint.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	// Back first closes an open search overlay; only a second back reaches the default
    	// handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK && searchCover.getVisibility() == View.VISIBLE )
    	{
    		searchCover.setVisibility(View.GONE);
    		return true;
    	}
    	
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 28 with an OK result brings back more owner ids. Unknown ids are looked up
		// in DataService and added to both the map and the tokens; ids already selected are
		// skipped.
		if (requestCode == 28 && resultCode == Activity.RESULT_OK)
		{
			ArrayList<String> selectedUserIds = data.getStringArrayListExtra("INTENT_JOB_SELECT_OWNERS_KEY");
			if (selectedUserIds != null && !selectedUserIds.isEmpty())
			{
				for (String userId : selectedUserIds)
				{
					if (!selectedUsers.containsKey(userId))
					{
						GroupUser user = DataService.getInstance().getUserById(userId);
						selectedUsers.put(userId, user);
						addSelectedUser(user);
					}
				}
			}
		}
	}
}
