/*
 * Shows the organization's groups as a scrolling list, one row per group, with each expanded group
 * showing its members as a grid of avatar cells five columns wide. loadGroups flattens the group
 * tree from DataService into the shared groups list, which MemberAdapter reads by position. Member
 * cells are laid out by fillMemberRow and moved into a shared pool when their row is scrapped, so
 * they can be reused. When scrolling stops or the page resumes, loadTaskCounts starts a
 * TaskCountLoader for visible members, and its results refill the badge map and refresh the
 * adapter.
 */
package com.jalvenix.activity.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsListView.RecyclerListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.P2PTaskCountList;
import com.jalvenix.content.P2PTaskCountList.P2PTaskCountItem;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class OrganizationMemberFragment extends SmartCoverBaseFragment {

	/**
	 * Kept from onCreateView; addNewGroupFooter and the adapter inflate with it, so they rely on
	 * onCreateView having run.
	 */
	private LayoutInflater inflater = null;
	private ListView memberList = null;
	private MemberAdapter adapter = null;

	private ArrayList<GroupInfo> groups = null;
	/**
	 * Counts shown as badges, keyed by user id; cleared in onResume when there is no user or
	 * counts are turned off.
	 */
	private HashMap<String, String> userTaskCounts = new HashMap<String, String>();
	/**
	 * User ids already requested and answered; loadTaskCounts skips these, and onResume clears the
	 * map so counts are fetched again.
	 */
	private HashMap<String, String> fetchedTaskCounts = new HashMap<String, String>();
	/**
	 * Non-null while a request is in flight, so only one loader runs at a time; onPostExecute sets
	 * it back to null.
	 */
	private TaskCountLoader taskLoader = null;
	/**
	 * Member cells per grid row; loadGroups also uses it as the limit for expanding all groups on
	 * first load.
	 */
	private static final int columnCount = 5;
	/**
	 * Group ids whose member grid is shown; it survives reloads because loadGroups never clears
	 * it.
	 */
	private HashSet<String> expandedGroupIds = new HashSet<String>();
	/**
	 * Pool of member cell views taken from scrapped list rows, used again by fillMemberRow before
	 * it inflates new cells.
	 */
	private ArrayList<View> recycledRows = new ArrayList<View>();
	private int rowMarginBottom = UiUtils.dip2px(10.0F);

	@Override
	public void setupData(GroupsBaseActivity activity, Object value, int position, TabPagerAdapter adapter) {
		super.bindActivity(activity, position, adapter);

	}

	@Override
	public void refreshData(final boolean refresh) {
		// Needs the adapter from onCreateView, so this must not run before the view exists.
		loadGroups();

		adapter.notifyDataSetChanged();

	}

	private void loadGroups() {
		// True only when the list is created here, which marks the first load for the auto-expand
		// step below.
		boolean populate = false;
		if (groups == null) {
			groups = new ArrayList<GroupInfoContent.GroupInfo>();
			populate = true;
		} else {
			groups.clear();
		}
		GroupInfo group = DataService.getInstance().getOrganizationGroup();
		addGroupTree(group);
		// On first load, expand every group when there are only a few of them
		if (populate && groups.size() < columnCount) {
			for (GroupInfo info : groups) {
				expandedGroupIds.add(info.getGroup_id());
			}
		}
	}

	// Flattens the group tree into the list, skipping groups already added
	private void addGroupTree(GroupInfo group) {
		if (group != null) {
			boolean exist = false;
			for (GroupInfo g : groups) {
				if (g.getGroup_id().equals(group.getGroup_id())) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				groups.add(group);
				for (GroupInfo info : group.getChildGroups()) {
					addGroupTree(info);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = this.inflater.inflate(R.layout.fragment_contact_member, container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		memberList = (ListView) view.findViewById(R.id.member_list);
		// The footer is added before setAdapter, and list positions after the last group belong to
		// it.
		addNewGroupFooter();
		adapter = new MemberAdapter();
		memberList.setAdapter(adapter);
		// Keep the member cells of scrapped rows for reuse
		memberList.setRecyclerListener(new RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				// When a row is scrapped, its cells go into the pool and the layout is emptied, so
				// getView later sees zero children and calls fillMemberRow again.
				MemberAdapter.GroupViewHolder holder = (MemberAdapter.GroupViewHolder) view.getTag();
				if (holder.membersLayout != null) {
					for (int i = 0; i < holder.membersLayout.getChildCount(); i++) {
						recycledRows.add(holder.membersLayout.getChildAt(i));
					}
					holder.membersLayout.removeAllViews();
				}
			}
		});

		memberList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Counts are requested only once scrolling stops, not on every scroll step.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					loadTaskCounts();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	// Requests task counts for the visible members whose counts were not fetched yet
	private void loadTaskCounts() {
		if (activity.currentUser != null && AppConfigs.isTaskCountEnabled(activity.currentUser.getId())) {
			if (taskLoader == null) {
				// A map keyed by user id, so a user in several visible groups is requested once.
				HashMap<String, String> newUserIds = new HashMap<String, String>();
				int visibleStart = memberList.getFirstVisiblePosition();
				int visibleEnd = memberList.getLastVisiblePosition();
				// List positions index groups directly; the footer position after the last group is
				// skipped.
				for (int i = visibleStart; i <= visibleEnd && i < groups.size(); i++) {
					GroupInfo group = groups.get(i);
					if (group != null && group.getGroup_users() != null) {
						for (GroupUser user : group.getGroup_users()) {
							if (user != null && !fetchedTaskCounts.containsKey(user.getUser_id())) {
								newUserIds.put(user.getUser_id(), user.getUser_id());
							}
						}
					}
				}
				// If every visible member was already fetched, this is an empty string, and the
				// loader then makes no request.
				String joinResult = joinUserIds(newUserIds.values());
				taskLoader = new TaskCountLoader(joinResult);
				taskLoader.executeOnExecutor(BaseRequestTask.EXECUTOR, new Void[] {});
			}
		}
	}

	/**
	 * Joins the ids with "|" between them, e.g. a, b, c gives "a|b|c"; a null or empty collection
	 * gives "".
	 */
	private String joinUserIds(Collection<String> values) {
		StringBuilder result = new StringBuilder();
		if (values != null) {
			for (String str : values) {
				if (!result.toString().equals("")) {
					result.append("|");
				}
				result.append(str);
			}
		}
		return result.toString();
	}

	private void addNewGroupFooter() {
		View view = inflater.inflate(R.layout.listarray_organization_add_new_group_item, null, false);
		TextView addNewGroup = (TextView) view.findViewById(R.id.add_new_group);
		addNewGroup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onAddNewGroup();
			}
		});
		memberList.addFooterView(view);
	}

	private void onAddNewGroup() {
		// Managers create a top-level group with an empty parent id. Other users create it under
		// the last group from getManagerGroups, and see the fail dialog if that list is empty.
		if (activity.currentUser.isOrganizationManager()) {
			ActivityNavigator.openCreateGroup(activity, "");
		} else {
			GroupInfo root = DataService.getInstance().getOrganizationGroup();
			ArrayList<GroupInfo> groups = root.getManagerGroups(activity.currentUser.getId());
			if (groups.size() > 0) {
				ActivityNavigator.openCreateGroup(activity, groups.get(groups.size() - 1).getGroup_id());
			} else {
				showAddGroupFailDialog();
			}
		}
	}

	private void showAddGroupFailDialog() {
		Resources res = activity.getResources();
		// The button's listener does nothing, so pressing it only closes the dialog.
		DialogUtils2.createTitledBuilder(activity, "").setPositiveButton(res.getString(R.string.user_has_known), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setTitle(res.getString(R.string.alarm_notification)).setMessage(res.getString(R.string.add_new_group_fail_prompt)).create().show();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when this fragment's page is the current or the last page.
		if (activity.getCurrentPageIndex() == pageIndex || activity.getLastPageIndex() == pageIndex) {
			activity.resetPageState();
			refreshData(false);

			// Cleared before the delayed call, so loadTaskCounts requests every visible member
			// again 500 ms after resume.
			fetchedTaskCounts.clear();
			memberList.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadTaskCounts();
				}
			}, 500);
		}
		// Means: no user, or counts are disabled while some are cached; in both cases the badges
		// are dropped.
		if (activity.currentUser == null
				|| !AppConfigs.isTaskCountEnabled(activity.currentUser.getId()) && !userTaskCounts.isEmpty()) {
			userTaskCounts.clear();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each list position is one group from the flattened list; footer positions are handled by the
	 * ListView itself.
	 */
	public class MemberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groups == null ? 0 : groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item gets id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final GroupInfo groupInfo = (GroupInfo) getItem(position);
			// Includes the extra "add member" cell when canAddMember allows it.
			final int rowCount = getRowCount(groupInfo);
			final GroupViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listarray_organization_members, null);
				viewHolder = new GroupViewHolder();
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.group_name);
				viewHolder.membersLayout = (RelativeLayout) convertView.findViewById(R.id.group_root);
				viewHolder.headerLayout = (RelativeLayout) convertView.findViewById(R.id.group_name_root);
				viewHolder.expandIcon = (ImageView) convertView.findViewById(R.id.expand_icon);
				viewHolder.expandIcon.setVisibility(View.VISIBLE);
				// Stored only when the row is first inflated.
				viewHolder.rowCount = rowCount;
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (GroupViewHolder) convertView.getTag();
			}
			if (expandedGroupIds.contains(groupInfo.getGroup_id())) {
				// Cells are built only when the layout is empty, either a new row or one emptied
				// by the recycler listener; rows that still have children keep their existing
				// cells.
				if (viewHolder.membersLayout.getChildCount() == 0) {
					fillMemberRow(viewHolder.membersLayout, rowCount);
				}
				viewHolder.expandIcon.setImageResource(R.drawable.ic_more_press);
			} else {
				viewHolder.expandIcon.setImageResource(R.drawable.ic_more_nol);
			}
			viewHolder.headerLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (expandedGroupIds.contains(groupInfo.getGroup_id())) {
						expandedGroupIds.remove(groupInfo.getGroup_id());
						viewHolder.expandIcon.setImageResource(R.drawable.ic_more_nol);
					} else {
						expandedGroupIds.add(groupInfo.getGroup_id());
						viewHolder.expandIcon.setImageResource(R.drawable.ic_more_press);
					}
					// Rebinding the list applies the toggle, showing or hiding the grid in the
					// next getView.
					adapter.notifyDataSetChanged();
				}

			});
			// Every cell in rowCount full rows is bound, including the unused cells after the last
			// member, which are set invisible.
			if (expandedGroupIds.contains(groupInfo.getGroup_id()) && rowCount != 0) {
				viewHolder.membersLayout.setVisibility(View.VISIBLE);
				for (int i = 0; i < rowCount * columnCount; i++) {
					RelativeLayout itemLayout = (RelativeLayout) viewHolder.membersLayout.getChildAt(i);
					CircleAvatar avatar = (CircleAvatar) itemLayout.findViewById(R.id.member_avatar);
					TextView name = (TextView) itemLayout.findViewById(R.id.member_name);
					TextView taskCountView = (TextView) itemLayout.findViewById(R.id.member_task_count);
					if (i < groupInfo.getGroup_users().size()) {
						final GroupUser user = groupInfo.getGroup_users().get(i);
						itemLayout.setVisibility(View.VISIBLE);
						if (user != null) {
							ImageLoader.getInstance().displayImage(user.getAvatar(), avatar, ImageOptions.getAvatarOptions(), activity.imageLoadListener);
							name.setText(user.getNickname());
							// Any role other than 0 shows the role mark on the avatar.
							if (user.getUser_role() != 0) {
								avatar.setRoleMark(true);
							} else {
								avatar.setRoleMark(false);
							}
						} else {
							avatar.setImageResource(R.drawable.avatar_null);
							avatar.setRoleMark(false);
						}
						avatar.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								ActivityNavigator.openUserInfo(activity, user);
							}
						});
						// Badge rules: 0 hides it, 1 to 99 shows the number, 100 or more shows
						// "99+"; a user with no count yet shows no badge.
						if (user != null && userTaskCounts.containsKey(user.getUser_id())) {
							int taskCount = UiUtils.parseInt(userTaskCounts.get(user.getUser_id()), 0);
							if (taskCount == 0) {
								taskCountView.setVisibility(View.INVISIBLE);
							} else {
								taskCountView.setVisibility(View.VISIBLE);
								if (taskCount < 100) {
									taskCountView.setText("" + taskCount);
								} else {
									taskCountView.setText("99+");
								}
							}
						} else {
							taskCountView.setVisibility(View.INVISIBLE);
						}
					} else if (i == groupInfo.getGroup_users().size() && canAddMember(groupInfo)) {
						// The cell after the last member is the "add member" button
						itemLayout.setVisibility(View.VISIBLE);
						taskCountView.setVisibility(View.INVISIBLE);
						avatar.setImageResource(R.drawable.avatar_new);
						avatar.setRoleMark(false);
						avatar.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								ActivityNavigator.openAddGroupMember(activity, groupInfo.getGroup_id());
							}
						});
						name.setText("");
					} else {
						// Trailing cells that fill out the last row are hidden but still take
						// their place in the grid.
						itemLayout.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				viewHolder.membersLayout.setVisibility(View.GONE);
			}
			if (groupInfo != null) {
				// Example: group "Sales" with 4 users shows "Sales (4)".
				String title = groupInfo.getGroup_name() + " (" + groupInfo.getGroup_users().size() + ")";
				viewHolder.nameView.setText(title);
			}
			return convertView;
		}

		/**
		 * Rounds (members plus the optional add cell) up to whole rows. Example: 7 users plus the
		 * add cell make 8, and 8 % 5 = 3, so 8 / 5 + 1 = 2 rows; 10 users with no add cell give
		 * exactly 2.
		 */
		private int getRowCount(GroupInfo groupInfo) {
			int count = groupInfo.getGroup_users().size();
			if (canAddMember(groupInfo)) {
				count++;
			}
			int result;
			if (count % columnCount == 0) {
				result = count / columnCount;
			} else {
				result = count / columnCount + 1;
			}
			return result;
		}

		/**
		 * Adding is allowed in the "no_group" special group, for organization managers, or when
		 * getParentUserRole returns "2" for the current user.
		 */
		private boolean canAddMember(GroupInfo groupInfo) {
			if (groupInfo.getGroup_special().equals("no_group")) {
				return true;
			} else if (activity.currentUser.isOrganizationManager()) {
				return true;
			} else {
				String role = groupInfo.getParentUserRole(activity.currentUser.getId(), true);
				if (role != null && role.equals("2")) {
					return true;
				}
			}
			return false;
		}

		// Lays out rowCount rows of member cells, reusing recycled cells where possible
		public void fillMemberRow(RelativeLayout membersLayout, int rowCount) {
			// The available width from UiUtils is split evenly across five columns, and each cell
			// is as tall as its width plus 30dp for the name.
			int itemWidth = UiUtils.getAvailableWidth((Context) activity, 60) / columnCount;
			int itemHeight = itemWidth + UiUtils.dip2px(30.0F);
			membersLayout.removeAllViews();
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) membersLayout.getLayoutParams();
			// The layout's height is set by hand because cells are placed with absolute margins in
			// a RelativeLayout.
			layoutParams.height = itemHeight * rowCount;
			layoutParams.bottomMargin = rowMarginBottom;
			membersLayout.setLayoutParams(layoutParams);
			for (int r = 0; r < rowCount; r++) {
				for (int c = 0; c < columnCount; c++) {
					RelativeLayout itemLayout = null;
					if (recycledRows.size() != 0) {
						// Takes the most recently pooled cell first; a new cell is inflated only
						// when the pool is empty.
						itemLayout = (RelativeLayout) recycledRows.remove(recycledRows.size() - 1);
					}
					if (itemLayout == null) {
						itemLayout = (RelativeLayout) inflater.inflate(R.layout.listarray_organization_member_item, null, false);
					}
					CircleAvatar avatar = (CircleAvatar) itemLayout.findViewById(R.id.member_avatar);
					android.view.ViewGroup.LayoutParams avatarLayoutParams = avatar.getLayoutParams();
					avatarLayoutParams.width = itemWidth;
					avatarLayoutParams.height = itemWidth;
					avatar.setLayoutParams(avatarLayoutParams);
					RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
					// Each column is offset by the cell widths before it plus a 10dp gap per
					// column, so column 2 starts at 2 × itemWidth + 30dp.
					layout.leftMargin = itemWidth * c + UiUtils.dip2px(10.0F) * (c + 1);
					// Row r starts at r × (itemWidth + 30dp), that is r × itemHeight, so rows sit
					// directly below each other.
					layout.topMargin = itemWidth * r + UiUtils.dip2px(30.0F) * r;
					itemLayout.setLayoutParams(layout);
					membersLayout.addView(itemLayout);
				}
			}
		}

		public class GroupViewHolder {
			int rowCount;
			TextView nameView;
			RelativeLayout membersLayout;
			RelativeLayout headerLayout;
			ImageView expandIcon;
		}
	}

	/**
	 * Fetches counts for a "|"-joined id string in the background and merges the results into both
	 * count maps on the UI thread.
	 */
	public class TaskCountLoader extends AsyncTask<Void, Void, Void> {
		private P2PTaskCountList result = null;
		private String userIds = null;

		public TaskCountLoader(String userIds) {
			this.userIds = userIds;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			UserProfile user = UserSession.getCurrentUser();

			// An empty id string skips the network call, which leaves result null so onPostExecute
			// changes nothing.
			if (user != null && !userIds.equals("")) {
				result = ApiClient.getP2PTaskCount(user.getId(), user.getToken(), userIds);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared before the result is checked, so a failed request still lets the next idle
			// scroll start a new one.
			taskLoader = null;
			if (UiUtils.isResultOk(this.result, null, false)) {
				if (this.result.getData() != null) {
					for (P2PTaskCountItem item : this.result.getData()) {
						// The same count goes to both maps: userTaskCounts drives the badges, and
						// fetchedTaskCounts stops these users from being requested again.
						userTaskCounts.put(item.getUser_id(), item.getExpire_count());
						fetchedTaskCounts.put(item.getUser_id(), item.getExpire_count());
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
