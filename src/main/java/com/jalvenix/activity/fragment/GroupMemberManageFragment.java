/*
 * Shows group or department members as an alphabetised, sectioned list with a letter side bar,
 * search filtering, expandable rows showing each member's current work entry, and admin or remove
 * actions. setupData must run before onCreateView, because it copies the params map into the
 * fields that initViews and filterMembers read: group id, group info, member list and display
 * flags. filterMembers rebuilds userSections and sectionKeys and feeds the section list of
 * MemberAdapter. Each section takes one header position plus one per member, and getItem,
 * getItemViewType and getSectionPosition all rely on that layout. Background tasks load a work
 * board into workByUserId, run member admin actions and submit votes, and each redraws the adapter
 * when it finishes.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.text.CharUtils;
import com.jalvenix.activity.OrganizationActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.PinyinUtils;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ChatOperateContent;
import com.jalvenix.content.DepartmentWorkBoardContent;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.WorksInOneDayContent;
import com.jalvenix.custom.AzSideBar;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.EditPopup;
import com.jalvenix.custom.UITableView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GroupMemberManageFragment extends SmartCoverBaseFragment
{
	/**
	 * Action codes passed to showMemberAction and MemberActionTask; each one picks a confirmation
	 * message and an ApiClient call.
	 */
	private final static int ACTION_DELETE = 0;
	
	private final static int ACTION_REMOVE_ADMIN = 1;
	
	private final static int ACTION_SET_ADMIN = 2;
	
    private final static int SELECT_DELETE = 0;
	
	private final static int SELECT_REMOVE_ADMIN = 1;
	
	private final static int SELECT_SET_ADMIN = 2;
	
	/**
	 * Title of the catch-all section for names whose first pinyin character is not a letter; it is
	 * also the last entry of SECTION_LETTERS, so this section sorts after Z.
	 */
	private static final String OTHER_SECTION_TITLE = "其他";
	
	private LayoutInflater inflater;
	
	private GroupInfo groupInfo = null;
	
	/**
	 * Members to show; filterMembers replaces this list with groupInfo's users unless noGroupInfo
	 * is set.
	 */
	private ArrayList<GroupUser> groupUsers = null;
	
	/**
	 * Matching members grouped by section key; rebuilt on every filterMembers call, and
	 * scrollToSection uses its keys to check that a letter has members.
	 */
	private HashMap<String, ArrayList<GroupUser>> userSections = new HashMap<String, ArrayList<GroupUser>>();
	
	/**
	 * Section titles in display order, matching the adapter's section list index for index;
	 * getSectionPosition maps a title to its index here.
	 */
	private ArrayList<String> sectionKeys = new ArrayList<String>();
	
	/**
	 * Taken in initViews from groupInfo's users when present, otherwise from groupUsers.
	 */
	private int memberCount = 0;
	
	/**
	 * Latest search text, stored by onTextChanged and applied in afterTextChanged.
	 */
	private CharSequence searchText = "";
	
	private View rootView;
	
	private LinearLayout titleBarLeftBtn;
	
	private TextView titleBarLeftText;
	
	private LinearLayout titleBarRightBtn;
	
	private RelativeLayout nameRoot;
	
	private EditText searchEdit;
	
	private LinearLayout searchClearBtn;
	
	private RelativeLayout searchRoot;
	
	private UITableView memberListView;
	
	private MemberAdapter adapter;
	
	private AzSideBar sideBar;
	
	private TextView sideBarSelect;
	
	/**
	 * Running work board fetch, or null; refreshData starts a new one only while this is null, and
	 * onPostExecute clears it.
	 */
	private WorkBoardTask workBoardTask;
	
	/**
	 * Hidden in onCreateView when the list is shown without any group context.
	 */
	private View chatTitle;
	
	/**
	 * Group that the admin actions apply to; also handed to the host activity in onCreateView.
	 */
	private String groupId;
	
	//显示移除和任命操作
	private boolean showOperate = true;
	
	//显示管理员图标
	private boolean showAdminIcon = true;
	
	//选择模式
	private boolean selectMode = false;
	
	/**
	 * Arguments map; setupData replaces it whole when params are supplied.
	 */
	private HashMap<String, Object> params = new HashMap<String, Object>();
	
	//成员列表直接传入且没有群组信息
	private boolean noGroupInfo = false;
	
	/**
	 * When true, refreshData loads all members from DataService instead of only department
	 * members.
	 */
	private boolean showAllMembers = false;
	
	/**
	 * Order in which sections are added to the adapter: A to Z, then the catch-all section. A key
	 * in userSections that is not in this array never appears in the list.
	 */
	private static String[] SECTION_LETTERS = { "A",
		"B", "C", "D", "E",
		"F", "G", "H",
		"I", "J", "K",
		"L", "M", "N",
		"O", "P", "Q",
		"R", "S", "T",
		"U", "V", "W",
		"X", "Y", "Z",
		OTHER_SECTION_TITLE};
	
	/**
	 * Binds to the host activity and reads optional settings from params, which must be a
	 * HashMap<String, Object>. Keys missing from the map leave the field defaults. The Boolean
	 * values are unboxed into primitive fields, so a key mapped to null throws
	 * NullPointerException.
	 */
	@Override
	public void setupData(GroupsBaseActivity activity, Object params, int index, TabPagerAdapter adapter) {
		super.bindActivity(activity, index ,adapter);
		if(params != null){
			this.params = (HashMap<String, Object>) params;
			if(this.params.containsKey(AppConstants.TONGSHI_GROUP_ID_KEY)){
				this.groupId = (String) this.params.get(AppConstants.TONGSHI_GROUP_ID_KEY);
			}
			if(this.params.containsKey(AppConstants.TONGSHI_GROUP_INFO_KEY)){
				groupInfo = (GroupInfo) this.params.get(AppConstants.TONGSHI_GROUP_INFO_KEY);
			}
			if(this.params.containsKey("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY")){
				showOperate = (Boolean) this.params.get("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY");
			}
			if(this.params.containsKey(AppConstants.IS_SHOW_MANAGER_FLAG_KEY)){
				showAdminIcon = (Boolean) this.params.get(AppConstants.IS_SHOW_MANAGER_FLAG_KEY);
			}
			if(this.params.containsKey("INTENT_GROUP_MEMBER_SELECT_MODE_KEY")){
				selectMode = (Boolean) this.params.get("INTENT_GROUP_MEMBER_SELECT_MODE_KEY");
			}
			if(this.params.containsKey(AppConstants.TONGSHI_MEMBER_KEY)){
				groupUsers = (ArrayList<GroupUser>) this.params.get(AppConstants.TONGSHI_MEMBER_KEY);
			}
			if(this.params.containsKey(AppConstants.IS_SHOW_CRM_FLAG_KEY)){
				showAllMembers = (Boolean) this.params.get(AppConstants.IS_SHOW_CRM_FLAG_KEY);
			}
		}
	}

	/**
	 * Reloads members from DataService and refilters with an empty query. With showAllMembers off,
	 * only an OrganizationActivity host loads department members and starts a work board fetch;
	 * other hosts keep their list and nothing is refiltered. isFresh is not read. Whether the
	 * loaded list is kept depends on the noGroupInfo and groupInfo checks in filterMembers.
	 */
	@Override
	public void refreshData(boolean isFresh) {
		if(showAllMembers){
			groupUsers = DataService.getInstance().getAllMembers();
			filterMembers("");
		}
		else{
			if(activity instanceof OrganizationActivity){
				groupUsers = DataService.getInstance().getDepartmentMembers();
				filterMembers("");
				if(workBoardTask == null)
				{
					workBoardTask = new WorkBoardTask();
					workBoardTask.execute();
				}
			}
		}
	}
	
	/**
	 * Inflates the layout and binds views, then chooses the list mode before the first filter.
	 * initViews must come first, because filterMembers uses the adapter and list view that it
	 * creates. A member list passed without group info, group id or select mode sets noGroupInfo
	 * and hides the chat title; noGroupInfo also hides the operation icons on every row.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.activity_group_member_manage, container ,false);
        initViews(rootView);
        
		searchRoot.setVisibility(View.GONE);
		sideBar.setVisibility(View.VISIBLE);
		if (groupUsers != null && groupInfo == null && groupId == null && !selectMode) {
			chatTitle.setVisibility(View.GONE);
			noGroupInfo = true;
		}
		filterMembers("");
		
		// Passes the group id to the host activity only when one was supplied.
		if(groupId != null){
			activity.setGroupId(groupId);
		}
		return rootView;
	}
	
	/**
	 * Rebuilds the sectioned list from scratch for a case-insensitive substring match on nickname;
	 * an empty string matches every member. Each call clears the adapter sections, the list-view
	 * section state, userSections and sectionKeys before refilling them, so the four stay in step.
	 */
	public void filterMembers(String filterString){
		adapter.clearSections();
		memberListView.resetSections();
		userSections.clear();
		sectionKeys.clear();
		
		// Without group info the passed-in list is used as it is; a null list leaves everything
		// empty and the adapter is not notified.
		if(noGroupInfo)
		{
			if(groupUsers == null)
			{
				return;
			}
		}
		else
		{
			// Otherwise group info, when present, supplies the members and overrides any list set
			// by setupData or refreshData. With no group info and an OrganizationActivity host,
			// the list is set to null.
			if(groupInfo != null)
			{
				groupUsers = groupInfo.getGroup_users();
			}
			else
			{
				if(activity instanceof OrganizationActivity)
				{
					groupUsers = null;
				}
			}
		}
		
		if (groupUsers != null) {
			for (GroupUser user : groupUsers) {
				// Keeps the expanded state across rebuilds: a fresh member object with the same
				// user id as expandedUser takes over its expand flag and becomes the tracked
				// expandedUser.
				if(this.expandedUser != null && user.getUser_id().equals(this.expandedUser.getUser_id()))
				{
					user.setExpend(this.expandedUser.isExpend());
					this.expandedUser = user;
				}
				String name = user.getNickname();
				// Nickname must be non-null, and non-empty for a match, because substring(0, 1)
				// reads its first character.
				if (name.toLowerCase().contains(filterString.toLowerCase())){
					// The key is the pinyin of the first name character, upper-cased in full. The
					// key is kept when its first character is a letter according to CharUtils;
					// otherwise the catch-all title is used. The whole upper-cased result is the
					// key, so the member only shows up when that key equals one of
					// SECTION_LETTERS.
					String firstChar = PinyinUtils.toPinyin(name.substring(0, 1));
					firstChar = firstChar.toUpperCase();
					if(CharUtils.isLetter(firstChar.charAt(0)))
					{
						ArrayList<GroupUser> uu = userSections.get(firstChar);
						if(uu == null){
							uu = new ArrayList<GroupUser>();
							userSections.put(firstChar, uu);
						}
						uu.add(user);
					}
					else{
						ArrayList<GroupUser> uu = userSections.get(OTHER_SECTION_TITLE);
						if(uu == null){
							uu = new ArrayList<GroupUser>();
							userSections.put(OTHER_SECTION_TITLE, uu);
						}
						uu.add(user);
					}
				}
			}
			
			// Adds sections in SECTION_LETTERS order and skips letters with no members. Each title
			// is recorded in sectionKeys at the same index as its adapter section.
			for(int i=0;i< GroupMemberManageFragment.SECTION_LETTERS.length;i++)
			{
				if(userSections.containsKey(GroupMemberManageFragment.SECTION_LETTERS[i]))
				{
					adapter.addSection(GroupMemberManageFragment.SECTION_LETTERS[i], userSections.get(GroupMemberManageFragment.SECTION_LETTERS[i]));
					sectionKeys.add(GroupMemberManageFragment.SECTION_LETTERS[i]);
				}
			}
			
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Looks up views and wires their listeners. It also creates the MemberAdapter, so it must run
	 * before any filterMembers call.
	 */
	public void initViews(View view)
	{
		nameRoot = (RelativeLayout) view.findViewById(R.id.group_name_root);
		
		if (groupInfo != null && groupInfo.getGroup_users() != null) {
			memberCount = groupInfo.getGroup_users().size();
		} else if (groupUsers != null) {
			memberCount = groupUsers.size();
		}
		
		chatTitle = view.findViewById(R.id.chat_title);
		
		searchRoot = (RelativeLayout) view.findViewById(R.id.group_search_root);
		memberListView = (UITableView) view.findViewById(R.id.member_list);
		memberListView.setVerticalScrollBarEnabled(false);
		memberListView.setSectionClass(MemberAdapter.MemberSection.class);
		adapter = new MemberAdapter(); 
		memberListView.setAdapter(adapter);
		memberListView.setSectionClass(MemberAdapter.MemberSection.class);
		// Records the visible row range for isItemVisible; lastVisibleItem is one past the last
		// visible row, e.g. first 3 with 5 visible gives 8.
		memberListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				Log.e("slyline", "onScroll:firstVisibleItem "+firstVisibleItem);
				GroupMemberManageFragment.this.firstVisibleItem = firstVisibleItem;
				GroupMemberManageFragment.this.lastVisibleItem = firstVisibleItem + visibleItemCount;
			}
		});
		
		titleBarLeftBtn = (LinearLayout) view.findViewById(R.id.groups_titlebar_left_btn);
		titleBarLeftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activity.finish();
			}
		});
		titleBarLeftText = (TextView) view.findViewById(R.id.groups_titlebar_left_text);
		titleBarRightBtn = (LinearLayout) view.findViewById(R.id.groups_titlebar_right_btn);
		searchEdit = (EditText) view.findViewById(R.id.group_name_edit);
		// Every edit refilters the whole list: onTextChanged stores the text and afterTextChanged
		// applies it.
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				searchText = s;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				filterMembers(searchText.toString());
			}
		});
		searchClearBtn = (LinearLayout) view.findViewById(R.id.group_name_clear_btn);
		searchClearBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Setting empty text fires the watcher and so refilters the list; the check skips
				// this when the field is already empty.
				if(!searchEdit.getText().toString().equals("")){
					searchEdit.setText("");
				}
			}
		});
		
		nameRoot.setVisibility(View.VISIBLE);
		if(selectMode){
			titleBarLeftText.setText("选择成员");
		}
		else{
			titleBarLeftText.setText("部门成员");
		}
		titleBarRightBtn.setVisibility(View.GONE);
		
		sideBar = (AzSideBar) view.findViewById(R.id.member_sidebar);
		// Touching a letter on the side bar jumps to that section and briefly shows the letter
		// overlay.
		sideBar.setOnTouchingLetterChangedListener(new AzSideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				scrollToSection(s);
			}
		});
		
		sideBarSelect = (TextView) view.findViewById(R.id.member_sidebar_select);
	}
	
	/**
	 * Member whose row was last toggled by an expand animation; filterMembers carries its flag
	 * over to the rebuilt member with the same id.
	 */
	private GroupUser expandedUser;
	/**
	 * Expand area most recently given an animation; the ExpandAnimation constructor sets it.
	 */
	private RelativeLayout expandedView;
	/**
	 * False while an expand animation runs; toggleExpand ignores taps until onAnimationEnd sets it
	 * back.
	 */
	private boolean animationIdle = true;
	
	/**
	 * Latest work entry for each user id from the work board; rows with no entry hide the device
	 * icon and the work time.
	 */
	private HashMap<String, WorksInOneDayContent> workByUserId = new HashMap<String, WorksInOneDayContent>();
	
	/**
	 * Slides a view open or shut by animating its bottom margin between 0 and minus its measured
	 * height. A start margin of 0 means the view is open, so the animation collapses it and hides
	 * it at the end; any other start margin expands it to 0. E.g. an area 120 px tall with margin
	 * 0 animates to -120 and ends GONE.
	 */
	public class ExpandAnimation extends Animation {

		private static final String TAG = "ExpandAnimation";
		// Initial bottom margin in pixels
		private int initialHeight;
		// End bottom margin in pixels
		private int holdHeight;
		// Do we want to hide the view when it has hit the end margin
		private boolean hideOnEnd = false;
		// Has the animation finished yet
		private boolean finished = false;
		private View mAnimatedView;
		private LinearLayout.LayoutParams mViewLayoutParams;

		public ExpandAnimation(View view, int duration) {
			setDuration(duration);
			mAnimatedView = view;
			mViewLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
			hideOnEnd = mViewLayoutParams.bottomMargin == 0;
			// Get start bottom margin
			initialHeight = mViewLayoutParams.bottomMargin;
			// Measure the view to get its full height
			view.measure(0, 0);
			// Collapse by the measured height, or expand back to zero
			holdHeight = initialHeight == 0 ? 0 - view.getMeasuredHeight() : 0;
			// Show the view if it is not visible
			view.setVisibility(View.VISIBLE);
			// Building an animation records its view as the fragment's expandedView, before the
			// animation has run.
			expandedView = (RelativeLayout)view;
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation transformation) {
			super.applyTransformation(interpolatedTime, transformation);

			// Frames before the end interpolate linearly; e.g. from 0 to -120 at time 0.5, the
			// margin is 0 + (int)(-120 * 0.5) = -60.
			if (interpolatedTime < 1.0f) {
				// Calculating the new bottom margin, and setting it
				mViewLayoutParams.bottomMargin = initialHeight
						+ (int) ((holdHeight - initialHeight) * interpolatedTime);
				Log.i(TAG, "mViewLayoutParams.bottomMargin =" + mViewLayoutParams.bottomMargin);
				// Invalidating the layout, making us seeing the changes we
				// made
				mAnimatedView.requestLayout();

				// Making sure we didn't run the ending before (it happens!)
			} else if (!finished) {
				// Set the final bottom margin
				mViewLayoutParams.bottomMargin = holdHeight;
				mAnimatedView.requestLayout();

				if (hideOnEnd) {
					mAnimatedView.setVisibility(View.GONE);
				}
				finished = true;
			}
		}

	}
	
	/**
	 * Flattens the section list into list positions: each non-empty section takes one header
	 * position followed by one per member. E.g. section A with 2 members and C with 1 give 0
	 * header A, 1–2 members, 3 header C, 4 member, count 5. View type 0 is a header and type 1 a
	 * member.
	 */
	public class MemberAdapter extends BaseAdapter {
        /**
         * The members lists are the same ArrayList objects held in userSections, so a removal here
         * also changes that map's list.
         */
        private ArrayList<MemberSection> sections = new ArrayList<MemberSection>();
        
        public void addSection(String title, ArrayList<GroupUser> members) {
        	this.sections.add(new MemberSection(title, members));
        }
        
        public void clearSections() {
            sections.clear();
        }
        
        /**
         * Removes the first member with the same user id, drops its section if that leaves it
         * empty, and resets the list-view sections. It returns right after the removal, so neither
         * loop runs on over a changed list.
         */
        public void removeMember(GroupUser member)
        {
        	for(MemberSection section : sections)
        	{

        		for(GroupUser groupUser : section.getMembers())
        		{
        			if(member.getUser_id().equals(groupUser.getUser_id()))
        			{
        				section.getMembers().remove(groupUser);
        				if(section.getMembers().size() == 0)
        				{
        					sections.remove(section);
        				}
        				memberListView.resetSections();
        				
        				return;
        			}
        		}
        	}
        	
        }
        
        /**
         * Counts members plus one header for each non-empty section; null or empty sections add
         * nothing.
         */
        @Override
        public int getCount() {
            int total = 0;
            
            if( sections != null && !sections.isEmpty())
			{
				for (MemberSection section : sections) {
					if(section.getMembers() != null && !section.getMembers().isEmpty())
					{
						total += (section.getMembers().size() + 1); // Add the section header (+1)
					}
				}
			}
            
            return total;
        }
        
        /**
         * Walks the sections and subtracts each one's span until the position falls inside a
         * section: offset 0 is the section itself, offset k is member k-1. With A(2) and C(1),
         * position 4 becomes 4 - 3 = 1 inside C, which is C's first member. Positions past the end
         * give null.
         */
        @Override
		public Object getItem(int position) {
			if(sections == null || sections.size() == 0)
			{
				return null;
			}
        	
        	for (MemberSection section : sections) 
        	{
        		if (position == 0) {
        			return section;
        		}
        		int size = 0;
        		if(section.getMembers() != null && !section.getMembers().isEmpty())
        		{
        			size = section.getMembers().size() + 1;
        		}
        		
        		if (position < size) {
        			return section.getMembers().get(position - 1);
        		}
        		position -= size;
            }
            return null;
        }
        
        /**
         * Views are recycled by view type, so a non-null convertView here comes from a header row;
         * header views are tagged with the string "title".
         */
        public View getSectionView(int position, View convertView) {
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.listarray_member_section, null);
                convertView.setTag("title");
            }
            MemberSection section = (MemberSection) getItem(position);
            ((TextView)convertView.findViewById(R.id.section_text)).setText(section.getTitle());
            return convertView;
        }
        
        /**
         * Builds or reuses a member row and binds it to the member at this position and that
         * member's work entry. The expand area follows the member's own expand flag, so a recycled
         * row shows the state of the member it now displays.
         */
        public View getMemberView(int position, View convertView) {
        	MemberViewHolder holder;
            if (convertView == null) {
            	convertView = inflater.inflate(R.layout.group_member_listarry_ext, null);
            	holder = new MemberViewHolder();
            	holder.nameText = (TextView) convertView.findViewById(R.id.contact_name);
                holder.avatar = (CircleAvatar) convertView.findViewById(R.id.contact_avatar);
                holder.adminIcon = (ImageView) convertView.findViewById(R.id.contact_icon_is_admin);
                holder.removeIcon = (ImageView) convertView.findViewById(R.id.contact_icon_remove);
                holder.setAdminIcon = (ImageView) convertView.findViewById(R.id.contact_icon_set_admin);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.contact_select_icon);
                holder.selectHint = (TextView) convertView.findViewById(R.id.contact_select_hint);
                holder.inviteBtn = (Button) convertView.findViewById(R.id.contact_invite_btn);
                holder.iconRoot = (LinearLayout) convertView.findViewById(R.id.contact_icon_root);
                holder.infoRoot = (RelativeLayout) convertView.findViewById(R.id.info_root);
                holder.expandRoot = (RelativeLayout) convertView.findViewById(R.id.expand_root);
                holder.deviceFrom = (ImageView) convertView.findViewById(R.id.device_from);
                holder.infoBtn = (ImageView) convertView.findViewById(R.id.info_btn);
                holder.workTime = (TextView) convertView.findViewById(R.id.work_time);
                holder.workContent = (TextView) convertView.findViewById(R.id.work_content);
                holder.quickReplyBtn = (TextView) convertView.findViewById(R.id.quick_replay_btn);
                holder.likeBtn = (ImageView) convertView.findViewById(R.id.task_like);
                holder.dislikeBtn = (ImageView) convertView.findViewById(R.id.task_dislike);
                holder.middleBtn = (ImageView) convertView.findViewById(R.id.task_middle);
                holder.adminBadge = (ImageView) convertView.findViewById(R.id.admin_ico);
                convertView.setTag(holder);
            }
            else
            {
            	holder = (MemberViewHolder) convertView.getTag();
            }
            
            final GroupUser member = (GroupUser) getItem(position);
            // Members without a work entry get null here, which the helper methods treat as no
            // work.
            final WorksInOneDayContent work = workByUserId.get(member.getUser_id());
            setDeviceIcon(holder.deviceFrom, work);
            // The admin badge follows the manager list in the current session user's getCom_info,
            // not the member's group role.
            if(UserSession.getCurrentUser().getCom_info().getManagers().contains(member.getUser_id()))
            {
            	holder.adminBadge.setVisibility(View.VISIBLE);
            }
            else
            {
            	holder.adminBadge.setVisibility(View.GONE);
            }
            
            holder.selectIcon.setVisibility(View.GONE);
            holder.selectHint.setVisibility(View.GONE);
            holder.inviteBtn.setVisibility(View.GONE);
            
            holder.avatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					ActivityNavigator.openChat((Activity)activity, member.getUser_id(),member.getNickname(),member.getAvatar(), (GroupFileListContent.GroupFileContent) null, "");
				}
			});
            
            // Any positive user_role shows the admin icon, as long as showAdminIcon is on.
            if (member.getUser_role() > 0 && showAdminIcon) {
            	holder.adminIcon.setVisibility(View.VISIBLE);
			}else {
				holder.adminIcon.setVisibility(View.INVISIBLE);
			}
            
            final RelativeLayout expandRoot = holder.expandRoot;
            // Measuring first gives a collapsed row the height it needs for its negative bottom
            // margin.
            expandRoot.measure(0, 0);
            // An expanded row shows the work start time, the vote buttons and the info button.
            // bindVoteButtons and the content click read work directly, so this branch needs a
            // work entry for the member.
            if (member.isExpend()) {
            	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) expandRoot.getLayoutParams();
            	layoutParams.bottomMargin = 0;
            	expandRoot.setVisibility(View.VISIBLE);
            	holder.infoBtn.setVisibility(View.VISIBLE);
            	setWorkText(holder.workTime, holder.workContent, work, true);
            	bindVoteButtons(holder, work);
            	holder.infoBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						ActivityNavigator.openUserInfo(activity, member);
					}
				});
            	
            	holder.workContent.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						ActivityNavigator.openTaskDetail(activity, work.getTask_id());
					}
				});
            	
            	holder.quickReplyBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						EditPopup popup = new EditPopup(activity, work);
						popup.show();
					}
				});
            }
            else {
            	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) expandRoot.getLayoutParams();
            	// Collapsed rows sit at minus their measured height, which is the start value
            	// ExpandAnimation expands from.
            	layoutParams.bottomMargin = expandRoot.getMeasuredHeight() * -1;
            	expandRoot.setVisibility(View.GONE);
            	holder.infoBtn.setVisibility(View.GONE);
            	setWorkText(holder.workTime, holder.workContent, work, false);
			}
            
            final MemberViewHolder finalHolder = holder;
            holder.infoRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// A tap toggles the expand area only when the member has a work entry with
					// can_view "true"; otherwise it opens the member's info page.
					if(work != null && work.getCan_view().equals("true"))
					{
						toggleExpand(expandRoot, finalHolder, member, work, position);
					}
					else
					{
						ActivityNavigator.openUserInfo(activity, member);
					}
				}
			});
            
            bindMemberButtons(holder, member);
            
            ImageLoader.getInstance().displayImage(member.getAvatar(), holder.avatar, ImageOptions.getAvatarOptions(), activity.imageLoadingListener);
            
            return convertView;
        }
        
        /**
         * With can_view "true", the time view shows the start time when expanded and the content
         * when collapsed. With "false" it shows a fixed working label. With no entry it is hidden.
         * getCan_view must be non-null whenever work is present.
         */
        private void setWorkText(TextView workTime,TextView workContent ,WorksInOneDayContent work, boolean isExpand) {
        	if(work != null && work.getCan_view().equals("true"))
			{
				workTime.setVisibility(View.VISIBLE);
				if (isExpand) {
					workTime.setText(work.getStart());
				} else {
					workTime.setText(work.getContent());
				}
				workContent.setText(work.getContent());
			} 
        	else if (work != null && work.getCan_view().equals("false")) {
        		workTime.setVisibility(View.VISIBLE);
        		workTime.setText("工作中...");
				workContent.setText(work.getContent());
			}
        	else
			{
				workTime.setVisibility(View.GONE);
			}
		}
        
        /**
         * A non-empty source of WEB or PC shows the PC icon and any other value the phone icon; no
         * work entry or an empty source hides the icon.
         */
        private void setDeviceIcon(ImageView deviceIcon, WorksInOneDayContent work) {
        	if (work != null && work.getFrom() != null && !work.getFrom().equals("")) {
        		deviceIcon.setVisibility(View.VISIBLE);
				if (work.getFrom().equals("WEB")) {
					deviceIcon.setImageResource(R.drawable.workmates_pc_ico);
				} else if (work.getFrom().equals("PC")) {
					deviceIcon.setImageResource(R.drawable.workmates_pc_ico);
				} else {
					deviceIcon.setImageResource(R.drawable.workmates_phone_ico);
				}
			} else {
				deviceIcon.setVisibility(View.GONE);
			}
		}
        
        /**
         * Does nothing while an animation runs. If another row's expand area is open and this
         * position counts as visible, only that area is collapsed and this tap expands nothing.
         * Otherwise this row's own area is animated: it collapses if open and expands if shut,
         * switching to the start-time text first when expanding. The listener flips the member's
         * flag when the animation ends.
         */
        private void toggleExpand( RelativeLayout expandRoot, MemberViewHolder holder, GroupUser member, WorksInOneDayContent work, int position) {
        	if(animationIdle)
			{
				//进行展开动画
				if ( isItemVisible(position) && expandedView != null && expandedView != expandRoot && expandedView.getVisibility() == View.VISIBLE) {
					ExpandAnimation exp = new ExpandAnimation(expandedView, 500);
					exp.setAnimationListener(new ExpandAnimationListener(expandedUser));
					expandedView.startAnimation(exp);
				} 
				else {
					if(!member.isExpend())
					{
						setWorkText(holder.workTime, holder.workContent, work, true);
					}
					ExpandAnimation exp = new ExpandAnimation(expandRoot, 500);
					exp.setAnimationListener(new ExpandAnimationListener(member));
					expandRoot.startAnimation(exp);
				}
			}
        }
        
        /**
         * Sets the name and the operation icons. Without group info, or with showOperate off, the
         * whole icon area is hidden. Otherwise the remove icon is hidden and the admin toggle
         * shows set-admin for role 0 and remove-admin for role 2, where the name also gets a
         * suffix.
         */
        private void bindMemberButtons(MemberViewHolder holder, final GroupUser member) {
        	holder.nameText.setText(member.getNickname());
        	if(noGroupInfo || !showOperate)
        	{
                holder.iconRoot.setVisibility(View.GONE);
        	}
        	else
        	{
                holder.removeIcon.setVisibility(View.GONE);
	        	holder.setAdminIcon.setVisibility(View.VISIBLE);
	        	if(member.getUser_role() == 0)
	        	{
	        		holder.setAdminIcon.setImageResource(R.drawable.icon_set_admin);
	        	}
	        	else if(member.getUser_role() == 2)
	        	{
	        		holder.setAdminIcon.setImageResource(R.drawable.icon_remove_admin);
	        		holder.nameText.setText(member.getNickname()+"(负责人)");;
	        	}
        	}
        	
        	holder.removeIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					showMemberAction(ACTION_DELETE, member);
				}
			});
        	
        	// The role is read at tap time, so after a successful action the next tap offers the
        	// opposite action.
        	holder.setAdminIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if(member.getUser_role() == 0)
					{
						showMemberAction(ACTION_SET_ADMIN, member);
					}
					else
					{
						showMemberAction(ACTION_REMOVE_ADMIN, member);
					}
				}
			});
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // TYPE_ITEM and TYPE_SECTION_HEADER
            return 2;
        }
        
        /**
         * Chooses the row kind from the same section walk that getItem uses.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	int type = getItemViewType(position);
        	if (type == 0) {
        		return getSectionView(position, convertView);
        	} else if (type == 1) {
        		return getMemberView(position, convertView);
        	}
            return null;
        }
        
        /**
         * Uses the same subtraction walk as getItem: offset 0 in a section is a header (0) and any
         * later offset a member (1). No sections, or a position past the end, gives 2.
         */
        @Override
        public int getItemViewType(int position) {
        	if(sections == null || sections.size() == 0)
			{
				return 2;
			}
        	for (MemberSection section : sections) {
                if (position == 0) {
                	return 0;
                }
                
                int size = 0;
                if(section.getMembers() != null && !section.getMembers().isEmpty())
        		{
    				size = section.getMembers().size() + 1;
        		}
                
                if (position < size) {
                	return 1;
                }
                position -= size;
            }
            return 2;
        }
        
        /**
         * Finds the title's index in sectionKeys, then adds up the spans (members plus header) of
         * all earlier sections. E.g. with A(2), C(1), D(4) and title "D", index 2 gives (2 + 1) +
         * (1 + 1) = 5. A title missing from sectionKeys falls back to index 0, which is position
         * 0.
         */
        public int getSectionPosition(String section)
        {
        	int sectionIndex = 0;
        	for(int i=0;i<sectionKeys.size();i++)
        	{
        		if(sectionKeys.get(i) != null && sectionKeys.get(i).equals(section))
        		{
        			sectionIndex = i;
        			break;
        		}
        	}
            // return the position of the beginning of the specified section
            int position = 0;
            // An index beyond the adapter's section list also gives position 0.
            if(sections == null || sectionIndex >= sections.size())
    		{
    			return position;
    		}
            
            for (int i = 0; i < sectionIndex; i++ ) {
            	if(sections.get(i).getMembers() != null)
            	{
            		position += (sections.get(i).getMembers().size() + 1);
            	}
            }
            return position;
        }
        
        /**
         * Marks an animation as running for toggleExpand and updates the expand flags when the
         * animation finishes.
         */
        class ExpandAnimationListener implements Animation.AnimationListener {
        	
        	private GroupUser member;
        	
        	public ExpandAnimationListener(GroupUser member) {
        		this.member = member;
			}
			
			@Override
			public void onAnimationStart(Animation animation) {
				GroupMemberManageFragment.this.animationIdle = false;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Flips the animated member's flag. If that expanded a different member than the
				// tracked one, the earlier member is marked collapsed, so its row draws collapsed
				// on the next redraw.
				member.setExpend(!member.isExpend());
				
				if(member.isExpend() && GroupMemberManageFragment.this.expandedUser != null &&
						!GroupMemberManageFragment.this.expandedUser.getUser_id().equals(member.getUser_id()))
				{
					GroupMemberManageFragment.this.expandedUser.setExpend(false);
				}
				
				GroupMemberManageFragment.this.expandedUser = member;
				GroupMemberManageFragment.this.animationIdle = true;
				
				// A full redraw applies the flags through the expanded and collapsed branches of
				// getMemberView.
				MemberAdapter.this.notifyDataSetChanged();
			}
		}
        
        /**
         * Caches a member row's views; stored as that row's tag.
         */
        public class MemberViewHolder
    	{
    		CircleAvatar avatar;
    		ImageView adminIcon;
    		TextView nameText;
    		ImageView removeIcon;
    		ImageView setAdminIcon;
    		TextView roleText;
    		ImageView selectIcon;
    		TextView selectHint;
    		Button inviteBtn;
    		LinearLayout iconRoot;
    		RelativeLayout infoRoot;
    		RelativeLayout expandRoot;
    		ImageView deviceFrom;
    		ImageView infoBtn;
    		TextView workTime;
    		TextView workContent;
    		TextView quickReplyBtn;
    		ImageView likeBtn;
    		ImageView dislikeBtn;
    		ImageView middleBtn;
    		ImageView adminBadge;
    	}
    	
    	/**
    	 * A title plus a member list; the list object is shared with the matching userSections
    	 * entry built in filterMembers.
    	 */
    	public class MemberSection
    	{
    		String title = "";
    		ArrayList<GroupUser> members = null;
    		
    		MemberSection(String title, ArrayList<GroupUser> members)
    		{
    			this.title = title;
    			this.members = members;
    		}

    		public String getTitle() {
    			return this.title;
    		}

    		public void setTitle(String title) {
    			this.title = title;
    		}

    		public ArrayList<GroupUser> getMembers() {
    			return members;
    		}

    		public void setMembers(ArrayList<GroupUser> members) {
    			this.members = members;
    		}
    	}
    }
	
    /**
     * Compares against the range recorded by the scroll listener, with both bounds exclusive, so
     * the first visible row itself counts as not visible; e.g. first 3 and last 8 accept only 4 to
     * 7. Before any scroll callback both are -1 and no position passes.
     */
    public boolean isItemVisible(final int position) {
        return (position > firstVisibleItem && position < lastVisibleItem ); //这个只是判断是否已经显示到界面上
    }
    
    private int firstVisibleItem = -1;
    
    private int lastVisibleItem = -1;
    
    /**
     * Fetches the department work board in the background. On the main thread it then stores each
     * non-null work entry in workByUserId by user id and redraws the list. A later entry for the
     * same user replaces an earlier one. A failed check or an empty result leaves the map
     * unchanged.
     */
    private class WorkBoardTask extends AsyncTask
	{
		private DepartmentWorkBoardContent boardResult = null;
		@Override
		protected Object doInBackground(Object... params) {
			boardResult = ApiClient.getDepartmentWorkBoard();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			
			// Cleared before the checks, so a later refreshData can start another fetch even after
			// a failure.
			workBoardTask = null;
			if(UiUtils.checkResult(boardResult, activity, false))
			{
				DepartmentWorkBoardContent.WorkBoardContent content = boardResult.getData();
				
				if(content == null || content.getWorks() == null || content.getWorks().isEmpty())
				{
					return;
				}
				for (WorksInOneDayContent WorksInOneDayContent : content.getWorks()) {
					if (WorksInOneDayContent != null) {
			 			workByUserId.put(WorksInOneDayContent.getUser_id(), WorksInOneDayContent);
					}
				}
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPreExecute() {
		}
	}
    
    /**
     * Drives the letter overlay: message 1 shows the letter and schedules message 0 one second
     * later to hide it. Removing any pending message 0 first restarts the one-second timer for
     * each new letter.
     */
    private Handler toastHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0)
			{
				sideBarSelect.setVisibility(View.INVISIBLE);
			}
			else if(msg.what == 1)
			{
				toastHandler.removeMessages(0);
				
				String str = (String) msg.obj;
				sideBarSelect.setText(str);
				sideBarSelect.setVisibility(View.VISIBLE);
				toastHandler.sendEmptyMessageDelayed(0, 1000);
			}
		}
    	
    };
    
    /**
     * Jumps only when the touched letter is a key of userSections, meaning it has members under
     * the current filter; other letters do nothing. The adapter supplies the header position, and
     * a message to toastHandler shows the letter.
     */
    private void scrollToSection(String section) {
    	if (section != null && userSections.size() > 0) {
    		Iterator<String> it = userSections.keySet().iterator();
    		while (it.hasNext()) {
    			String key = it.next();
    			if (section.equals(key)) {
    				int position = adapter.getSectionPosition(section);
    				memberListView.setSelection(position);
    				
    				Message msg = toastHandler.obtainMessage();
    				msg.what = 1;
    				msg.obj = section;
    				toastHandler.sendMessage(msg);
    				break;
    			}
    		}
    	}
    }
    
    /**
     * Asks for confirmation with a message built from the action and the nickname; only the
     * positive button starts MemberActionTask, on BaseRequestTask's executor. An unknown type
     * leaves the message empty.
     */
    public void showMemberAction(final int type, final GroupUser user) {
    	String message = "";
    	if(type == ACTION_DELETE)
    	{
    		message = "确定删除成员" + user.getNickname() + "?"; 
    	}
    	else if(type == ACTION_REMOVE_ADMIN)
    	{
    		message = "确定移除" + user.getNickname() + "的管理员身份?"; 
    	}
    	else if(type == ACTION_SET_ADMIN)
    	{
    		message = "确定提升" + user.getNickname() + "为管理员?"; 
    	}
    	
		DialogUtils2.createTitledBuilder(activity, message)  
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
        	@Override  
        	public void onClick(DialogInterface dialog, int which) {  
        		new MemberActionTask(type, user).executeOnExecutor(BaseRequestTask.EXECUTOR);
        	}
        })  
        .setNegativeButton("取消",
            new DialogInterface.OnClickListener() {  
        	@Override  
        	public void onClick(DialogInterface dialog, int which) {  
        	}  
        }).create().show();  
    }
    
    /**
     * Runs one member admin action on the group in groupId as the logged-in user, with a
     * non-cancelable progress dialog shown meanwhile. On success a deletion is removed from
     * groupInfo's users, from DataService and from the adapter, and an admin change sets the role
     * to 2 or 0. The list is then redrawn and the groups are saved.
     */
    public class MemberActionTask extends AsyncTask<Void, Void, Void> 
    {
    	private BaseContent result = null;
    	private int action;
    	private GroupUser member = null;
    	private ProgressDialog progressDialog = null;
    	
    	MemberActionTask(int type, GroupUser user)
    	{
    		action = type;
    		member = user;
    	}
    	
    	@Override
        protected Void doInBackground(Void... params) {
    		if(action == ACTION_DELETE)
    		{
    			result = ApiClient.deleteGroupMember(activity.loginUser.getId(), activity.loginUser.getToken(), groupId, member.getUser_id());
    		}
    		else if(action == ACTION_REMOVE_ADMIN)
    		{
    			result = ApiClient.removeGroupAdmin(activity.loginUser.getId(), activity.loginUser.getToken(), groupId, member.getUser_id());
    		}
    		else if(action == ACTION_SET_ADMIN)
    		{
    			result = ApiClient.setGroupAdmin(activity.loginUser.getId(), activity.loginUser.getToken(), groupId, member.getUser_id());
    		}
    		
    		return null;
    	}
    	
    	@Override
        protected void onPreExecute() {
    		super.onPreExecute();
    		progressDialog = DialogUtils.createProgressDialog(activity, "提交中...");
    		progressDialog.setCancelable(false);
    		progressDialog.show();
    	}
    	
    	@Override
        protected void onPostExecute(Void param) {
    		super.onPostExecute(param);
    		
    		// The dialog is closed before the result check, so it also goes away on failure.
    		progressDialog.cancel();
    		if (UiUtils.checkResult(result, activity, false)) {
    			if(action == ACTION_DELETE)
        		{
    				// Deletion reads groupInfo, so this path needs group info to be set.
    				groupInfo.getGroup_users().remove(member);
    				DataService.getInstance().removeGroupMember(member.getUser_id(),groupInfo.getGroup_id());
    				adapter.removeMember(member);
        		}
        		else if(action == ACTION_REMOVE_ADMIN)
        		{
        			// Roles 0 and 2 are the values that bindMemberButtons checks to choose the
        			// set-admin or remove-admin icon.
        			member.setUser_role(0);
        		}
        		else if(action == ACTION_SET_ADMIN)
        		{
        			member.setUser_role(2);
        		}
        		
        		adapter.notifyDataSetChanged();
        		DataService.getInstance().saveGroups(DataService.getInstance().getGroups());
			}
    	}
    }
    
    /**
     * An empty vote type shows all three buttons in their normal state, and each one starts a
     * VoteTask with its own vote name. A stored vote shows the matching button as pressed, and all
     * three buttons then only show a repeat-action toast.
     */
    private void bindVoteButtons(final MemberAdapter.MemberViewHolder holder, final WorksInOneDayContent work) {
		if(work.getVote_click_type().equals(""))
		{
			holder.likeBtn.setImageResource(R.drawable.chat_like_btn_n);
			holder.middleBtn.setImageResource(R.drawable.chat_question_btn_n);
			holder.dislikeBtn.setImageResource(R.drawable.chat_dislike_btn_n);
			holder.likeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					new VoteTask("task_vote_up", work, holder).execute();
				}
			});
			
			holder.dislikeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					new VoteTask("task_vote_down", work, holder).execute();
				}
			});
			
			holder.middleBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					new VoteTask("task_vote_middle", work, holder).execute();
				}
			});
			
		}
		else {
			if(work.getVote_click_type().equals("task_vote_up"))
			{
				holder.likeBtn.setImageResource(R.drawable.chat_like_btn_p);
			}else if (work.getVote_click_type().equals("task_vote_middle")) {
				holder.middleBtn.setImageResource(R.drawable.chat_question_btn_p);
			}
			else if (work.getVote_click_type().equals("task_vote_down")) {
				holder.dislikeBtn.setImageResource(R.drawable.chat_dislike_btn_p);
			}
			
			holder.likeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					UiUtils.showToast("请勿重复操作", 10);
					return;
				}
			});
			
			holder.dislikeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					UiUtils.showToast("请勿重复操作", 10);
					return;
				}
			});
			
			holder.middleBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					UiUtils.showToast("请勿重复操作", 10);
					return;
				}
			});
		}
	}
    
    /**
     * Submits one vote for the work entry's task, with a progress indicator shown by the host
     * activity until it finishes. On success with data, it stores the returned peer-to-peer
     * message, records the vote on the work entry and rebinds the buttons, which switches them to
     * the repeat-action toast. Success without data still shows the success toast but leaves the
     * buttons as they were.
     */
    private class VoteTask extends AsyncTask {
		
		private WorksInOneDayContent work;
		private String voteType;
		private MemberAdapter.MemberViewHolder holder;
		private ChatOperateContent result;
		public VoteTask(String voteType, WorksInOneDayContent work, MemberAdapter.MemberViewHolder holder) {
			this.voteType = voteType;
			this.work = work;
			this.holder = holder;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			result = ApiClient.voteTask(work.getTask_id(), voteType ,work.getUser_id());
			return null;
		}

		@Override
		protected void onPostExecute(Object object) {
			// Hides the progress shown in onPreExecute whatever the outcome.
			activity.hideProgress();

			if (UiUtils.checkResult(result, activity, false)) {
				if(result.getData() != null)
				{
					// The message key is "p2p_" followed by the message target; e.g. target u42
					// gives p2p_u42.
					DataService.getInstance().addMessage("p2p_"+result.getData().getP2p_msg().getTarget(), result.getData().getP2p_msg());
					work.setVote_click_type(voteType);
					bindVoteButtons(holder, work);
					
				}
				UiUtils.showToast("提交成功", 10);
			}else {
				UiUtils.showToast("提交失败", 10);
			}
			super.onPostExecute(object);
		}
		
		@Override
		protected void onPreExecute() {
			activity.showProgress();
			super.onPreExecute();
		};
	}
}
