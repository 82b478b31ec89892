/*
 * Shows a group hierarchy as a flat list whose rows draw tree connector lines on their left.
 * setGroupData fills topGroups with either one supplied root or, in select mode, a fixed set of
 * name-only entries around DataService's top groups. flattenVisible turns topGroups into the row
 * list visibleGroups, and getConnectorFlags walks each non-top row up through its parents,
 * recording for each ancestor level whether that level's node is the last child. getView reads
 * these cached flags to size the indent and place vertical lines. Its click handler opens a
 * project list or group details, depending on isSelectMode.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class OrganizationTreeAdapter extends BaseAdapter {

    private ArrayList<GroupInfoContent.GroupInfo> topGroups = new ArrayList<>();
    private ArrayList<GroupInfoContent.GroupInfo> visibleGroups = new ArrayList<>();
    /**
     * Cache keyed by group id, holding one flag per ancestor found, outermost level first; it is
     * only valid for the current visibleGroups, so every rebuild clears it.
     */
    private HashMap<String, LinkedList<Boolean>> connectorFlags = new HashMap<>();
    private Activity activity = null;
    /**
     * Read by the click listeners when a row is tapped, not when they are bound, so changing the
     * mode through setGroupData also changes what already-bound rows do.
     */
    private boolean isSelectMode=false;

    public OrganizationTreeAdapter(Activity activity, GroupInfoContent.GroupInfo groupInfot,boolean isSelectMode) {

        this.activity = activity;
        setGroupData(groupInfot,isSelectMode);
    }

    /**
     * Display order is two name-only entries, then DataService's top groups, then one more
     * name-only entry.
     */
    private void populateTree() {
        this.topGroups.clear();
        GroupInfoContent.GroupInfo shoucang = new GroupInfoContent.GroupInfo();
        shoucang.setGroup_name("我收藏的项目");
        this.topGroups.add(shoucang);

        GroupInfoContent.GroupInfo kuabumen = new GroupInfoContent.GroupInfo();
        kuabumen.setGroup_name("跨部门项目");
        this.topGroups.add(kuabumen);

        this.topGroups.addAll(DataService.getInstance().getTopGroups());

        GroupInfoContent.GroupInfo geren = new GroupInfoContent.GroupInfo();
        geren.setGroup_name("个人");
        this.topGroups.add(geren);

        // Rows must be rebuilt before any flags are computed, because findParent searches
        // visibleGroups.
        flattenVisible();
        connectorFlags.clear();
        for (GroupInfoContent.GroupInfo groupInfo : visibleGroups) {
            if (!hasTopLevelId(groupInfo.getGroup_id())) {
                getConnectorFlags(groupInfo);
            }
        }
    }

    /**
     * Rows whose id matches a top-level group are drawn without connectors.
     */
    private boolean hasTopLevelId(String input) {
        boolean found = false;
        for (GroupInfoContent.GroupInfo group : topGroups) {
            if (group.getGroup_id().equals(input)) {
                found = true;
                break;
            }
        }

        return found;
    }


    /**
     * In select mode the passed group is ignored and populateTree builds the roots; otherwise that
     * group becomes the only root. Both paths precompute flags for every non-top row so getView
     * normally reads from the cache.
     */
    public void setGroupData(GroupInfoContent.GroupInfo groupInfot,boolean isSelectMode) {
        this.isSelectMode=isSelectMode;
        if (this.isSelectMode) {
            populateTree();
        } else {
            this.topGroups.clear();

            this.topGroups.add(groupInfot);

            flattenVisible();
            connectorFlags.clear();
            for (GroupInfoContent.GroupInfo groupInfo : visibleGroups) {
                if (!hasTopLevelId(groupInfo.getGroup_id())) {
                    getConnectorFlags(groupInfo);
                }
            }
        }
    }

    /**
     * Each non-null root is followed by whatever its getChildGroups returns, in that order; this
     * is both the row order and the set of nodes findParent can search.
     */
    private void flattenVisible() {
        visibleGroups.clear();

        for (GroupInfoContent.GroupInfo rootNode : topGroups) {
            if (rootNode != null) {
                visibleGroups.add(rootNode);
                visibleGroups.addAll(rootNode.getChildGroups());
            }
        }
    }

    /**
     * Finds the row whose subs contain the current id, prepends whether the id is that parent's
     * last sub, then repeats from the parent until none is found. Example: root R with subs [A, B]
     * and A with subs [C]; for C the first step adds true (C is A's only sub), the second prepends
     * false (A is not R's last sub), giving [false, true].
     */
    private LinkedList<Boolean> getConnectorFlags(GroupInfoContent.GroupInfo groupInfo) {
        LinkedList<Boolean> connectorFlags = null;
        if (this.connectorFlags.containsKey(groupInfo.getGroup_id())) {
            connectorFlags = this.connectorFlags.get(groupInfo.getGroup_id());
        } else {
            connectorFlags = new LinkedList<Boolean>();
            String inputId = groupInfo.getGroup_id();
            GroupInfoContent.GroupInfo parent = findParent(inputId);
            while (parent != null) {
                connectorFlags.addFirst(isLastChild(parent, inputId));
                inputId = parent.getGroup_id();
                parent = findParent(inputId);
            }

            this.connectorFlags.put(groupInfo.getGroup_id(), connectorFlags);
        }

        return connectorFlags;
    }

    private boolean hasChildWithId(GroupInfoContent.GroupInfo parent, String inputId) {
        if (parent.getGroup_subs() == null) {
            return false;
        }

        for (GroupInfoContent.GroupInfo child : parent.getGroup_subs()) {
            if (child.getGroup_id().equals(inputId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the id sits at the final index of the parent's subs; an id found earlier, or
     * not at all, gives false.
     */
    private boolean isLastChild(GroupInfoContent.GroupInfo parent, String inputId) {
        boolean isLast = false;
        for (int i = 0; i < parent.getGroup_subs().size(); i++) {
            if (parent.getGroup_subs().get(i).getGroup_id().equals(inputId)
                    && i == parent.getGroup_subs().size() - 1) {
                isLast = true;
                break;
            }
        }

        return isLast;
    }

    /**
     * Returns the first visible row listing the id among its subs; when none does, the upward walk
     * stops there.
     */
    private GroupInfoContent.GroupInfo findParent(String inputId) {
        for (GroupInfoContent.GroupInfo group : visibleGroups) {
            if (hasChildWithId(group, inputId)) {
                return group;
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        return visibleGroups.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        System.out.println("getView OrganizationTreeAdapter " + position);
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(
                    R.layout.listarray_organization_tree, null);

            viewHolder = new ViewHolder();
            viewHolder.defaultLineItem = (RelativeLayout) convertView
                    .findViewById(R.id.default_line_item);
            viewHolder.treeContentRoot = (RelativeLayout) convertView
                    .findViewById(R.id.tree_content_root);
            viewHolder.treeLeftRoot = (RelativeLayout) convertView
                    .findViewById(R.id.tree_left_root);
            viewHolder.treeItemName = (TextView) convertView
                    .findViewById(R.id.tree_item_name);
            viewHolder.defaultVerticalLine = (ImageView) convertView
                    .findViewById(R.id.default_vetical_line);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final GroupInfoContent.GroupInfo group = (GroupInfoContent.GroupInfo) getItem(position);

        viewHolder.treeItemName.setText(group.getGroup_name());
        // Bound on every call so a recycled row acts on the group it now shows.
        viewHolder.treeContentRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectMode){
                    // Name-only entries are told apart by display text, which must match the
                    // labels set in populateTree; each passes a different pair of boolean flags to
                    // openProjectList.
                    if (group.getGroup_id().equals("")){
                        if (group.getGroup_name().equals("我收藏的项目")){
                            ActivityNavigator.openProjectList(activity,"",false,true,null,null);
                            return;
                        }
                        else if (group.getGroup_name().equals("跨部门项目")){
                            ActivityNavigator.openProjectList(activity,"",true,false,null,null);
                            return;
                        }
                        else if (group.getGroup_name().equals("个人")){
                            ActivityNavigator.openProjectList(activity,"",false,false,null,null);
                            return;
                        }
                    }else {
                        ActivityNavigator.openProjectList(activity,group.getGroup_id(),false,false,null,null);
                    }
                }
                else {
                    ActivityNavigator.openGroupInfo(activity,group.getGroup_id());
                }
            }
        });
        if (hasTopLevelId(group.getGroup_id())) {
            viewHolder.treeLeftRoot.setVisibility(View.GONE);
            viewHolder.defaultLineItem.setVisibility(View.GONE);
        } else {
            viewHolder.treeLeftRoot.setVisibility(View.VISIBLE);
            viewHolder.defaultLineItem.setVisibility(View.VISIBLE);
            // A recycled row still holds the lines added for its previous group, so they are
            // removed before redrawing.
            viewHolder.treeLeftRoot.removeAllViews();
            LinkedList<Boolean> connectorFlags = getConnectorFlags(group);
            RelativeLayout.LayoutParams totalLP = (RelativeLayout.LayoutParams) viewHolder.treeLeftRoot
                    .getLayoutParams();
            // One 30dp column per ancestor level; C in the example gets two columns, 60dp.
            totalLP.width = connectorFlags.size()
                    * UiUtils.dipToPx(30);
            viewHolder.treeLeftRoot.setLayoutParams(totalLP);
            RelativeLayout.LayoutParams defaultVerticalLineLP = (RelativeLayout.LayoutParams) viewHolder.defaultVerticalLine
                    .getLayoutParams();
            // The last flag describes the row itself: as a last child its own line stops 20dp
            // above the bottom, otherwise it runs full height. getLast needs at least one flag,
            // which holds when the row's parent is among the visible rows.
            if (connectorFlags.getLast()) {
                defaultVerticalLineLP.bottomMargin = UiUtils
                        .dipToPx(20);
            } else {
                defaultVerticalLineLP.bottomMargin = UiUtils
                        .dipToPx(0);
            }

            viewHolder.defaultVerticalLine
                    .setLayoutParams(defaultVerticalLineLP);
            for (int i = 0; i < connectorFlags.size() - 1; i++) {
                if (!connectorFlags.get(i)) {
                    ImageView verticalLineImageView = new ImageView(activity);
                    verticalLineImageView.setBackgroundColor(0xFFB9B9B9);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            UiUtils.dipToPx(1),
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.leftMargin = UiUtils
                            .dipToPx(9)
                            + (UiUtils
                            .dipToPx(30)) * i;
                    viewHolder.treeLeftRoot.addView(verticalLineImageView,
                            params);
                }
            }
        }

        return convertView;
    }

    public class ViewHolder {
        RelativeLayout defaultLineItem;
        RelativeLayout treeContentRoot;
        RelativeLayout treeLeftRoot;
        TextView treeItemName;
        ImageView defaultVerticalLine;
    }
}
