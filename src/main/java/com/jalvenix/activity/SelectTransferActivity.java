/*
 * An Android activity for picking transfer receivers from candidate users whose ids arrive in the
 * launching Intent; it returns the chosen ids as its result. onCreate reads the extras, initViews
 * wires the views and both adapters, and refreshList then resolves the ids into GroupUser objects.
 * Those users are wrapped in one GroupInfo and drawn as an avatar grid by GroupListAdapter.
 * ContactListAdapter shows a filtered copy of the same users in a search overlay. Every selection
 * change goes through selectUser, deselectUser, selectGroup or deselectGroup, which keep the
 * selectedUsers map and the tokens in EditTokenView in step and refresh both lists.
 */
package com.jalvenix.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.BitmapLoader;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.EditTokenView;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SelectTransferActivity extends GroupsBaseActivity {
    /**
     * Values of the "INTENT_CHOOSE_ORGANIZATION_KEY" extra held in mode. NORMAL and ORGANIZATION
     * allow the add-member cell in the grid. SINGLE_SELECT enforces maxCount in selectUser.
     * REQUIRE_PHONE rejects users whose getPhoneno is empty.
     */
    public static final int MODE_NORMAL = 0;
    public final static int MODE_ORGANIZATION = 1;
    public static final int MODE_SINGLE_SELECT = 6;
    public static final int MODE_REQUIRE_PHONE = 7;

    /**
     * Passed as the last argument of every ImageLoader.displayImage call in both adapters.
     */
    public BitmapLoader displayOptions = new BitmapLoader();
    private TextView infoText;
    private LinearLayout titleLeftBtn;
    private TextView titleLeftText;
    private LinearLayout titleRightBtn;
    private TextView titleRightText;
    private EditTokenView tokenView;
    private LinearLayout topRoot;
    private ListView memberList;
    private LinearLayout searchLeftBtn;
    private LinearLayout searchRightBtn;
    private EditText searchEdit;
    private LinearLayout searchClearBtn;
    private ListView searchList;
    private RelativeLayout searchCover;
    /**
     * refreshList is the only writer and runs once from onCreate, so this list holds no entry (no
     * candidates) or exactly one.
     */
    private ArrayList<GroupInfoContent.GroupInfo> groups = new ArrayList<GroupInfoContent.GroupInfo>();
    /**
     * The single record of the selection, keyed by user id, so a user is held at most once. Tokens
     * in tokenView mirror this map, and HashMap order decides the order of the returned ids.
     */
    private HashMap<String, GroupUser> selectedUsers = new HashMap<String, GroupUser>();
    /**
     * Candidates resolved from jobOwnerIds. This is also the full set that filterContacts
     * searches.
     */
    private ArrayList<GroupUser> groupUsers = new ArrayList<GroupUser>();
    /**
     * Rebuilt by each filterContacts call and stays empty until the first one, e.g. when the
     * search overlay is opened.
     */
    private ArrayList<GroupUser> filteredUsers = new ArrayList<GroupUser>();
    private ArrayList<String> groupUserIds = null;
    private ArrayList<String> jobOwnerIds = null;
    private GroupListAdapter groupAdapter = null;
    private ContactListAdapter contactAdapter = null;
    /**
     * LIFO pool of member cells. The recycler listener fills it from scrapped rows, and
     * layoutMemberRows drains it before inflating new cells.
     */
    private ArrayList<View> recycledViews = new ArrayList<View>();
    private final static int MEMBERS_PER_ROW = 5;
    private int mode;
    /**
     * Default for the count extra. A value of -1 enables whole-group toggling on the group header;
     * in MODE_SINGLE_SELECT it caps how many users can be picked.
     */
    private int maxCount = 1;
    /**
     * Bottom margin applied below each group's avatar grid.
     */
    private int rowMargin = UiUtils.dipToPx(10.0F);
    private String userName;
    private String arrayName;

    /**
     * Overridden with an empty body, so any call to it on this activity shows nothing.
     */
    @Override
    public void setProgressVisible(boolean isVisible) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_transfer);
        // Candidate user ids. When this is null or empty, refreshList shows an explanatory footer
        // instead of a grid.
        jobOwnerIds = this.getIntent().getStringArrayListExtra("INTENT_JOB_OWNERS_KEY");
        groupUserIds = this.getIntent().getStringArrayListExtra("INTENT_GROUP_USER_LIST_KEY");
        // userName and arrayName together form the blue-highlighted header line, and userName also
        // appears in the footer text.
        userName = this.getIntent().getStringExtra("INTENT_GROUP_USER_NAME");
        arrayName = this.getIntent().getStringExtra("INTENT_GROUP_ARRARY_NAME");
        mode = this.getIntent().getIntExtra("INTENT_CHOOSE_ORGANIZATION_KEY", MODE_NORMAL);
        // Falls back to the current maxCount of 1 when the caller sends no count.
        int count = this.getIntent().getIntExtra("INTENT_GROUP_USER_COUNT_KEY", maxCount);
        maxCount = count;
        // initViews must run first because refreshList adds a footer to memberList and notifies
        // adapters that initViews creates.
        initViews();
        refreshList();
    }

    /**
     * Either adds the no-candidates footer or builds the single candidate group, then refreshes
     * both adapters.
     */
    private void refreshList() {
        if (jobOwnerIds == null || jobOwnerIds.isEmpty()) {
            View v = View.inflate(context, R.layout.transfer_foot_view, null);
            memberList.addFooterView(v);
            TextView textView = (TextView) v.findViewById(R.id.transfer_footview_option);
            // The span offset 17 on the next lines depends on the exact character count of this
            // literal prefix, so editing the prefix means updating that offset.
            String footString = "很抱歉，当前并未在组织架构中找到与" + userName + "具有相同部门的成员，请到“同事”中将承接人添加到以上部门";
            SpannableString spanString = new SpannableString(footString);
            // highlight the user name that follows the 17-character prefix
            spanString.setSpan(new ForegroundColorSpan(Color.BLUE), 17, 17 + userName.length(), 33);
            textView.setText(spanString);
        } else {
            if (jobOwnerIds != null) {
                for (String id : jobOwnerIds) {
                    // Ids that DataService cannot resolve are dropped, so groupUsers may hold
                    // fewer users than jobOwnerIds has ids.
                    GroupUser user = DataService.getInstance().getUserById(id);
                    if (user != null) {
                        groupUsers.add(user);
                    }
                }
            }
            // A fresh GroupInfo that carries only the member list becomes the one entry of groups.
            GroupInfoContent.GroupInfo jobOwner = new GroupInfoContent.GroupInfo();
            jobOwner.setGroup_users(groupUsers);
            groups.add(jobOwner);
        }
        groupAdapter.notifyDataSetChanged();
        // filteredUsers is still empty here, so the search list shows nothing until filterContacts
        // runs.
        contactAdapter.notifyDataSetChanged();
    }

    public void initViews() {
        infoText = (TextView) this.findViewById(R.id.member_info_show);
        SpannableString spanString = new SpannableString(userName + arrayName);
        // Only the first userName.length() characters, the name part, are coloured blue.
        spanString.setSpan(new ForegroundColorSpan(Color.BLUE), 0, userName.length(), 33);
        infoText.setText(spanString);
        titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titleRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects the ids in HashMap iteration order, returns them under
                // "INTENT_TRANFER_USER_ID_KEY" with result code 71, and closes the screen. The
                // list is empty if nothing was selected.
                ArrayList<GroupUser> users = getSelectedUsers();
                ArrayList<String> userIds = new ArrayList<String>();
                for (GroupUser u : users) {
                    userIds.add(u.getUser_id());
                }
                Intent intent = new Intent();
                intent.putStringArrayListExtra("INTENT_TRANFER_USER_ID_KEY", userIds);
                setResult(71, intent);
                finish();
            }
        });
        titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("选择接收人");
        titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("确定");
        tokenView = (EditTokenView) this.findViewById(R.id.token_root);
        topRoot = (LinearLayout) this.findViewById(R.id.top_root);
        memberList = (ListView) this.findViewById(R.id.member_list);
        tokenView.setup();
        // Tapping the token area opens the search overlay with an empty query, so filteredUsers is
        // refilled with every candidate before the keyboard appears.
        tokenView.setRootClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchCover.setVisibility(View.VISIBLE);
                searchEdit.setText("");
                filterContacts("");
                searchEdit.requestFocus();
                UiUtils.showKeyboard(SelectTransferActivity.this, searchEdit);
            }
        });
        // Both removing and tapping a token only open a confirmation dialog. The selection changes
        // only when its positive button is pressed.
        tokenView.setTokenListener(new EditTokenView.TokenListener() {
            @Override
            public void onTokenRemove(Object data) {
                if (data instanceof GroupUser) {
                    confirmRemoveUser((GroupUser) data);
                    // This refresh happens before the dialog is answered. deselectUser refreshes
                    // again once the user confirms.
                    groupAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onInputCleared() {

            }

            @Override
            public void onFilterChanged(String filter) {
                filterContacts(filter);
            }

            @Override
            public void onTokenClick(Object data) {
                GroupUser user = (GroupUser) data;
                confirmRemoveUser(user);
            }
        });
        // Queued on the view's message queue, so it runs after onCreate returns. It rebuilds
        // tokens from any existing selection, and addUserToken skips ids already shown.
        tokenView.post(new Runnable() {
            @Override
            public void run() {
                if (!selectedUsers.isEmpty()) {
                    ArrayList<GroupUser> selectlist = getSelectedUsers();
                    for (GroupUser u : selectlist) {
                        if (u instanceof GroupUser) {
                            addUserToken(u);
                        }
                    }
                }
            }
        });
        // The search overlay starts hidden and is shown only through the token area. Both title
        // buttons just hide it again and dismiss the keyboard.
        searchCover = (RelativeLayout) this.findViewById(R.id.search_cover);
        searchCover.setVisibility(View.GONE);
        searchLeftBtn = (LinearLayout) this.findViewById(R.id.search_titlebar_left_btn);
        searchLeftBtn.setVisibility(View.GONE);
        searchLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchCover.setVisibility(View.GONE);
                UiUtils.hideKeyboard(SelectTransferActivity.this, searchEdit);
            }
        });
        searchRightBtn = (LinearLayout) this.findViewById(R.id.search_titlebar_right_btn);
        searchRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchCover.setVisibility(View.GONE);
                UiUtils.hideKeyboard(SelectTransferActivity.this, searchEdit);
            }
        });
        searchEdit = (EditText) this.findViewById(R.id.search_edit);
        searchClearBtn = (LinearLayout) this.findViewById(R.id.search_clear_btn);
        searchClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text also fires afterTextChanged, which filters again with the same
                // empty query.
                searchEdit.setText("");
                filterContacts("");
            }
        });
        searchList = (ListView) this.findViewById(R.id.search_list);
        contactAdapter = new ContactListAdapter();
        searchList.setAdapter(contactAdapter);
        groupAdapter = new GroupListAdapter();
        memberList.setAdapter(groupAdapter);
        // When a group row scrolls off, its member cells are detached into recycledViews.
        // removeAllViews is required because Android throws if a view that still has a parent is
        // added to another container.
        memberList.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View v) {
                // return the member cells of a scrapped row to the reuse pool
                GroupListAdapter.GroupViewHolder holder = (GroupListAdapter.GroupViewHolder) v.getTag();
                if (holder.rowLayout != null) {
                    for (int i = 0; i < holder.rowLayout.getChildCount(); ++i) {
                        recycledViews.add(holder.rowLayout.getChildAt(i));
                    }
                    holder.rowLayout.removeAllViews();
                }
            }
        });
        // Every edit re-runs the filter with the full current text.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s0, int s1, int s2, int s3) {
            }

            @Override
            public void onTextChanged(CharSequence s0, int s1, int s2, int s3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                filterContacts(arg0.toString());
            }
        });
    }

    /**
     * Shows a titled confirmation that names the user. Only the positive button calls
     * deselectUser; the negative button leaves the selection untouched.
     */
    public void confirmRemoveUser(final GroupUser user) {
        DialogUtils2.createTitledBuilder(SelectTransferActivity.this, "确定移除\"" + user.getNickname() + "\"?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int i) {
                deselectUser(user);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * The check on the user id makes repeated calls harmless. The token stores the GroupUser as
     * its data, so TokenListener callbacks get the user back.
     */
    public void addUserToken(GroupUser user) {
        if (!tokenView.hasToken(user.getUser_id())) {
            final EditTokenView.Token token = new EditTokenView.Token();
            token.setName(user.getNickname());
            token.setData(user);
            token.setId(user.getUser_id());
            tokenView.addToken(token);
        }
    }

    /**
     * Case-insensitive substring match on nickname, then email, then phone. The else-if chain adds
     * a user at most once even when several fields match. Example: filter "AN" becomes "an" and
     * matches nickname "Dan". An empty filter copies all of groupUsers.
     */
    public void filterContacts(String filter) {
        filteredUsers.clear();
        if (filter.equals("")) {
            filteredUsers.addAll(groupUsers);
        } else {
            for (GroupUser u : groupUsers) {
                if (u.getNickname().toLowerCase().contains(filter.toLowerCase())) {
                    filteredUsers.add(u);
                } else if (u.getEmail().toLowerCase().contains(filter.toLowerCase())) {
                    filteredUsers.add(u);
                } else if (u.getPhone().toLowerCase().contains(filter.toLowerCase())) {
                    filteredUsers.add(u);
                }
            }
        }
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * If the user was not selected, the selection is left as it is, but both lists are still
     * refreshed.
     */
    private void deselectUser(GroupUser user) {
        if (selectedUsers.containsKey(user.getUser_id())) {
            tokenView.removeToken(user.getUser_id());
            selectedUsers.remove(user.getUser_id());
        }
        groupAdapter.notifyDataSetChanged();
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Adds every member not yet selected, without checking maxCount. In MODE_REQUIRE_PHONE,
     * members with an empty getPhoneno are skipped and collected. After the lists refresh, one
     * toast names them all through UiUtils.joinNicknames, followed by the message text.
     */
    private void selectGroup(GroupInfoContent.GroupInfo group) {
        ArrayList<GroupUser> failerPhone = null;
        for (GroupUser u : group.getGroup_users()) {
            if (!selectedUsers.containsKey(u.getUser_id())) {
                if (mode == MODE_REQUIRE_PHONE && TextUtils.isEmpty(u.getPhoneno())) {
                    if (failerPhone == null) {
                        failerPhone = new ArrayList<GroupUser>();
                    }
                    failerPhone.add(u);
                    continue;
                }
                selectedUsers.put(u.getUser_id(), u);
                addUserToken(u);
            }
        }
        groupAdapter.notifyDataSetChanged();
        contactAdapter.notifyDataSetChanged();
        if (mode == MODE_REQUIRE_PHONE && failerPhone != null) {
            String message = "无可用电话号码";
            message = UiUtils.joinNicknames(failerPhone) + message;
            UiUtils.showToast(message, 10);
        }
    }

    /**
     * Returns true for a group with no members, since the loop finds nothing unselected. The
     * result drives the header icon and the toggle tag.
     */
    private boolean isGroupAllSelected(GroupInfoContent.GroupInfo group) {
        for (GroupUser u : group.getGroup_users()) {
            if (!selectedUsers.containsKey(u.getUser_id())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a new list on each call, in HashMap key order.
     */
    private ArrayList<GroupUser> getSelectedUsers() {
        ArrayList<GroupUser> users = new ArrayList<GroupUser>();
        Iterator<String> iterator = selectedUsers.keySet().iterator();
        while (iterator.hasNext()) {
            String id = iterator.next();
            users.add(selectedUsers.get(id));
        }
        return users;
    }

    /**
     * Removes both the token and the map entry for each selected member, then refreshes both lists
     * once.
     */
    private void deselectGroup(GroupInfoContent.GroupInfo group) {
        for (GroupUser u : group.getGroup_users()) {
            if (selectedUsers.containsKey(u.getUser_id())) {
                tokenView.removeToken(u.getUser_id());
                selectedUsers.remove(u.getUser_id());
            }
        }
        groupAdapter.notifyDataSetChanged();
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * In MODE_SINGLE_SELECT with maxCount 1, the old pick is cleared first, so tapping B while A
     * is selected leaves only B. With a larger maxCount, e.g. 3 with 3 already selected, a toast
     * is shown and nothing changes. Other modes have no upper bound.
     */
    private void selectUser(final GroupUser user) {
        if (mode == MODE_SINGLE_SELECT) {
            if (maxCount == (1)) {
                selectedUsers.clear();
                tokenView.clearTokens();
            } else {
                if (maxCount == selectedUsers.size()) {
                    String message = "最多能选择" + maxCount + "位成员";
                    UiUtils.showToast(message, 10);
                    return;
                }
            }
        }
        if (!selectedUsers.containsKey(user.getUser_id())) {
            // In MODE_REQUIRE_PHONE, a user without a phone number is refused with a toast and is
            // not added.
            if (mode == MODE_REQUIRE_PHONE && TextUtils.isEmpty(user.getPhoneno())) {
                UiUtils.showToast("该联系人无可用电话号码", 10);
                return;
            }
            selectedUsers.put(user.getUser_id(), user);
            addUserToken(user);
        }
        groupAdapter.notifyDataSetChanged();
        contactAdapter.notifyDataSetChanged();
    }

    public class GroupHeaderHolder {
        TextView nameText;
        LinearLayout nameRoot;
        ImageView selectIcon;
        RelativeLayout rowLayout;
        int rowCount;
    }

    /**
     * Renders one list row per GroupInfo: a header with the group name and a select-all icon,
     * above a grid of member cells placed inside a RelativeLayout.
     */
    public class GroupListAdapter extends BaseAdapter {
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
            return 0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            GroupInfoContent.GroupInfo item = (GroupInfoContent.GroupInfo) getItem(arg0);
            GroupViewHolder holder;
            // The row count is recomputed on every bind because a reused row view may previously
            // have shown a group of a different size.
            final int rows = getRowCount(item);
            if (arg1 == null) {
                arg1 = getLayoutInflater().inflate(R.layout.listarray_select_group_user_head, null);
                holder = new GroupViewHolder();
                holder.nameText = (TextView) arg1.findViewById(R.id.group_name);
                holder.rowLayout = (RelativeLayout) arg1.findViewById(R.id.group_root);
                holder.nameRoot = (LinearLayout) arg1.findViewById(R.id.group_name_root);
                holder.selectIcon = (ImageView) arg1.findViewById(R.id.group_select_icon);
                // Called in both branches, since the recycler listener strips the cells from
                // scrapped rows and the grid must be rebuilt each time.
                layoutMemberRows(holder.rowLayout, rows);
                holder.rowCount = rows;
                arg1.setTag(holder);
            } else {
                holder = (GroupViewHolder) arg1.getTag();
                layoutMemberRows(holder.rowLayout, rows);
            }
            // Cell i shows member i. Example: 7 members give 2 rows and 10 cells; cells 0 to 6
            // show members, cell 7 may become the add cell, and cells 8 and 9 are hidden. With
            // exactly 5 members there is no cell 5, so no add cell appears.
            for (int i = 0; i < rows * MEMBERS_PER_ROW; ++i) {
                RelativeLayout memberLayout = (RelativeLayout) holder.rowLayout.getChildAt(i);
                CircleAvatar avatar = (CircleAvatar) memberLayout.findViewById(R.id.member_avatar);
                TextView nameText = (TextView) memberLayout.findViewById(R.id.member_name);
                ImageView selectIcon = (ImageView) memberLayout.findViewById(R.id.member_select_icon);
                // Reset because a reused cell may have had its icon hidden by the add-member
                // branch.
                selectIcon.setVisibility(View.VISIBLE);
                if (i < item.getGroup_users().size()) {
                    final GroupUser user = item.getGroup_users().get(i);
                    memberLayout.setVisibility(View.VISIBLE);
                    if (user != null) {
                        ImageLoader.getInstance().displayImage(user.getAvatar(), avatar, ImageOptions.getAvatarOptions(), displayOptions);
                        nameText.setText(user.getNickname());
                    } else {
                        avatar.setImageResource(R.drawable.avatar_null);
                    }
                    // Tapping a member's avatar toggles that member between selected and
                    // unselected.
                    avatar.setOnClickListener(new View.OnClickListener() {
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
                } else if (i == item.getGroup_users().size() && (mode == MODE_NORMAL || mode == MODE_ORGANIZATION) && canAddMember(item)) {
                    // the cell after the last member becomes an "add member" button
                    memberLayout.setVisibility(View.VISIBLE);
                    avatar.setImageResource(R.drawable.avatar_new);
                    selectIcon.setVisibility(View.INVISIBLE);
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the add-member screen for this group's id. Nothing on this
                            // screen reloads the list afterwards.
                            ActivityNavigator.toAddGroupMember(SelectTransferActivity.this, item.getGroup_id());
                        }
                    });
                    nameText.setText("");
                } else {
                    memberLayout.setVisibility(View.INVISIBLE);
                }
            }
            if (groups.size() == 1 && groups.get(0).getGroup_id().equals("")) {
                holder.nameRoot.setVisibility(View.GONE);
            } else {
                holder.nameRoot.setVisibility(View.VISIBLE);
            }
            if (item != null) {
                holder.nameText.setText(item.getGroup_name());
                // The tag records whether every member is already selected, so the header click
                // can decide between deselecting and selecting the group. It is set again on every
                // bind and so stays current.
                if (isGroupAllSelected(item)) {
                    holder.selectIcon.setImageResource(R.drawable.icon_all_selection_responsible);
                    holder.nameRoot.setTag(true);
                } else {
                    holder.selectIcon.setImageResource(R.drawable.icon_no_all_no_selection_responsible);
                    holder.nameRoot.setTag(false);
                }
                // selectGroup ignores maxCount, so whole-group toggling is wired up only when
                // maxCount is -1.
                if (maxCount == -1) {
                    holder.nameRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ((Boolean) v.getTag()) {
                                deselectGroup(item);
                            } else {
                                selectGroup(item);
                            }
                            notifyDataSetChanged();
                        }
                    });
                }
            }
            return arg1;
        }

        /**
         * Adding is allowed for groups marked "no_group" or when the current user is an
         * organization manager. Otherwise, the role string returned by getParentUserRole must
         * equal "2".
         */
        private boolean canAddMember(GroupInfoContent.GroupInfo item) {
            boolean canAdd = true;
            if (!item.getGroup_special().equals("no_group") && !GroupsBaseActivity.currentUser.isOrganizationManager()) {
                final String adminOrMember = item.getParentUserRole(GroupsBaseActivity.currentUser.getId(), true);
                if (adminOrMember == null || !adminOrMember.equals("2")) {
                    canAdd = false;
                }
            }
            return canAdd;
        }

        /**
         * Ceiling division by MEMBERS_PER_ROW: 0 members give 0 rows, 10 give 2, and 11 give 3.
         */
        private int getRowCount(GroupInfoContent.GroupInfo item) {
            int count = item.getGroup_users().size();
            if (count % MEMBERS_PER_ROW == 0) {
                return count / MEMBERS_PER_ROW;
            } else {
                return count / MEMBERS_PER_ROW + 1;
            }
        }

        /**
         * Cell width is the content width divided by 5, and row height is that width plus 30dp.
         * Cells come from the pool or are freshly inflated and are placed by margins. Example:
         * with a 120px cell and 10dp equal to 30px, column 2 gets a left margin of 240 + 90 =
         * 330px. The container's params must be LinearLayout.LayoutParams because of the cast
         * below.
         */
        public void layoutMemberRows(RelativeLayout rowContainer, int rowCount) {
            int avatarSize = (UiUtils.getContentWidth((Context) SelectTransferActivity.this, 60)) / MEMBERS_PER_ROW;
            int rowSize = avatarSize + UiUtils.dipToPx(30.0F);
            // The container is emptied so the cells added below are its only children, in
            // row-major order, which matches the index getView uses.
            rowContainer.removeAllViews();
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rowContainer.getLayoutParams();
            lp.height = rowCount * rowSize;
            lp.bottomMargin = rowMargin;
            rowContainer.setLayoutParams(lp);
            for (int row = 0; row < rowCount; ++row) {
                for (int col = 0; col < MEMBERS_PER_ROW; ++col) {
                    RelativeLayout memberLayout = null;
                    if (recycledViews.size() != 0) {
                        // Takes the most recently pooled cell.
                        memberLayout = (RelativeLayout) recycledViews.remove(recycledViews.size() - 1);
                    }
                    if (memberLayout == null) {
                        memberLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.listarray_organization_member_item, null, false);
                    }
                    CircleAvatar avatar = (CircleAvatar) memberLayout.findViewById(R.id.member_avatar);
                    ViewGroup.LayoutParams avatarLp = avatar.getLayoutParams();
                    avatarLp.width = avatarSize;
                    avatarLp.height = avatarSize;
                    avatar.setLayoutParams(avatarLp);
                    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(avatarSize, rowSize);
                    lp1.leftMargin = avatarSize * col + UiUtils.dipToPx(10.0F) * (col + 1);
                    lp1.topMargin = avatarSize * row + UiUtils.dipToPx(30.0F) * row;
                    memberLayout.setLayoutParams(lp1);
                    rowContainer.addView(memberLayout);
                }
            }
        }

        /**
         * Set as the tag of each group row view. The recycler listener reads its rowLayout to
         * reclaim cells.
         */
        public class GroupViewHolder {
            TextView nameText;
            LinearLayout nameRoot;
            ImageView selectIcon;
            RelativeLayout rowLayout;
            int rowCount;
        }

    }

    /**
     * Backs the search overlay list with filteredUsers, one row per matching candidate.
     */
    public class ContactListAdapter extends BaseAdapter {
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

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            ContactViewHolder holder;
            if (arg1 == null) {
                arg1 = getLayoutInflater().inflate(R.layout.contact_listarry, null);
                holder = new ContactViewHolder();
                holder.avatarView = (ImageView) arg1.findViewById(R.id.contact_avatar);
                holder.nameText = (TextView) arg1.findViewById(R.id.contact_name);
                holder.infoText = (TextView) arg1.findViewById(R.id.contact_info);
                holder.selectIcon = (ImageView) arg1.findViewById(R.id.contact_select_icon);
                holder.frontLayout = (RelativeLayout) arg1.findViewById(R.id.front);
                holder.selectHint = (TextView) arg1.findViewById(R.id.contact_select_hint);
                holder.operateHint = (TextView) arg1.findViewById(R.id.contact_operate_hint);
                arg1.setTag(holder);
            } else {
                holder = (ContactViewHolder) arg1.getTag();
            }
            // Bound after the holder lookup, so a reused row always gets the data for its current
            // position.
            final GroupUser user = (GroupUser) getItem(arg0);
            holder.nameText.setText(user.getNickname());
            holder.infoText.setText(user.getGroup_hint());
            ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatarView, ImageOptions.getAvatarOptions(), displayOptions);
            // The hint views are always hidden and the selection icon is always shown on this
            // screen.
            holder.selectHint.setVisibility(View.GONE);
            holder.operateHint.setVisibility(View.GONE);
            holder.selectIcon.setVisibility(View.VISIBLE);
            if (selectedUsers.containsKey(user.getUser_id())) {
                holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
            } else {
                holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
            }
            // Tapping a row toggles selection. Each toggle refreshes both adapters, so the grid
            // and the search list show the same state.
            holder.frontLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedUsers.containsKey(user.getUser_id())) {
                        deselectUser(user);
                    } else {
                        selectUser(user);
                    }
                }
            });
            return arg1;
        }

        /**
         * Caches the row's child views, stored as the row's tag, to avoid repeated findViewById
         * calls.
         */
        public class ContactViewHolder {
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
