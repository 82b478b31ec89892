/*
 * Builds and draws a selectable organization tree of departments, members, projects and plain text
 * rows, on top of TreeViewAdapter, with an integer mode deciding what it shows. create() fills an
 * InMemoryTreeStateManager through populateTree, which adds mode-specific top rows and then walks
 * the root group recursively with addGroupChildren, lifting groups the user may see to the top
 * level when their ancestors are hidden. Rows are inflated once in createRowView and rebound by
 * updateView, which dispatches on the type of the node object. Taps reach handleItemClick, which
 * either forwards to the SelectionListener or calls toggleSelection; that method edits the
 * caller's selectedItems set in place, matching users and groups by id, then redraws and notifies
 * the listener.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.content.ContactFavContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.treeview.InMemoryTreeStateManager;
import com.jalvenix.custom.treeview.TreeBuilder;
import com.jalvenix.custom.treeview.TreeNode;
import com.jalvenix.custom.treeview.TreeNodeInfo;
import com.jalvenix.custom.treeview.TreeStateManager;
import com.jalvenix.custom.treeview.TreeViewAdapter;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class OrganizationSelectAdapter extends TreeViewAdapter<Object> {
    /**
     * Modes are compared by value everywhere. A mode decides which rows populateTree adds, how
     * each row type is drawn, and whether a tap selects, forwards to the listener or expands.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_MEMBER_CHECK = 1;
    /**
     * In toggleSelection, picking a "no_group" department clears every other choice, and picking
     * any other department removes the root's no-department group.
     */
    public static final int MODE_DEPARTMENT_PICK = 2;
    public static final int MODE_DISCUSS_MEMBERS =3;
    public static final int MODE_DEPARTMENT_MEMBERS = 4;
    public static final int MODE_LEADER_PICK = 5;//选择责任人
    /**
     * toggleSelection enforces the limit by counting presetItems plus selectedItems before it adds
     * a user.
     */
    public static final int MODE_ORG_MANAGER_PICK = 6;//选择企业管理员，最多6个
    public static final int MODE_GROUP_PICK = 7;
    public static final int MODE_CROSS_DEPT = 8;
    public static final int MODE_PROJECT_CREATE = 9;
    public static final int MODE_USER_GROUPS = 10;
    public static final int MODE_GROUP_CHILDREN = 11;
    /**
     * The tree gets an extra top row, a synthetic group with id "1", and selecting that row
     * selects every visible node.
     */
    public static final int MODE_ALL_ROOT = 12;
    public static final int MODE_APPROVER_A = 13;//选择审批人，单选
    public static final int MODE_APPROVER_B = 14;
    public static final int MODE_SUB_DEPT = 15;
    public static final int MODE_PROJECT_PRIVATE = 16;
    public static final int MODE_FAVORITE_PROJECT = 17;
    /**
     * populateTree roots the tree at the group of type "crm" instead of the organization root, and
     * every tap toggles selection.
     */
    public static final int MODE_CRM = 18;
    public static final int MODE_TYPE_19 = 19;
    public static final int MODE_TYPE_20 = 20;
    public static final int MODE_DEPARTMENT_ONLY = 21;
    public static final int MODE_TYPE_22 = 22;
    public static final int MODE_TYPE_23 = 23;
    public static final int MODE_TYPE_24 = 24;
    public static final int MODE_PERSONAL_ALL=26;
    public static final int MODE_PERSONAL_ALT = 25;
    /**
     * toggleSelection enforces the limit as presetItems plus selectedItems, with a toast and no
     * change once it is reached.
     */
    public static final int MODE_GROUP_MEMBERS = 27;//选择考勤管理员，最多3个
    public static final int MODE_APPROVER_PICK = 28;
    public static final int MODE_ORGANIZATION_MANAGER = 29;
    public static final int MODE_SUB_GROUP = 30;
    public static final int MODE_PROJECT_PICK = 31;
    public static final int MODE_CONTACT_PICK = 32;
    public static final int MODE_ATTENDANCE_ADMIN = 33;

    /**
     * Static, so it is shared by every adapter instance. Only populateTree assigns it, and only in
     * MODE_ALL_ROOT when the user is a manager or a root member. The constructor copies it into
     * allGroupNode.
     */
    private static GroupInfoContent.GroupInfo allGroupInfo;
    private int mode = MODE_DEFAULT;
    /**
     * Items that already hold the role being picked. containsItem matches against them by id,
     * matching rows are drawn greyed or with a hint instead of a check icon, and their count is
     * included in the manager limits.
     */
    private ArrayList<Object> presetItems = new ArrayList<Object>();
    private SelectionListener selectionListener;
    /**
     * Owned by the caller and changed in place, so the caller sees every selection change without
     * a copy. Users and groups are matched by id through isSelected and updateSelection, not by
     * object identity.
     */
    private Set<Object> selectedItems;
    private BitmapLoader imageOptions;
    /**
     * Cached at construction and reloaded only by refresh(). bindUserRow, the MEMBER_CHECK drawing
     * and handleItemClick read this copy, while populateTree and other bind code read the session
     * profile directly.
     */
    private UserProfile userProfile = UserSession.getUserProfile();
    /**
     * Kept so that refresh() can rebuild the tree with the same "creator.groups.ids" filtering
     * that create() used.
     */
    private ExcelAppModuleContent.ApproverReferenceContent approverReference;
    private String filterText;
    /**
     * The synthetic id "1" group row. toggleSelection adds it once every other visible row is
     * selected and removes it when any department is deselected.
     */
    public GroupInfoContent.GroupInfo allGroupNode;

    /**
     * The tree state must be built before the adapter exists, because the private constructor
     * hands it to the superclass. In MODE_ALL_ROOT selectedItems must be non-null, since its size
     * is read. Example: the "全体" row plus three departments visible gives a count of 4, and three
     * preselected departments matches 4 - 1, so the "全体" node is added.
     */
    public static OrganizationSelectAdapter create(Activity context,
                                                  SelectionListener selectionListener, Set<Object> selectedItems,
                                                  int mode, String filterText, ArrayList<?> presetItems,
                                                  BitmapLoader imageOptions,
                                                  ExcelAppModuleContent.ApproverReferenceContent reference) {

        // Normalised so the stored filterText and later refresh() calls never carry null.
        if (filterText == null) {
            filterText = "";
        }

        // Each adapter gets its own in-memory tree state. refresh() later rebuilds into this same
        // instance.
        TreeStateManager<Object> theTree = new InMemoryTreeStateManager<Object>();
        populateTree(theTree, mode, filterText, reference);
        if (mode == MODE_ALL_ROOT) {
            // every department is already selected, so the "全体" node counts as selected too
            if (theTree.getVisibleCount()-1 == selectedItems.size()) {
                selectedItems.add(allGroupInfo);
            }
        }

        return new OrganizationSelectAdapter(context, selectionListener, selectedItems, theTree, mode, filterText, presetItems, imageOptions,
                reference);
    }

    private static final String FAVORITE_TITLE = "我收藏的项目";
    private static final String EMPTY_FAVORITE_HINT = "您还没有收藏的项目";
    private static final String DEPARTMENT_VIEW_TITLE = "按部门查看";

    /**
     * Fills the tree in three phases: top rows for the mode, then the organization hierarchy gated
     * by the user's role, then a trailing "个人" row for the cross-department and favourite modes.
     * If either the root group or the session profile is null, it leaves the tree cleared and
     * empty.
     */
    private static void populateTree(TreeStateManager<Object> theTree, int mode, String filterText,
                                    ExcelAppModuleContent.ApproverReferenceContent reference) {
        TreeBuilder<Object> treeBuilder;
        treeBuilder = new TreeBuilder<Object>(theTree);
        // Required because refresh() rebuilds into an existing tree. Without clearing, every node
        // would be added a second time.
        treeBuilder.clear();

        UserProfile userProfile = UserSession.getUserProfile();
        GroupInfoContent.GroupInfo rootGroupInfo = com.jalvenix.service.DataService.getInstance().getRootGroupInfo();
        // CRM mode replaces the organization root with the "crm" group. If no such group exists,
        // the null check below leaves the tree empty.
        if (mode == MODE_CRM) {
            rootGroupInfo = com.jalvenix.service.DataService.getInstance().getGroupByType("crm");
        }
        if (rootGroupInfo == null || userProfile == null) {
            return;
        }
        // MODE_DEFAULT and MODE_PERSONAL_ALT get no header rows and start directly with the
        // hierarchy.
        if (mode != MODE_DEFAULT && mode != MODE_PERSONAL_ALT) {
            if (mode == MODE_FAVORITE_PROJECT) {
                ArrayList<ProjectListContent.ProjectItemContent> allList = com.jalvenix.service.DataService.getInstance().getProjectList();

                ArrayList<ProjectListContent.ProjectItemContent> favList = new ArrayList<ProjectListContent.ProjectItemContent>();

                // Keeps projects that are not archived and are marked favourite. Both flags are
                // compared as "1" strings and must be non-null. A null project list simply yields
                // the empty hint.
                if(allList != null){
                    for (int i = 0; i < allList.size(); i++) {
                        ProjectListContent.ProjectItemContent item = allList.get(i);
                        if (!item.getIs_archive().equals("1")) {
                            if (item.getIs_fav().equals("1")) {
                                favList.add(item);
                            }
                        }
                    }
                }

                // The top rows in this mode are, in order: the favourites header, the favourite
                // projects or the empty hint, the department header, and the cross-department row.
                // bindTextRow draws the two headers as dividers, and getRowHeight gives them 24dp.
                treeBuilder.addNode(null, FAVORITE_TITLE, true);
                if (!favList.isEmpty()) {
                    for (int i = 0; i < favList.size(); i++) {
                        // Project rows sit at the top level with no children. updateView draws
                        // them through bindProjectItem.
                        treeBuilder.addNode(null, favList.get(i), false);
                    }
                } else {
                    treeBuilder.addNode(null, EMPTY_FAVORITE_HINT, true);
                }

                treeBuilder.addNode(null, DEPARTMENT_VIEW_TITLE, true);

                // A String row. Outside the default modes isNodeExpandable reports it as not
                // expandable, and handleItemClick forwards a tap on it to onNodeClicked.
                treeBuilder.addNode(null, "跨部门项目", false);
            } else if (mode == MODE_PROJECT_CREATE || mode == MODE_PROJECT_PRIVATE) {
                UserProfile userProfile1 = UserSession.getUserProfile();
                // The private "个人" row appears unless the company's extended config sets the
                // disable-private-job flag to "1". A missing company info or ext config counts as
                // allowed.
                if (userProfile1.getCom_info() == null || userProfile1.getCom_info().getExt_config() == null || !userProfile1.getCom_info().getExt_config().getDisable_create_private_job().equals("1")) {
                    treeBuilder.addNode(null, "个人", false);
                }
            } else if (((mode == MODE_ATTENDANCE_ADMIN || mode == MODE_ALL_ROOT)) && (userProfile.isOrganizationManager() || rootGroupInfo.getUser(userProfile.getId()) != null)) {
                if (mode == MODE_ALL_ROOT) {
                    allGroupInfo = new GroupInfoContent.GroupInfo();
                    // toggleSelection and the post-toggle checks recognise the select-all row by
                    // this group id "1", not by object identity.
                    allGroupInfo.setGroup_id("1");
                    allGroupInfo.setGroup_name("全体");
                    treeBuilder.addNode(null, allGroupInfo, true);
                }
            } else {
                if (mode == MODE_CROSS_DEPT) {
                    treeBuilder.addNode(null, "跨部门项目", false);
                }
            }
        }

        // The project modes show the hierarchy rooted at the root group only when the user has a
        // role in the root. Otherwise the root is skipped and its children are walked with a null
        // parent, so any groups the user may see become top-level rows.
        if ((mode != MODE_CROSS_DEPT && mode != MODE_PROJECT_CREATE && mode != MODE_PROJECT_PRIVATE && mode != MODE_FAVORITE_PROJECT)
                || rootGroupInfo.getUserRole(userProfile.getId()) != null) {
            // The user-groups and member-check modes need an organization manager or a department
            // admin (role "2") before the root row is shown.
            if ((mode != MODE_USER_GROUPS && mode != MODE_MEMBER_CHECK) || userProfile.isOrganizationManager()
                    || isDepartmentAdmin(rootGroupInfo, userProfile.getId())) {
                // Shows the root row and nests the whole hierarchy with its members beneath it.
                if (mode == MODE_GROUP_CHILDREN) {
                    treeBuilder.addNode(null, rootGroupInfo, true);

                    addGroupChildren(treeBuilder, rootGroupInfo, rootGroupInfo, mode, filterText, null);
                } else if (mode == MODE_CRM && !hasParentRole(rootGroupInfo, userProfile.getId(), true)) {
                    addGroupChildren(treeBuilder, rootGroupInfo, null, mode, filterText, null);
                } else if ((mode != MODE_ATTENDANCE_ADMIN && mode != MODE_ALL_ROOT)
                        || userProfile.isOrganizationManager() || hasParentRole(rootGroupInfo, userProfile.getId(), true)) {
                    // With the "creator.groups.ids" reference, the root row appears only when the
                    // user is a direct member of it. Children are still walked either way.
                    if (reference != null && reference.getLogic().equals("creator.groups.ids")) {
                        if (rootGroupInfo.getUser(userProfile.getId()) != null) {
                            treeBuilder.addNode(null, rootGroupInfo, true);
                        }
                    } else {
                        treeBuilder.addNode(null, rootGroupInfo, true);
                    }
                    addGroupChildren(treeBuilder, rootGroupInfo, rootGroupInfo, mode, filterText, reference);
                } else {
                    addGroupChildren(treeBuilder, rootGroupInfo, null, mode, filterText, null);
                }
            } else {
                addGroupChildren(treeBuilder, rootGroupInfo, null, mode, filterText, null);
            }
        } else {
            addGroupChildren(treeBuilder, rootGroupInfo, null, mode, filterText, null);
        }

        // Cross-department and favourite modes add "个人" last, below the hierarchy, whereas the
        // project-create modes added it first. The same company-config flag suppresses it.
        if (mode == MODE_CROSS_DEPT || mode == MODE_FAVORITE_PROJECT) {
            UserProfile userProfile1 = UserSession.getUserProfile();
            if (userProfile1.getCom_info() == null || userProfile1.getCom_info().getExt_config() == null || !userProfile1.getCom_info().getExt_config().getDisable_create_private_job().equals("1")) {
                treeBuilder.addNode(null, "个人", false);
            }
        }

    }

    /**
     * Recursive walk that adds the members and subgroups of parent under parentObject. A null
     * parentObject attaches rows at the top level, which is how hidden groups are skipped while
     * the groups beneath them remain reachable. Example in MODE_CROSS_DEPT: if B has no role for
     * the user but its child C does, B is recursed with null and C becomes a top-level row with
     * its own children under it.
     */
    private static void addGroupChildren(TreeBuilder<Object> treeBuilder, GroupInfoContent.GroupInfo parent, Object parentObject, int mode, String filterText,
                                         ExcelAppModuleContent.ApproverReferenceContent reference) {
        UserProfile userProfile = UserSession.getUserProfile();
        // In member-listing modes every user of the group becomes a leaf under parentObject. A
        // null group user list adds nothing.
        if (mode == MODE_DISCUSS_MEMBERS || mode == MODE_DEFAULT || mode == MODE_DEPARTMENT_MEMBERS || mode == MODE_LEADER_PICK ||
                mode == MODE_ORG_MANAGER_PICK || mode == MODE_GROUP_PICK || mode == MODE_GROUP_CHILDREN || mode == MODE_APPROVER_A || mode == MODE_APPROVER_B || mode == MODE_PERSONAL_ALT || mode == MODE_GROUP_MEMBERS) {
            if(parent.getGroup_users() != null){
                for (GroupInfoContent.GroupUser user : parent.getGroup_users()) {
                    treeBuilder.addNode(parentObject, user, false);
                }
            }
        } else if (mode == MODE_CRM && parentObject != null) {
            if(parent.getGroup_users() != null){
                boolean isManagerOrUpOrg = parent.isCurGroupManagerOrUpGroupMem(userProfile.getId());
                for (GroupInfoContent.GroupUser user : parent.getGroup_users()) {
                    if (isManagerOrUpOrg) {
                        treeBuilder.addNode(parentObject, user, false);
                    } else if (user.getUser_id().equals(userProfile.getId())) {
                        treeBuilder.addNode(parentObject, user, false);
                    }
                }
            }
        }

        if (parent.getGroup_subs() != null) {
            for (GroupInfoContent.GroupInfo subGroup : parent.getGroup_subs()) {
                // getGroup_special must be non-null. MODE_MEMBER_CHECK drops a "no_group" subgroup
                // and its subtree. MODE_USER_GROUPS shows it as a row without descending into it.
                // Other modes treat it like any department.
                if (subGroup.getGroup_special().equals("no_group")) {
                    if (mode == MODE_MEMBER_CHECK) {
                        continue;
                    } else if (mode == MODE_USER_GROUPS) {
                        treeBuilder.addNode(parentObject, subGroup, true);
                        continue;
                    }
                }
                // Private-project mode hides departments the user is not a direct member of, but
                // still searches them for nested departments the user belongs to.
                if (mode == MODE_PROJECT_PRIVATE && subGroup.getUser(userProfile.getId()) == null) {
                    addGroupChildren(treeBuilder, subGroup, null, mode, filterText, reference);
                } else {
                    if (mode == MODE_CROSS_DEPT || mode == MODE_PROJECT_CREATE || mode == MODE_FAVORITE_PROJECT) {
                        if (subGroup.getParentUserRole(userProfile.getId(), true) == null) {
                            addGroupChildren(treeBuilder, subGroup, null, mode, filterText, reference);
                            continue;
                        }
                    }
                    if (mode == MODE_USER_GROUPS || mode == MODE_MEMBER_CHECK) {
                        // Without manager or department-admin rights on this subgroup, its row is
                        // hidden and its children are lifted instead.
                        if (!userProfile.isOrganizationManager() && !isDepartmentAdmin(subGroup, userProfile.getId())) {
                            addGroupChildren(treeBuilder, subGroup, null, mode, filterText, reference);
                            continue;
                        }
                    }
                    // Attendance-admin and all-root modes show a subgroup only to an organization
                    // manager or a user with a role there. Otherwise the search continues below
                    // it.
                    if ((mode == MODE_ATTENDANCE_ADMIN || mode == MODE_ALL_ROOT)
                            && !(userProfile.isOrganizationManager() || hasParentRole(subGroup, userProfile.getId(), true))) {
                        addGroupChildren(treeBuilder, subGroup, null, mode, filterText, reference);
                    } else {
                        if (mode == MODE_CRM && !hasParentRole(subGroup, userProfile.getId(), true)) {
                            addGroupChildren(treeBuilder, subGroup, null, mode, filterText, reference);
                            continue;
                        } else {
                            // With the "creator.groups.ids" reference, only subgroups the user
                            // directly belongs to are added, and always at the top level, so the
                            // visible list is flat rather than nested.
                            if (reference != null && reference.getLogic().equals("creator.groups.ids")) {
                                if (subGroup.getUser(userProfile.getId()) != null) {
                                    treeBuilder.addNode(null, subGroup, true);
                                }
                            } else {
                                treeBuilder.addNode(parentObject, subGroup, true);
                            }
                        }
                        // Recursing with the subgroup as parent nests its members and deeper
                        // groups under its row.
                        addGroupChildren(treeBuilder, subGroup, subGroup, mode, filterText, reference);
                    }
                }
            }
        }

    }

    /**
     * Holder for one inflated row layout that contains three alternative sections: the
     * organization row, the divider header and the project card. Each bind method shows one
     * section and hides the others. It is stored in the row's tag and also handed to
     * onCollectClicked so the listener can update the icons.
     */
    public class OrganizationViewHolder {
        RelativeLayout avatarRoot;
        ImageView avatar;
        ImageView adminIcon;
        TextView nameText;
        TextView hintText;
        RelativeLayout clickIcon;
        ImageView selectIcon;
        ImageView collectImage;
        RelativeLayout collectRoot;
        RelativeLayout organizationRoot;

        RelativeLayout dividerRoot;
        TextView dividerText;

        RelativeLayout collectProjectRoot;

        RelativeLayout projectRoot;
        LinearLayout projectCollectRoot;
        ImageView projectCollectIcon;
        TextView progressText;
        TextView projectNumText;
        TextView projectName;
        LinearLayout projectDivider;
        TextView groupNameText;

        TextView emptyHintText;
    }

    /**
     * Counts as department admin only when getParentUserRole returns "2". A null role gives false.
     */
    private static boolean isDepartmentAdmin(GroupInfoContent.GroupInfo group, String userId) {
        String role = group.getParentUserRole(userId, true);
        return role != null && role.equals("2");
    }

    /**
     * The result depends only on whether getParentUserRole(userId, true) returns a non-null role.
     */
    private static boolean hasParentRole(GroupInfoContent.GroupInfo group, String userId, boolean isCurGroup) {
        if (group.getParentUserRole(userId, true) != null) {
            return true;
        }
        return false;
    }

    /**
     * Reloads the session profile and rebuilds into the existing state manager with the stored
     * mode, filter and reference. populateTree clears the tree first; refreshTree then redraws it.
     */
    public void refresh() {
        userProfile = UserSession.getUserProfile();
        populateTree(getTree(), mode, filterText, approverReference);
        refreshTree();
    }

    /**
     * selectedItems is kept by reference, so the caller's set is changed directly. presetItems is
     * copied into the adapter's own list, so later changes to the caller's list are not seen.
     */
    private OrganizationSelectAdapter(Activity context, SelectionListener selectionListener, Set<Object> selectedItems,
                                      TreeStateManager<Object> treeStateManager, int mode, String filterText, ArrayList<?> presetItems,
                                      BitmapLoader imageOptions,
                                      ExcelAppModuleContent.ApproverReferenceContent reference) {
        super(context, treeStateManager, 1);
        this.selectionListener = selectionListener;
        this.selectedItems = selectedItems;
        this.mode = mode;
        this.imageOptions = imageOptions;
        this.filterText = filterText;
        this.approverReference = reference;
        if (presetItems != null) {
            this.presetItems.addAll(presetItems);
        }

        // Only these two modes use the select-all node, and they read it through allGroupNode
        // rather than the static field.
        if (this.mode == MODE_ALL_ROOT || mode == MODE_ATTENDANCE_ADMIN) {
            this.allGroupNode = allGroupInfo;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable across rebuilds or expansion changes.
        return position;
    }

    @Override
    public boolean isNodeExpandable(TreeNodeInfo<Object> node) {
        // Groups and projects report expandable. Users and favourite contacts never do. String
        // rows are expandable only in the default and personal-alt modes, where handleItemClick
        // also passes them to the superclass.
        boolean result = true;
        if (node.getId() instanceof String && mode != MODE_DEFAULT && mode != MODE_PERSONAL_ALT) {
            result = false;
        } else if (node.getId() instanceof GroupUser) {
            result = false;
        } else if (node.getId() instanceof ContactFavContent) {
            result = false;
        }
        return result;
    }

    @Override
    public Drawable getBackgroundDrawable(TreeNodeInfo<Object> node) {

        return null;
    }

    @Override
    public int getRowHeight(TreeNodeInfo<Object> node) {
        // The standard row is 55dp. In favourite mode only the two section headers shrink to 24dp,
        // matching the divider that bindTextRow shows for them.
        int height = UiUtils.dipToPx(55);
        if (node.getId() instanceof String && mode == MODE_FAVORITE_PROJECT) {
            String content = (String) node.getId();
            if (content.equals(DEPARTMENT_VIEW_TITLE) || content.equals(FAVORITE_TITLE)) {
                height = UiUtils.dipToPx(24);
            }
        }

        return height;
    }

    @Override
    public View createRowView(TreeNodeInfo<Object> node) {
        // A fresh view per created row. Its holder goes into the tag so updateView can rebind
        // recycled rows without looking the views up again.
        View res = getActivity().getLayoutInflater().inflate(R.layout.organization_listarray, null);
        OrganizationViewHolder holder = new OrganizationViewHolder();
        holder.avatar = (ImageView) res.findViewById(R.id.organization_avatar);
        holder.avatarRoot = (RelativeLayout) res.findViewById(R.id.organization_avatar_root);
        holder.adminIcon = (ImageView) res.findViewById(R.id.organization_avatar_admin_icon);
        holder.nameText = (TextView) res.findViewById(R.id.organization_name);
        holder.clickIcon = (RelativeLayout) res.findViewById(R.id.organization_click_icon);
        holder.selectIcon = (ImageView) res.findViewById(R.id.organization_select_icon);
        holder.hintText = (TextView) res.findViewById(R.id.organization_operate_hint);
        holder.collectRoot = (RelativeLayout) res.findViewById(R.id.organization_collection_root);
        holder.collectImage = (ImageView) res.findViewById(R.id.organization_collection_image);
        holder.organizationRoot = (RelativeLayout) res.findViewById(R.id.organization_root);

        holder.dividerRoot = (RelativeLayout) res.findViewById(R.id.divider_root);
        holder.dividerText = (TextView) res.findViewById(R.id.divider_text);

        holder.collectProjectRoot = (RelativeLayout) res.findViewById(R.id.collect_project_root);

        holder.projectRoot = (RelativeLayout) res.findViewById(R.id.project_root);
        holder.projectCollectRoot = (LinearLayout) res.findViewById(R.id.project_collect_root);
        holder.projectCollectIcon = (ImageView) res.findViewById(R.id.project_collect_icon);
        holder.progressText = (TextView) res.findViewById(R.id.project_progress_text);
        holder.projectNumText = (TextView) res.findViewById(R.id.project_num_text);
        holder.projectName = (TextView) res.findViewById(R.id.project_name);
        holder.projectDivider = (LinearLayout) res.findViewById(R.id.project_bottom_divider);

        holder.groupNameText = (TextView) res.findViewById(R.id.group_name);
        holder.emptyHintText = (TextView) res.findViewById(R.id.organization_empty_hint);

        res.setTag(holder);

        // Binding is shared with recycling, so a new row and a reused row are filled by the same
        // code.
        return updateView(res, node);
    }

    @Override
    public View updateView(View row, TreeNodeInfo<Object> node) {
        // Dispatches on the node object's runtime type. Objects of any other type return the row
        // unchanged. Because rows are reused, each bind method resets the visibility of every
        // section it does not use.
        if (node.getId() instanceof GroupInfoContent.GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) node.getId();
            bindGroupRow(row, node, groupInfo);
        } else if (node.getId() instanceof GroupInfoContent.GroupUser) {
            GroupUser userInfo = (GroupUser) node.getId();
            bindUserRow(row, node, userInfo);
        }else if (node.getId() instanceof String) {
            String content = (String) node.getId();
            bindTextRow(row, node, content);
        }else if(node.getId() instanceof ContactFavContent){
            ContactFavContent item = (ContactFavContent) node.getId();
            bindFavoriteContact(row,node,item);
        } else if (node.getId() instanceof ProjectItemContent) {
            ProjectItemContent projectItemContent = (ProjectItemContent) node.getId();
            bindProjectItem(row, node, projectItemContent);
        }
        return row;
    }

    /**
     * Draws a favourite contact as a group when its group id is non-empty, and otherwise as the
     * user named by another_uid. If that lookup returns null, the name and avatar are not set for
     * this binding.
     */
    private View bindFavoriteContact(View res,final TreeNodeInfo<Object> node, ContactFavContent item){
        final OrganizationViewHolder holder = (OrganizationViewHolder) res.getTag();
        holder.organizationRoot.setVisibility(View.VISIBLE);
        holder.dividerRoot.setVisibility(View.GONE);
        holder.collectProjectRoot.setVisibility(View.GONE);
        holder.adminIcon.setVisibility(View.GONE);
        holder.emptyHintText.setVisibility(View.GONE);
        holder.nameText.setVisibility(View.VISIBLE);

        if(!item.getGroup_id().equals("")){
            GroupInfo group = com.jalvenix.service.DataService.getInstance().getGroupById(item.getGroup_id());
            if(group != null){
                holder.nameText.setText(group.getGroup_name());
                ImageLoader.getInstance().displayImage(group.getGroup_pic(), holder.avatar, ImageOptions.getAvatarOptions(), imageOptions);
            }
        }else{
            GroupUser groupUser = com.jalvenix.service.DataService.getInstance().getGroupUser(item.getAnother_uid());
            if(groupUser != null){
                holder.nameText.setText(groupUser.getNickname());
                ImageLoader.getInstance().displayImage(groupUser.getAvatar(), holder.avatar, ImageOptions.getAvatarOptions(), imageOptions);
            }
        }

        // The star state is looked up again on every bind from DataService.isFavorite with both
        // ids, so it follows changes made elsewhere after the next redraw.
        if(com.jalvenix.service.DataService.getInstance().isFavorite(item.getGroup_id(), item.getAnother_uid())){
            holder.collectImage.setImageResource(R.drawable.icon_has_collect);
        }else{
            holder.collectImage.setImageResource(R.drawable.icon_not_collect);
        }

        // Set again on each bind because recycled rows must report the node they currently show,
        // not the one they were created for.
        holder.collectRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectionListener != null){
                    selectionListener.onCollectClicked(node,holder);
                }
            }
        });

        // For this one hard-coded user id the favourite toggle is hidden; every other contact
        // shows it.
        if(item.getAnother_uid().equals("52396ae0f5b787a72000000c")){
            holder.collectRoot.setVisibility(View.GONE);
        }else{
            holder.collectRoot.setVisibility(View.VISIBLE);
        }

        holder.avatarRoot.setVisibility(View.VISIBLE);
        holder.hintText.setVisibility(View.GONE);
        holder.clickIcon.setVisibility(View.GONE);
        holder.selectIcon.setVisibility(View.GONE);
        holder.nameText.setTextColor(0xFF333333);
        holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        holder.nameText.setPadding(0,0,0,0);
        return res;
    }

    /**
     * Shows only the project card. Its subtitle is built as HTML in two parts: a grey owner label
     * (the owner string for cross-department projects, "个人" with no source group, otherwise the
     * group name), then an optional status word. Example: group "Sales" with status "延期" renders
     * grey "Sales" followed by red "延期".
     */
    private View bindProjectItem(View res, final TreeNodeInfo<Object> node, ProjectItemContent projectItem) {
        final OrganizationViewHolder holder = (OrganizationViewHolder) res.getTag();

        holder.organizationRoot.setVisibility(View.GONE);
        holder.dividerRoot.setVisibility(View.GONE);
        holder.collectProjectRoot.setVisibility(View.VISIBLE);

        holder.projectName.setText(projectItem.getTitle());
        holder.projectCollectRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionListener != null) {
                    selectionListener.onCollectClicked(node, holder);
                }
            }
        });

        if (projectItem.getIs_fav().equals("1")) {
            holder.projectCollectIcon.setImageResource(R.drawable.icon_has_collect);
        } else {
            holder.projectCollectIcon.setImageResource(R.drawable.icon_not_collect);
        }

        // A progress value that cannot be parsed shows as 0.
        int percent = UiUtils.parseInt(projectItem.getProgress(), 0);
        holder.progressText.setText(percent + "");
        // Rendered as completed count over total count, for example "3/8".
        holder.projectNumText.setText(projectItem.getComplete_count() + "/" + projectItem.getTotal_count());
        holder.groupNameText.setVisibility(View.VISIBLE);
        String name = "";
        if (projectItem.getIs_crossdep().equals("true")) {
            name = "<font color=#AAAAAA>" + projectItem.getOwnerString() + "&nbsp" + "&nbsp" + "</font>";
        } else {
            if (projectItem.getFrom_group_id().equals("")) {
                name = "<font color=#AAAAAA>个人" + "&nbsp" + "&nbsp" + "</font>";
            } else {
                name = "<font color=#AAAAAA>" + projectItem.getFrom_group_name() + "&nbsp" + "&nbsp" + "</font>";
            }
        }

        if (projectItem.getProjectStatusText().equals("延期")) {
            name = name + "<font color=#FE6363>" + "延期" + "</font>";
        } else if (projectItem.getProjectStatusText().equals("未开始")) {
            name = name + "<font color=#AAAAAA>" + "未开始" + "</font>";
        }

        holder.groupNameText.setText(Html.fromHtml(name));

        return res;
    }

    /**
     * Plain text row. In favourite mode the two headers switch to the divider section and the
     * empty hint uses its own text view. In the default and personal-alt modes the title carries a
     * grey count.
     */
    private View bindTextRow(View res, TreeNodeInfo<Object> node, String title) {
        OrganizationViewHolder holder = (OrganizationViewHolder) res.getTag();
        holder.nameText.setText(title);
        holder.avatarRoot.setVisibility(View.GONE);
        holder.hintText.setVisibility(View.GONE);
        holder.clickIcon.setVisibility(View.GONE);
        holder.selectIcon.setVisibility(View.GONE);
        holder.collectRoot.setVisibility(View.GONE);
        holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        holder.nameText.setPadding(0, 0, 0, 0);
        holder.nameText.setTextColor(0xFF333333);

        holder.organizationRoot.setVisibility(View.VISIBLE);
        holder.dividerRoot.setVisibility(View.GONE);
        holder.collectProjectRoot.setVisibility(View.GONE);
        holder.emptyHintText.setVisibility(View.GONE);
        holder.nameText.setVisibility(View.VISIBLE);

        if (mode != MODE_DEFAULT && mode != MODE_PERSONAL_ALT) {
            if (mode == MODE_FAVORITE_PROJECT) {
                if (title.equals(DEPARTMENT_VIEW_TITLE) || title.equals(FAVORITE_TITLE)) {
                    holder.dividerRoot.setVisibility(View.VISIBLE);
                    holder.dividerText.setText(title);

                    holder.organizationRoot.setVisibility(View.GONE);
                } else if (title.equals(EMPTY_FAVORITE_HINT)) {
                    holder.emptyHintText.setVisibility(View.VISIBLE);
                    holder.emptyHintText.setText(title);
                    holder.nameText.setVisibility(View.GONE);
                }
            }
        } else {
            // The count is the contact list size plus one, so 12 contacts shows "(13)".
            // getContactList must return a non-null list.
            int count = com.jalvenix.service.DataService.getInstance().getContactList().size() + 1;
            holder.nameText.setText(Html.fromHtml(
                    "<font color=#333333>" + title +
                            "</font>" +
                            "<font color=#C1C1C1>" +
                            "(" + count + ")" +
                            "</font>"));
        }
        return res;
    }

    /**
     * Resets the row to a plain dark group name, then adds mode-specific controls: a check icon in
     * selection modes, greying in member-check mode, an arrow with a member count in browse modes,
     * and a member count in member-picking modes.
     */
    private View bindGroupRow(View res, final TreeNodeInfo<Object> node, GroupInfo group) {
        OrganizationViewHolder holder = (OrganizationViewHolder) res.getTag();
        holder.nameText.setText(group.getGroup_name());
        holder.avatarRoot.setVisibility(View.GONE);
        holder.nameText.setTextColor(0xFF333333);
        holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        holder.collectRoot.setVisibility(View.GONE);
        holder.clickIcon.setVisibility(View.GONE);
        holder.selectIcon.setVisibility(View.GONE);
        holder.hintText.setVisibility(View.GONE);

        holder.organizationRoot.setVisibility(View.VISIBLE);
        holder.dividerRoot.setVisibility(View.GONE);
        holder.collectProjectRoot.setVisibility(View.GONE);
        holder.emptyHintText.setVisibility(View.GONE);
        holder.nameText.setVisibility(View.VISIBLE);
        holder.nameText.setPadding(0, 0, 0, 0);

        UserProfile userProfile = UserSession.getUserProfile();

        // The check icon toggles selection directly, so a tap on the icon and a tap on the row
        // (through handleItemClick) lead to the same toggleSelection.
        if (mode == MODE_DEPARTMENT_PICK || mode == MODE_DEPARTMENT_ONLY || mode == MODE_PROJECT_PICK || mode == MODE_ALL_ROOT || mode == MODE_ATTENDANCE_ADMIN || mode == MODE_SUB_DEPT || mode == MODE_CRM || mode == MODE_ORGANIZATION_MANAGER) {
            holder.selectIcon.setVisibility(View.VISIBLE);
            holder.selectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(node);
                }
            });
            boolean isSelected = isSelected(node.getId());
            setCheckIcon(isSelected, holder.selectIcon);
            // INVISIBLE rather than GONE keeps the icon's space, so CRM rows stay aligned even
            // where the user cannot pick the group.
            if (mode == MODE_CRM && !group.isCurGroupManagerOrUpGroupMem(userProfile.getId())) {
                holder.selectIcon.setVisibility(View.INVISIBLE);
            }
        } else if (mode == MODE_MEMBER_CHECK) {
            String role = group.getParentUserRole(this.userProfile.getId(), true);
            if (containsItem(group)) {
                holder.nameText.setTextColor(0xFF999999);
            } else {
                if(this.userProfile.isOrganizationManager() || (role != null && role.equals("2"))){
                    holder.nameText.setTextColor(0xFF333333);
                }else{
                    holder.nameText.setTextColor(0xFF999999);
                }
            }
        } else if ((mode == MODE_DEFAULT) || (mode == MODE_GROUP_PICK) || (mode == MODE_PERSONAL_ALT)) {
            // Browse modes show an arrow that forwards to onNodeClicked. The count treats a null
            // member list as 0.
            holder.clickIcon.setVisibility(View.VISIBLE);
            holder.nameText.setText(Html.fromHtml(
                    "<font color=#333333>" + group.getGroup_name() +
                            "</font>" +
                            "<font color=#C1C1C1>" +
                            "(" + (group.getGroup_users() == null ? 0 : group.getGroup_users().size()) + ")" +
                            "</font>"));
            holder.clickIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onArrowClicked(node);
                }
            });
        } else if(mode == MODE_DISCUSS_MEMBERS || mode == MODE_LEADER_PICK || mode == MODE_GROUP_CHILDREN || mode == MODE_DEPARTMENT_MEMBERS ||
                mode == MODE_ORG_MANAGER_PICK || mode == MODE_APPROVER_A || mode == MODE_APPROVER_B||mode == MODE_GROUP_MEMBERS){
            // This branch reads the member list size directly, so the list must be non-null here.
            holder.nameText.setText(Html.fromHtml(
                    "<font color=#333333>" + group.getGroup_name() +
                            "</font>" +
                            "<font color=#C1C1C1>" +
                            "(" + group.getGroup_users().size() + ")" +
                            "</font>"));
        }

        return res;
    }

    /**
     * Draws a member with avatar and nickname. In selection modes it adds a check icon. Members
     * already in presetItems instead show a mode-specific hint and no check, so they cannot be
     * toggled from the icon.
     */
    private View bindUserRow(View res, final TreeNodeInfo<Object> node, final GroupUser groupUser) {

        OrganizationViewHolder holder = (OrganizationViewHolder) res.getTag();
        holder.avatarRoot.setVisibility(View.VISIBLE);
        holder.organizationRoot.setVisibility(View.VISIBLE);
        holder.dividerRoot.setVisibility(View.GONE);
        holder.collectProjectRoot.setVisibility(View.GONE);

        holder.nameText.setText(groupUser.getNickname());
        holder.nameText.setTextColor(0xFF333333);
        holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        holder.clickIcon.setVisibility(View.GONE);
        holder.collectRoot.setVisibility(View.GONE);
        holder.nameText.setPadding(0, 0, 0, 0);
        holder.adminIcon.setVisibility(View.GONE);
        holder.emptyHintText.setVisibility(View.GONE);
        holder.nameText.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(groupUser.getAvatar(), holder.avatar, ImageOptions.getAvatarOptions(), imageOptions);

        // Browse modes show no selection control; a tap forwards to the listener instead.
        if (mode == MODE_DEFAULT || mode == MODE_GROUP_PICK || mode == MODE_PERSONAL_ALT) {
            holder.hintText.setVisibility(View.GONE);
            holder.selectIcon.setVisibility(View.GONE);
        } else if ((mode == MODE_DEPARTMENT_MEMBERS) || (mode == MODE_DISCUSS_MEMBERS) || (mode == MODE_LEADER_PICK) || mode == MODE_GROUP_CHILDREN ||
                mode == MODE_ORG_MANAGER_PICK || mode == MODE_APPROVER_A || mode == MODE_APPROVER_B || mode == MODE_CRM || mode == MODE_GROUP_MEMBERS) {
            holder.hintText.setVisibility(View.GONE);
            holder.selectIcon.setVisibility(View.VISIBLE);
            holder.selectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(node);
                }
            });
            boolean isSelected = isSelected(node.getId());
            setCheckIcon(isSelected, holder.selectIcon);
            // Overrides the check icon set just above. handleItemClick also refuses to toggle
            // these preset users.
            if(containsItem(groupUser)){
                holder.hintText.setVisibility(View.VISIBLE);
                holder.selectIcon.setVisibility(View.GONE);
                if (mode == MODE_LEADER_PICK) {
                    holder.hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    holder.hintText.setText("已是责任人");
                } else if (mode == MODE_DEPARTMENT_MEMBERS) {
                    holder.hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    holder.hintText.setText("已是部门成员");
                } else if (mode == MODE_ORG_MANAGER_PICK) {
                    holder.hintText.setText("已是企业管理员");
                } else if (mode == MODE_GROUP_MEMBERS) {
                    holder.hintText.setText("已是考勤管理员");
                }else if (mode == MODE_DISCUSS_MEMBERS) {
                    holder.hintText.setText("已是讨论组成员");
                } else if (mode == MODE_APPROVER_A || mode == MODE_APPROVER_B) {
                    holder.hintText.setText("已是审批人");
                }
            }
        }

        // Checks the displayed user's id against the cached profile, and appends a grey "(管理员)"
        // suffix to the name.
        if(userProfile.isOrganizationManager(groupUser.getUser_id())){
            holder.nameText.setText(Html.fromHtml(
                    "<font color=#333333>" + groupUser.getNickname() +
                            "</font>" +
                            "<font color=#C1C1C1>" +
                            "(管理员)" +
                            "</font>"));
        }

        // Any role value above zero shows the admin badge.
        if (groupUser.getUser_role() > 0) {
            holder.adminIcon.setVisibility(View.VISIBLE);
        } else {
            holder.adminIcon.setVisibility(View.GONE);
        }

        return res;
    }

    /**
     * Forwards the tap; with no listener set it does nothing.
     */
    private void onArrowClicked(TreeNodeInfo<Object> node) {
        if (selectionListener != null) {
            selectionListener.onNodeClicked(node);
        }
    }

    /**
     * Replaces the selection with every node object currently visible, which can include the
     * select-all row, String rows and users, not only departments.
     */
    private void saveVisibleSelection() {
        selectedItems.clear();
        List<Object> objs = getTree().getVisibleList();
        selectedItems.addAll(objs);
    }

    /**
     * The new state is the inverse of the current one. Group toggles run a per-mode step, update
     * the set, run a post-step, redraw and notify. User toggles check the manager limits and the
     * single-choice approver rule first.
     */
    private void toggleSelection(final TreeNodeInfo<Object> node) {
        boolean isSelected = !isSelected(node.getId());
        if (node.getId() instanceof GroupInfoContent.GroupInfo) {
            if (mode == MODE_DEPARTMENT_PICK) {
                GroupInfoContent.GroupInfo group = (GroupInfoContent.GroupInfo) node.getId();
                // Example: picking the "no_group" department empties the selection before it is
                // added, so it ends up alone. Picking any other department removes the root's
                // no-department group.
                if (isSelected && group.getGroup_special().equals("no_group")) {
                    selectedItems.clear();
                } else if (isSelected) {
                    GroupInfoContent.GroupInfo rootGroup = com.jalvenix.service.DataService.getInstance().getRootGroupInfo();
                    updateSelection(false, rootGroup.getNoDepartment());
                }
            }else if (mode == MODE_DEPARTMENT_ONLY) {
                // Single choice: selecting clears everything, then adds the new group. Deselecting
                // leaves the set as it is apart from the removal below.
                if (isSelected) {
                    selectedItems.clear();
                    GroupInfoContent.GroupInfo rootGroup = com.jalvenix.service.DataService.getInstance().getRootGroupInfo();
                    updateSelection(false, rootGroup.getNoDepartment());
                }
            } else if (mode == MODE_ALL_ROOT || mode == MODE_ATTENDANCE_ADMIN) {
                GroupInfoContent.GroupInfo groupInfo = (GroupInfoContent.GroupInfo) node.getId();
                // The select-all row selects all visible nodes or clears everything.
                // updateSelection then applies the row's own state.
                if (groupInfo.getGroup_id().equals("1")) {
                    if (isSelected) {
                        saveVisibleSelection();
                    } else {
                        selectedItems.clear();
                    }
                }
            }

            updateSelection(isSelected, node.getId());

            if (mode == MODE_ALL_ROOT || mode == MODE_ATTENDANCE_ADMIN) {
                if (!((GroupInfoContent.GroupInfo) node.getId()).getGroup_id().equals("1")) {
                    if (isSelected) {
                        // Example: five visible rows including select-all, and four departments
                        // now selected: 4 == 5 - 1, so the select-all node is added. Any
                        // deselection removes it. Attendance-admin mode never adds it here.
                        if (mode == MODE_ALL_ROOT && selectedItems.size() == getTree().getVisibleCount() - 1) {
                            selectedItems.add(allGroupNode);
                        }
                    } else {
                        selectedItems.remove(allGroupNode);
                    }
                }
            }else if (mode == MODE_SUB_DEPT) {
                GroupInfoContent.GroupInfo groupInfo = (GroupInfoContent.GroupInfo) node.getId();
                if (isSelected) {
                    selectedItems.clear();
                    selectedItems.add(groupInfo);
                    for (GroupInfoContent.GroupInfo info : groupInfo.getChildGroups()) {
                        selectedItems.add(info);
                    }
                } else {
                    GroupInfoContent.GroupInfo basicDepartment = com.jalvenix.service.DataService.getInstance().getGroupById(groupInfo.getParent_id());
                    if (basicDepartment != null && selectedItems.contains(basicDepartment)) {
                        selectedItems.clear();
                        selectedItems.add(groupInfo);
                        for (GroupInfoContent.GroupInfo info : groupInfo.getChildGroups()) {
                            selectedItems.add(info);
                        }
                    }else{
                        selectedItems.clear();
                    }
                }
            }

            refreshTree();
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(node, isSelected);
            }
        } else if (node.getId() instanceof GroupInfoContent.GroupUser) {
            // Deselection always passes because isSelected is false. Example: 4 preset managers
            // plus 2 selected reach 6, so a seventh is refused with a toast.
            if(mode == MODE_ORG_MANAGER_PICK && isSelected && (presetItems.size() +selectedItems.size() >= 6)){
                UiUtils.showToast("企业管理员人数不能超过6个", 10);
            } else {
                if (mode == MODE_GROUP_MEMBERS && isSelected) {
                    if (presetItems.size() + selectedItems.size() >= 3) {
                        UiUtils.showToast("考勤管理员人数不能超过3个", 10);
                        // Returns before any update, redraw or notification, so a refused pick
                        // leaves no trace.
                        return;
                    }
                } else if ((mode == MODE_APPROVER_A || mode == MODE_APPROVER_B) && isSelected) {
                    // Approver modes are single choice: the previous approver is dropped before
                    // the new one is added.
                    selectedItems.clear();
                }
                updateSelection(isSelected, node.getId());
                refreshTree();
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(node, isSelected);
                }
            }
        }
    }

    /**
     * Linear scan of presetItems, comparing users by user_id and groups by group_id. Mixed types
     * never match, and objects of any other type always give false.
     */
    public boolean containsItem(Object obj) {
        boolean found = false;
        for (Object item : presetItems) {
            if (item instanceof GroupUser && obj instanceof GroupUser) {
                GroupUser groupUser = (GroupUser) item;
                if (((GroupUser) obj).getUser_id().equals(groupUser.getUser_id())) {
                    found = true;
                    break;
                }
            } else if (item instanceof GroupInfo && obj instanceof GroupInfo) {
                GroupInfo group = (GroupInfo) item;
                if (((GroupInfo) obj).getGroup_id().equals(group.getGroup_id())) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Users and groups match by id against any entry of the same type, so an equal-id copy from
     * DataService counts as selected. Every other object falls back to the set's own contains.
     */
    public boolean isSelected(Object obj) {
        boolean found = false;
        if (obj instanceof GroupUser) {
            GroupUser targetUser = (GroupUser) obj;
            for (Object item : selectedItems) {
                if (item instanceof GroupUser) {
                    GroupUser listUser = (GroupUser) item;
                    if (targetUser.getUser_id().equals(listUser.getUser_id())) {
                        found = true;
                        break;
                    }
                }
            }
        } else if (obj instanceof GroupInfo) {
            GroupInfo targetInfo = (GroupInfo) obj;
            for (Object item : selectedItems) {
                if (item instanceof GroupInfo) {
                    GroupInfo listInfo = (GroupInfo) item;
                    if (targetInfo.getGroup_id().equals(listInfo.getGroup_id())) {
                        found = true;
                        break;
                    }
                }
            }
        } else {
            found = selectedItems.contains(obj);
        }
        return found;
    }

    /**
     * Adding stores the object as given. Removal for users and groups finds the first entry with
     * the same id.
     */
    private void updateSelection(boolean isSelected, Object obj) {
        if (isSelected) {
            selectedItems.add(obj);
        } else {
            if (obj instanceof GroupInfoContent.GroupUser) {
                GroupInfoContent.GroupUser targetUser = (GroupInfoContent.GroupUser) obj;
                for (Object item : selectedItems) {
                    if (item instanceof GroupUser) {
                        GroupUser listUser = (GroupUser) item;
                        if (targetUser.getUser_id().equals(listUser.getUser_id())) {
                            // The break is required: removing from the set inside its own for-each
                            // would make the next iteration throw ConcurrentModificationException.
                            selectedItems.remove(item);
                            break;
                        }
                    }
                }
            } else if (obj instanceof GroupInfoContent.GroupInfo) {
                GroupInfoContent.GroupInfo targetInfo = (GroupInfoContent.GroupInfo) obj;
                for (Object item : selectedItems) {
                    if (item instanceof GroupInfo) {
                        GroupInfo listInfo = (GroupInfo) item;
                        if (targetInfo.getGroup_id().equals(listInfo.getGroup_id())) {
                            selectedItems.remove(item);
                            break;
                        }
                    }
                }
            } else {
                selectedItems.remove(obj);
            }
        }
    }

    private void setCheckIcon(boolean selected, ImageView selectImage) {
        if (selected) {
            selectImage.setImageResource(R.drawable.icon_contact_select);
        } else {
            selectImage.setImageResource(R.drawable.icon_contact_unselect);
        }
    }

    /**
     * The executor choice (MODE_CRM) starts with nothing picked: a tap then reports its node.
     */
    public void initFlowSelection() {
        // The null check lets a caller that passed no set still reset the view. The redraw clears
        // every check icon.
        if (selectedItems != null) {
            selectedItems.clear();
        }
        refreshTree();
    }

    /**
     * Opens one level below each top-level node and leaves deeper levels as they are. An empty
     * tree returns at once.
     */
    public void expandChildren() {
        TreeStateManager<Object> tree = getTree();
        List<Object> children = tree.getChildren(null);
        if (children.size() == 0) {
            return;
        }

        for (Object child : children) {
            tree.expandDirectChildren(child);
        }
    }

    /**
     * Opens every descendant of each top-level node.
     */
    public void expandAllBelow() {
        TreeStateManager<Object> tree = getTree();
        List<Object> children = tree.getChildren(null);
        if (children.size() == 0) {
            return;
        }

        for (Object child : children) {
            tree.expandEverythingBelow(child);
        }
    }

    /**
     * Looks the user up in DataService, so an unknown id changes nothing. The listener is told
     * before the redraw.
     */
    public void setUserSelected(String userId, boolean isSelected) {
        GroupUser groupUser = com.jalvenix.service.DataService.getInstance().getGroupUser(userId);
        if (groupUser != null) {
            updateSelection(isSelected, groupUser);
            TreeNodeInfo<Object> node = getTree().getNodeInfo(groupUser);
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(node, isSelected);
            }
            refreshTree();
        }
    }

    /**
     * Depth-first over the whole subtree below parent. The parent itself is not marked, and a
     * redraw follows each level.
     */
    public void setChildrenSelected(Object parent, boolean isSelected) {
        List<Object> childrenList = getTree().getChildren(parent);
        for (Object item : childrenList) {
            updateSelection(isSelected, item);
            setChildrenSelected(item, isSelected);
        }
        refreshTree();
    }

    /**
     * Does not redraw or notify; callers must call refreshTree afterwards. When selecting, an
     * ancestor is selected only if all its direct children are selected at the moment it is
     * visited, and otherwise removed. Deselecting removes every ancestor.
     */
    public void setParentsSelected(Object targetItem, boolean isSelected) {
        List<Object> parentList = getTree().getParentList(targetItem);
        for (Object item : parentList) {
            if (isSelected) {
                if (allChildrenSelected(item)) {
                    updateSelection(isSelected, item);
                } else {
                    updateSelection(false, item);
                }
            } else {
                updateSelection(isSelected, item);
            }
        }
    }

    /**
     * Looks at direct children only. A node with no children counts as fully selected.
     */
    private boolean allChildrenSelected(Object parent) {
        boolean allSelected = true;
        List<Object> childrenList = getTree().getChildren(parent);
        for (Object item : childrenList) {
            if (!isSelected(item)) {
                allSelected = false;
                break;
            }
        }
        return allSelected;
    }

    @Override
    public void handleItemClick(View view, Object id) {
        TreeNodeInfo<Object> nodeInfo = getTree().getNodeInfo(id);
        // CRM toggles on every tap, including groups whose check icon bindGroupRow hid.
        if (mode == MODE_CRM) {
            toggleSelection(nodeInfo);
        }else if (mode == MODE_MEMBER_CHECK) {
            // This mode's tree holds only groups, since addGroupChildren adds no users and
            // populateTree adds no top rows for it, so the cast holds.
            GroupInfo groupInfo = (GroupInfo) id;
            String role = groupInfo.getParentUserRole(userProfile.getId(), true);
            if (!containsItem(groupInfo) && (userProfile.isOrganizationManager() || (role != null && role.equals("2")))) {
                onArrowClicked(nodeInfo);
            }
        } else if (mode == MODE_CROSS_DEPT || mode == MODE_PROJECT_CREATE || mode == MODE_PROJECT_PRIVATE || mode == MODE_USER_GROUPS || mode == MODE_FAVORITE_PROJECT) {
            onArrowClicked(nodeInfo);
        }else if (mode == MODE_DEPARTMENT_PICK || mode == MODE_DEPARTMENT_ONLY || mode == MODE_PROJECT_PICK || mode == MODE_ALL_ROOT || mode == MODE_ATTENDANCE_ADMIN || mode == MODE_SUB_DEPT || mode == MODE_ORGANIZATION_MANAGER) {
            toggleSelection(nodeInfo);
        } else if (id instanceof GroupUser) {
            if (mode == MODE_DISCUSS_MEMBERS || mode == MODE_DEPARTMENT_MEMBERS || mode == MODE_LEADER_PICK || mode == MODE_GROUP_CHILDREN ||
                    mode == MODE_ORG_MANAGER_PICK || mode == MODE_APPROVER_A || mode == MODE_APPROVER_B||mode == MODE_GROUP_MEMBERS) {
                // Preset users are already in the role, so taps on them are ignored.
                if (!containsItem(id)) {
                    toggleSelection(nodeInfo);
                }
            } else if (mode == MODE_DEFAULT || mode == MODE_GROUP_PICK || mode == MODE_PERSONAL_ALT) {
                onArrowClicked(nodeInfo);
            }
        } else {
            // A leaf that is not a group, such as the "个人" or cross-department row, is also
            // reported to the listener. Groups only expand or collapse.
            if (!nodeInfo.hasChildren() && !(id instanceof GroupInfo)) {
                onArrowClicked(nodeInfo);
            }
            // String rows expand only in the default and personal-alt modes, the same modes where
            // isNodeExpandable allows it.
            if (!(nodeInfo.getId() instanceof String)) {
                super.handleItemClick(view, id);
            }else if (mode == MODE_DEFAULT || mode == MODE_PERSONAL_ALT) {
                super.handleItemClick(view, id);
            }
        }
    }

    /**
     * Callbacks to the hosting screen: onSelectionChanged after each applied toggle, onNodeClicked
     * for arrow taps and forwarded row taps, and onCollectClicked for the favourite toggles on
     * contact and project rows.
     */
    public interface SelectionListener {
        void onSelectionChanged(TreeNode<Object> node, boolean isChecked);

        void onNodeClicked(TreeNode<Object> node);

        void onCollectClicked(TreeNode<Object> node, OrganizationViewHolder holder);
    }
}
