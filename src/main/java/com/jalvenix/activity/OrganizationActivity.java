/*
 * Contacts screen combining two paged tabs with an inline search. The first tab is a member list
 * and the second an organization tree, and the tab indicator and ViewPager keep each other in sync
 * through callbacks. Typing in the search bar reloads users, groups and collected groups from
 * DataService and keeps those whose name contains the keyword, ignoring case. The matches are
 * shown in one list that temporarily replaces the tabs. Intent extras read in onCreate switch the
 * member tab to CRM users and change how the back button, back key and search closing behave.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.fragment.GroupMemberManageFragment;
import com.jalvenix.activity.fragment.OrganizationTreeFragment;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.IndicateTabView;
import com.jalvenix.service.DataService;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.AppExit;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 通讯录
 */
public class OrganizationActivity extends GroupsBaseActivity {

	public static final String TAG = "OrganizationActivity";

	private static final String TAB_MEMBERS = "成员";
	private static final String TAB_STRUCTURE = "组织架构";

	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;

	private IndicateTabView indicateTab;

	private RelativeLayout titleLayout;
	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;
	private RelativeLayout rootLayout;

	private RelativeLayout searchTitleLayout;
	private EditText searchEdit;
	private LinearLayout searchClearButton;
	private LinearLayout searchCancelButton;
	private ListView searchList;

	/**
	 * Filled by filterSearch and read by OrganizationAdapter in this fixed order: groups, then
	 * users, then collected groups.
	 */
	private ArrayList<GroupUser> matchedUsers = new ArrayList<GroupInfoContent.GroupUser>();
	private ArrayList<GroupInfo> matchedGroups = new ArrayList<GroupInfoContent.GroupInfo>();
	private ArrayList<GroupInfo> matchedCollectedGroups = new ArrayList<GroupInfoContent.GroupInfo>();

	private View searchButton;

	private ImageView titleRightImage;

	/**
	 * Set by the watcher in onTextChanged and consumed in afterTextChanged.
	 */
	private CharSequence searchKeyword = "";
	/**
	 * Snapshots rebuilt by loadSearchData before each non-empty filter pass.
	 */
	private ArrayList<GroupUser> allUsers = new ArrayList<GroupInfoContent.GroupUser>();
	private ArrayList<GroupInfo> allCollectedGroups = new ArrayList<GroupInfoContent.GroupInfo>();
	private ArrayList<GroupInfo> allGroups = new ArrayList<GroupInfoContent.GroupInfo>();
	private OrganizationAdapter searchAdapter;

	/**
	 * Opening the search first animates the title area away. The search bar appears and takes
	 * focus only in onPresentationEnd, after the animation finishes.
	 */
	private void setupSearchButton() {
		searchButton = findViewById(R.id.search_button);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtils.animateSearchTitle(titleLayout.getHeight(), rootLayout, searchButton, animationRatio, true, false, OrganizationActivity.this,
						new SmartCoverTabActivity.PresentationListener() {

							@Override
							public void onPresentationStart() {

							}

							@Override
							public void onPresentationEnd() {
								showSearch();
							}
						});
			}
		});
	}

	/**
	 * Clears the text and filters with an empty keyword, which switches back from the result list
	 * to the tabs before the bar is hidden.
	 */
	public void hideSearch() {
		searchEdit.setText("");
		filterSearch("");
		UiUtils.hideSoftInput(this, searchEdit);
		searchTitleLayout.setVisibility(View.GONE);

	}

	public void showSearch() {
		searchTitleLayout.setVisibility(View.VISIBLE);
		searchEdit.requestFocus();
		UiUtils.showSoftInput(this, searchEdit);
	}

	/**
	 * Clears and refills the three snapshots from DataService. One fixed user id is always made
	 * present: the loop stops at the first user with that id, and if none is found the user is
	 * fetched by id and appended.
	 */
	public void loadSearchData() {

		allUsers.clear();
		allCollectedGroups.clear();
		allGroups.clear();

		allUsers.addAll(DataService.getInstance().getAllUsers());
		boolean findGroupAdmin = false;
		Iterator<GroupUser> iterator = allUsers.iterator();
		while (iterator.hasNext()) {
			GroupUser next_user = iterator.next();
			if (next_user.getUser_id().equals("52396ae0f5b787a72000000c")) {
				findGroupAdmin = true;
				break;
			}
		}
		if(!findGroupAdmin){
			GroupUser user = DataService.getInstance().getUserById("52396ae0f5b787a72000000c");
			allUsers.add(user);
		}
		
		allGroups.addAll(DataService.getInstance().getAllGroups());
		allCollectedGroups.addAll(DataService.getInstance().getCollectedGroups());

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_organization);

		// Defaults are false, false and true. The CRM flag shows the back button and feeds CRM
		// users to the member tab. The CRM-activity flag makes the back key fall through to normal
		// handling. The margin flag selects the close animation.
		isCrmOrganization = getIntent().getBooleanExtra("INTENT_IS_CRM_ORGATION", false);

		isCrmOrganizationActivity = getIntent().getBooleanExtra("INTENT_IS_CRM_ORGATION_ACTIVITY", false);

		showMarginButton = getIntent().getBooleanExtra("INTENT_ORGATION_MARGIN_BUTTON_KEY", true);

		animationRatio = (float) UiUtils.dip2px((Context) this, 40) / UiUtils.dip2px((Context) this, 0);

		this.initViews();
	}

	/**
	 * The click handler compares the chosen label text against the same literals added here, so
	 * labels and checks must change together.
	 */
	private void showAddDialog() {
		ArrayList<String> items = new ArrayList<String>();
		items.add("添加成员");

		items.add("新建部门");

		final CharSequence[] item_to_show = new CharSequence[items.size()];
		items.toArray(item_to_show);

		AlertDialog dialog = DialogUtils2.createTitledBuilder(this, "").setItems(item_to_show, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence s = item_to_show[which];
				if (s.equals("添加成员")) {
					ActivityNavigator.toAddMemberActivity(OrganizationActivity.this, "");
				} else if (s.equals("新建部门")) {
					onCreateGroupClick();
				}
			}
		}).setTitle("请选择").create();

		dialog.show();
	}

	/**
	 * Organization managers go straight to group creation. Other users need at least one group
	 * they manage under the root group, otherwise a notice dialog is shown.
	 */
	private void onCreateGroupClick() {
		if (currentUser.isOrganizationManager()) {
			ActivityNavigator.toCreateGroupActivity(OrganizationActivity.this, "");
		} else {
			GroupInfo info = DataService.getInstance().getRootGroup();
			ArrayList<GroupInfo> gList = info.getManagerGroups(currentUser.getId());
			if (gList.size() > 0) {
				ActivityNavigator.toCreateGroupActivity(OrganizationActivity.this, "");
			} else {
				showNoPermissionDialog();
			}
		}
	}

	private void showNoPermissionDialog() {
		Resources res = getResources();

		AlertDialog dialog = DialogUtils2.createTitledBuilder(OrganizationActivity.this, "").setPositiveButton(res.getString(R.string.user_has_known), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).setTitle(res.getString(R.string.alarm_notification)).setMessage(res.getString(R.string.add_new_group_fail_prompt)).create();
		dialog.show();
	}

	/**
	 * The left button is visible only in CRM mode.
	 */
	public void initViews() {
		titleLayout = (RelativeLayout) this.findViewById(R.id.chat_title);
		rootLayout = (RelativeLayout) this.findViewById(R.id.root);

		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		LinearLayout divier = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
		divier.setVisibility(View.GONE);

		if (isCrmOrganization) {
			titleLeftButton.setVisibility(View.VISIBLE);
		} else {
			titleLeftButton.setVisibility(View.GONE);
		}
		titleLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDialog();
			}
		});

		// Titles double as indicator tags. indexOf turns a tag back into a pager position, so the
		// order here must match the fragment order in initPager.
		tabTitles.add(TAB_MEMBERS);
		tabTitles.add(TAB_STRUCTURE);

		indicateTab = (IndicateTabView) findViewById(R.id.organization_indicate_tab);
		indicateTab.addTabs(tabTitles);
		indicateTab.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
			@Override
			public void onTabChanged(String tag) {
				selectTab(tabTitles.indexOf(tag));
				indicateTab.setTabColors(tabTitles.indexOf(tag), selectedTabColor, normalTabColor);
			}
		});
		indicateTab.setSliderVisiable(true);
		indicateTab.setBackgroudColor(0xFFFFFFFF);

		viewPager = (ViewPager) this.findViewById(R.id.organization_page);

		this.initPager();

		searchTitleLayout = (RelativeLayout) this.findViewById(R.id.search_title);
		searchEdit = (EditText) this.findViewById(R.id.search_title_bar_search_edit);
		// Filtering runs after every edit, including programmatic setText calls.
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchKeyword = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				filterSearch(searchKeyword.toString());
			}
		});

		searchCancelButton = (LinearLayout) searchTitleLayout.findViewById(R.id.search_titlebar_cancel_btn);
		searchCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSearch();
			}
		});

		searchClearButton = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);
		searchClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				filterSearch("");
			}
		});

		searchList = (ListView) findViewById(R.id.search_list);
		// Touching the results hides the keyboard. Returning false leaves the touch to the list,
		// so scrolling and item clicks still work.
		searchList.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideSoftInput(OrganizationActivity.this, searchEdit);
				return false;
			}
		});

		searchAdapter = new OrganizationAdapter();
		searchList.setAdapter(searchAdapter);

		this.setupSearchButton();

		titleRightImage = (ImageView) findViewById(R.id.groups_titlebar_right_image);
		titleRightImage.setImageResource(R.drawable.workmate_add_btn);
	}

	/**
	 * The search bar is hidden at the start of the reverse animation. Opening always uses
	 * animateSearchTitle, while closing uses the no-margin variant when showMarginButton is false.
	 */
	private void closeSearch() {

		if (showMarginButton) {
			UiUtils.animateSearchTitle(titleLayout.getHeight(), rootLayout, searchButton, animationRatio, false, false, this, new SmartCoverTabActivity.PresentationListener() {

				@Override
				public void onPresentationStart() {
					hideSearch();
				}

				@Override
				public void onPresentationEnd() {

				}
			});
		} else {
			UiUtils.animateSearchTitleWithoutMargin(titleLayout.getHeight(), rootLayout, searchButton, animationRatio, false, false, this, new SmartCoverTabActivity.PresentationListener() {

				@Override
				public void onPresentationStart() {
					hideSearch();
				}

				@Override
				public void onPresentationEnd() {

				}
			});
		}

	}

	/**
	 * Moves the pager only when the index differs from the indicator's current tab. The pager
	 * callback in initPager updates the indicator in the other direction.
	 */
	public void selectTab(int index) {
		if (index != indicateTab.getCurSelectTab()) {
			viewPager.setCurrentItem(index, true);
		}
	}

	private ArrayList<GroupUser> userList = null;

	/**
	 * userList ends up referencing the list returned by DataService, and that list object is
	 * passed to the member fragment.
	 */
	private void loadUserList() {

		if (userList == null) {
			userList = new ArrayList<GroupInfoContent.GroupUser>();
		} else {
			userList.clear();
		}

		userList = DataService.getInstance().getAllUsers();
	}

	private void loadCrmUserList() {

		if (userList == null) {
			userList = new ArrayList<GroupInfoContent.GroupUser>();
		} else {
			userList.clear();
		}
		userList = DataService.getInstance().getCrmUsers();
	}

	/**
	 * Fragment classes are registered in tab order: members at index 0, structure at index 1.
	 */
	public void initPager() {

		fragmentClasses.add(GroupMemberManageFragment.class);
		fragmentClasses.add(OrganizationTreeFragment.class);

		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), viewPager);
		pagerAdapter.setTabCallback(new TabPagerAdapter.TabCallback() {

			@Override
			public void onTabSelected(int index) {
				indicateTab.selectTab(tabTitles.get(index));
				indicateTab.setTabColors(index, selectedTabColor, normalTabColor);
			}

			@Override
			public SmartCoverBaseFragment createTabFragment(int index) {
				return null;
			}

			// Each fragment gets a parameter map with the manager flag off and the CRM flag. Only
			// index 0 also receives the freshly loaded user list, CRM or regular depending on
			// mode.
			@Override
			public void onFragmentCreated(SmartCoverBaseFragment fragment, int index) {
				HashMap<String, Object> parameters = new HashMap<String, Object>();
				parameters.put(AppConstants.IS_SHOW_MANAGER_FLAG_KEY, false);

				if (isCrmOrganization) {
					parameters.put(AppConstants.IS_SHOW_CRM_FLAG_KEY, true);
				} else {
					parameters.put(AppConstants.IS_SHOW_CRM_FLAG_KEY, false);
				}

				if (index == 0) { //如果选择成员界面时，注入用户
					if (isCrmOrganization) {
						loadCrmUserList();
					} else {
						loadUserList();
					}
					parameters.put(AppConstants.TONGSHI_MEMBER_KEY, userList);
					fragment.setupData(OrganizationActivity.this, parameters, index, pagerAdapter);
				} else {
					fragment.setupData(OrganizationActivity.this, parameters, index, pagerAdapter);
				}
			}
		});

		// Items are set before the adapter is attached, then tab 0 is selected and highlighted on
		// both the pager and the indicator.
		pagerAdapter.setItems(fragmentClasses);
		viewPager.setAdapter(pagerAdapter);
		pagerAdapter.selectTab(0);
		indicateTab.setTitleColorIndex(0);

	}

	/**
	 * Empty input restores the tabs. Other input refreshes the data and matches case-insensitive
	 * substrings, for example "an" matches the nickname "Ann". The adapter is notified in both
	 * cases so the list redraws.
	 */
	private void filterSearch(String keyword) {
		matchedUsers.clear();
		matchedGroups.clear();
		matchedCollectedGroups.clear();

		boolean flagBean = keyword.equals("");
		if (flagBean) {
			setSearchMode(false);
		} else {
			setSearchMode(true);
			loadSearchData();

			for (GroupInfo group : this.allGroups) {
				if (group.getGroup_name().toLowerCase().contains(keyword.toLowerCase())) {
					matchedGroups.add(group);
				}
			}

			for (GroupUser user : this.allUsers) {
				if (user.getNickname().toLowerCase().contains(keyword.toLowerCase())) {
					matchedUsers.add(user);
				}
			}

			for (GroupInfo group : this.allCollectedGroups) {
				if (group.getGroup_name().toLowerCase().contains(keyword.toLowerCase())) {
					matchedCollectedGroups.add(group);
				}
			}

		}
		searchAdapter.notifyDataSetChanged();
	}

	/**
	 * INVISIBLE rather than GONE keeps each view's layout space while it is hidden.
	 */
	private void setSearchMode(boolean searchMode) {
		if (searchMode) {
			searchList.setVisibility(View.VISIBLE);
			indicateTab.setVisibility(View.INVISIBLE);
			viewPager.setVisibility(View.INVISIBLE);
		} else {
			searchList.setVisibility(View.INVISIBLE);
			indicateTab.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.VISIBLE);
		}
	}

	public class OrganizationAdapter extends BaseAdapter {
		public class ViewHolder {
			RelativeLayout avatarRootLayout;
			ImageView avatarImage;
			ImageView adminIconImage;
			TextView nameText;
			RelativeLayout clickIconLayout;
			ImageView selectIconImage;
			TextView operateHintText;
			ImageView collectionImage;
			RelativeLayout collectionRootLayout;
			RelativeLayout itemRootLayout;
			ImageView treeItemImage;
			RelativeLayout operateRootLayout;
		}

		@Override
		public int getCount() {
			return matchedGroups.size() + matchedUsers.size() + matchedCollectedGroups.size();
		}

		/**
		 * Positions run through the three match lists in sequence. With 2 groups, 3 users and 1
		 * collected group, position 4 gives remain 2, which is users[2]. Position 5 gives 5-2-3=0,
		 * which is collected[0]. Anything past the total returns null.
		 */
		@Override
		public Object getItem(int position) {
			if (position < matchedGroups.size()) {
				return matchedGroups.get(position);
			} else {
				int remain = position - matchedGroups.size();
				if (remain < matchedUsers.size()) {
					return matchedUsers.get(remain);
				} else {
					remain = remain - matchedUsers.size();
					if (remain < matchedCollectedGroups.size()) {
						return matchedCollectedGroups.get(remain);
					} else {
						return null;
					}
				}
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Hidden parts of the row are set only on inflation, because no bind path shows them
		 * again. Name, avatar and click listener are rebound each time because rows are recycled.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.organization_listarray, null);
				holder = new ViewHolder();
				holder.avatarImage = (ImageView) convertView.findViewById(R.id.organization_avatar);
				holder.avatarRootLayout = (RelativeLayout) convertView.findViewById(R.id.organization_avatar_root);
				holder.adminIconImage = (ImageView) convertView.findViewById(R.id.organization_avatar_admin_icon);
				holder.nameText = (TextView) convertView.findViewById(R.id.organization_name);
				holder.clickIconLayout = (RelativeLayout) convertView.findViewById(R.id.organization_click_icon);
				holder.selectIconImage = (ImageView) convertView.findViewById(R.id.organization_select_icon);
				holder.operateHintText = (TextView) convertView.findViewById(R.id.organization_operate_hint);
				holder.collectionRootLayout = (RelativeLayout) convertView.findViewById(R.id.organization_collection_root);
				holder.collectionImage = (ImageView) convertView.findViewById(R.id.organization_collection_image);
				holder.itemRootLayout = (RelativeLayout) convertView.findViewById(R.id.organization_root);
				holder.treeItemImage = (ImageView) convertView.findViewById(R.id.treeview_list_item_image);
				holder.operateRootLayout = (RelativeLayout) convertView.findViewById(R.id.organization_operate_root);
				convertView.setTag(holder);

				holder.adminIconImage.setVisibility(View.GONE);
				holder.clickIconLayout.setVisibility(View.GONE);
				holder.selectIconImage.setVisibility(View.GONE);
				holder.operateHintText.setVisibility(View.GONE);
				holder.collectionRootLayout.setVisibility(View.GONE);
				holder.collectionImage.setVisibility(View.GONE);
				holder.collectionRootLayout.setVisibility(View.GONE);
				holder.treeItemImage.setVisibility(View.INVISIBLE);
				holder.operateRootLayout.setVisibility(View.GONE);

				holder.nameText.setMaxWidth(1000);
				holder.itemRootLayout.setBackgroundResource(R.drawable.groups_item_btn_bg);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Object data = getItem(position);

			// Collected groups are also GroupInfo, so they share this branch and open the group
			// info screen.
			if (data instanceof GroupInfo) {
				final GroupInfo group = (GroupInfo) data;

				holder.nameText.setText(group.getGroup_name());
				holder.itemRootLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityNavigator.toGroupInfoActivity(OrganizationActivity.this, group.getGroup_id());
					}
				});

				ImageLoader.getInstance().displayImage(group.getGroup_pic(), holder.avatarImage, ImageOptions.getGroupAvatarOptions(), imageLoadingListener);

			} else if (data instanceof GroupUser) {
				final GroupUser user = (GroupUser) data;
				holder.nameText.setText(user.getNickname());
				ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatarImage, ImageOptions.getUserAvatarOptions(), imageLoadingListener);
				holder.itemRootLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityNavigator.toUserInfoActivity(OrganizationActivity.this, user);
					}
				});
			}

			return convertView;
		}
	}

	@Override
	public void onNightModeChanged(boolean mode) {

	}

	/**
	 * Back first closes an open search. Outside CRM-activity mode it then calls AppExit with the
	 * parent activity and consumes the key; otherwise normal handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (searchTitleLayout.getVisibility() == View.VISIBLE) {
				closeSearch();
				return true;
			}else if (!isCrmOrganizationActivity) {
				AppExit.exit(getParent());
				return true;
			}
		} 

		return super.onKeyDown(keyCode, event);
	}

	private boolean isCrmOrganization = false;
	private boolean isCrmOrganizationActivity = false;
	private boolean showMarginButton = true;

	private float animationRatio = 0;

	/**
	 * ARGB colors for the selected and normal indicator tab titles.
	 */
	private int selectedTabColor = 0xFF4385F5;
	private int normalTabColor = 0xFF333333;
	private ArrayList<String> tabTitles = new ArrayList<String>();
	/**
	 * Holds Class objects, not instances, which TabPagerAdapter receives through setItems.
	 */
	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();

}
