/*
 * Shows a work plan and its sub-plans as a flat list with tree connector lines. setPlanData makes
 * the given plan the only root, and flattenVisible lists it followed by its getChildGroups result.
 * getConnectorFlags caches, per plan id, whether the node at each ancestor level is the last
 * child. getView styles the first row separately, draws indentation and lines from those flags,
 * and opens the plan's detail screen on tap.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.content.WorkPlanContent;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class PlanTreeAdapter extends BaseAdapter {

    private ArrayList<WorkPlanContent> topPlans = new ArrayList<>();
    private ArrayList<WorkPlanContent> visiblePlans = new ArrayList<>();
    /**
     * Keyed by plan id, outermost level first; entries depend on visiblePlans and are dropped on
     * every setPlanData.
     */
    private HashMap<String, LinkedList<Boolean>> connectorFlags = new HashMap<>();
    private Activity activity = null;
    public PlanTreeAdapter(Activity activity, WorkPlanContent workPlanContent) {

        this.activity = activity;
        setPlanData(workPlanContent);
    }

    /**
     * Matches against topPlans, which setPlanData limits to the single root, so only that row is
     * drawn without connectors.
     */
    private boolean hasTopLevelId(String input) {
        boolean found = false;
        for (WorkPlanContent plan : topPlans) {
            if (plan.getId().equals(input)) {
                found = true;
                break;
            }
        }

        return found;
    }


    /**
     * Clearing the cache matters when ids stay the same but the tree shape changes, since stale
     * flags would otherwise be reused. Flags for every non-root row are computed here so getView
     * reads them from the map.
     */
    public void setPlanData(WorkPlanContent workPlanContent) {

        this.topPlans.clear();
        this.topPlans.add(workPlanContent);

        flattenVisible();
        connectorFlags.clear();
        for (WorkPlanContent child : visiblePlans) {
            if (!hasTopLevelId(child.getId())) {
                getConnectorFlags(child);
            }
        }
    }

    private void flattenVisible() {
        visiblePlans.clear();

        for (WorkPlanContent rootNode : topPlans) {
            if (rootNode != null) {
                visiblePlans.add(rootNode);
                visiblePlans.addAll(rootNode.getChildGroups());
            }
        }
    }

    /**
     * Each step through findParent prepends whether the current id is the last entry of its
     * parent's plan_subs. Example: root P with subs [X, Y] and Y with subs [Z, W]; for Z, Y adds
     * false (Z is not last), then P prepends true (Y is last), giving [true, false].
     */
    private LinkedList<Boolean> getConnectorFlags(WorkPlanContent groupInfo) {
        LinkedList<Boolean> connectorFlags = null;
        if (this.connectorFlags.containsKey(groupInfo.getId())) {
            connectorFlags = this.connectorFlags.get(groupInfo.getId());
        } else {
            connectorFlags = new LinkedList<Boolean>();
            String inputId = groupInfo.getId();
            WorkPlanContent parent = findParent(inputId);
            while (parent != null) {
                connectorFlags.addFirst(isLastChild(parent, inputId));
                inputId = parent.getId();
                parent = findParent(inputId);
            }

            this.connectorFlags.put(groupInfo.getId(), connectorFlags);
        }

        return connectorFlags;
    }

    /**
     * Parent links come from getPlan_subs while rows come from getChildGroups; a node gets a
     * parent only if some row's plan_subs holds its id.
     */
    private boolean hasChildWithId(WorkPlanContent parent, String inputId) {
        if (parent.getPlan_subs() == null) {
            return false;
        }

        for (WorkPlanContent child : parent.getPlan_subs()) {
            if (child.getId().equals(inputId)) {
                return true;
            }
        }
        return false;
    }

    private boolean isLastChild(WorkPlanContent parent, String inputId) {
        boolean isLast = false;
        for (int i = 0; i < parent.getPlan_subs().size(); i++) {
            if (parent.getPlan_subs().get(i).getId().equals(inputId)
                    && i == parent.getPlan_subs().size() - 1) {
                isLast = true;
                break;
            }
        }

        return isLast;
    }

    /**
     * The first matching row wins; when no visible row lists the id, the upward walk ends.
     */
    private WorkPlanContent findParent(String inputId) {
        for (WorkPlanContent group : visiblePlans) {
            if (hasChildWithId(group, inputId)) {
                return group;
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        return visiblePlans.size();
    }

    @Override
    public Object getItem(int position) {
        return visiblePlans.get(position);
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
                    R.layout.listarray_plan_tree, null);

            viewHolder = new ViewHolder();
            viewHolder.itemRoot= (RelativeLayout) convertView
                    .findViewById(R.id.itme_root);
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

        final WorkPlanContent plan = (WorkPlanContent) getItem(position);

        viewHolder.treeItemName.setText(plan.getPlan_name());
        // Rebound per call so a recycled row opens the plan it currently shows.
        viewHolder.treeContentRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityNavigator.openWorkPlanDetail(activity,plan.getId());
            }
        });
        // Row 0 is the root after setPlanData: 50dp tall, no right margin and its own background
        // drawable. Both branches set all three properties because a recycled view may carry the
        // other styling.
        if (position==0){
            RelativeLayout.LayoutParams itemRoot=(RelativeLayout.LayoutParams)viewHolder.itemRoot.getLayoutParams();
            itemRoot.height= UiUtils.dipToPx(50);
            viewHolder.itemRoot.setLayoutParams(itemRoot);

            RelativeLayout.LayoutParams itemRootLp=(RelativeLayout.LayoutParams)viewHolder.treeContentRoot.getLayoutParams();
            itemRootLp.rightMargin=UiUtils.dipToPx(0);
            viewHolder.treeContentRoot.setLayoutParams(itemRootLp);
            viewHolder.treeContentRoot.setBackgroundResource(R.drawable.plan_tree_itme_bg_noround);
        }
        else {
            RelativeLayout.LayoutParams itemRoot=(RelativeLayout.LayoutParams)viewHolder.itemRoot.getLayoutParams();
            itemRoot.height= UiUtils.dipToPx(60);
            viewHolder.itemRoot.setLayoutParams(itemRoot);

            RelativeLayout.LayoutParams itemRootLp=(RelativeLayout.LayoutParams)viewHolder.treeContentRoot.getLayoutParams();
            itemRootLp.rightMargin=UiUtils.dipToPx(10);
            viewHolder.treeContentRoot.setLayoutParams(itemRootLp);
            viewHolder.treeContentRoot.setBackgroundResource(R.drawable.plan_tree_itme_bg);
        }

        if (hasTopLevelId(plan.getId())) {
            viewHolder.treeLeftRoot.setVisibility(View.GONE);
            viewHolder.defaultLineItem.setVisibility(View.GONE);
        } else {
            viewHolder.treeLeftRoot.setVisibility(View.VISIBLE);
            viewHolder.defaultLineItem.setVisibility(View.VISIBLE);
            // Drops lines left from the row's previous use.
            viewHolder.treeLeftRoot.removeAllViews();
            LinkedList<Boolean> connectorFlags = getConnectorFlags(plan);
            RelativeLayout.LayoutParams totalLP = (RelativeLayout.LayoutParams) viewHolder.treeLeftRoot
                    .getLayoutParams();
            totalLP.width = connectorFlags.size()
                    * UiUtils.dipToPx(30);
            viewHolder.treeLeftRoot.setLayoutParams(totalLP);
            RelativeLayout.LayoutParams defaultVerticalLineLP = (RelativeLayout.LayoutParams) viewHolder.defaultVerticalLine
                    .getLayoutParams();
            // As a last child the row's own line ends 20dp above the bottom; otherwise it spans
            // the full row.
            if (connectorFlags.getLast()) {
                defaultVerticalLineLP.bottomMargin = UiUtils
                        .dipToPx(20);
            } else {
                defaultVerticalLineLP.bottomMargin = UiUtils
                        .dipToPx(0);
            }

            viewHolder.defaultVerticalLine
                    .setLayoutParams(defaultVerticalLineLP);
            // Only ancestor levels are drawn, each in its 30dp column offset by 9dp, where the
            // flag is false. For Z's [true, false], i = 0 draws nothing because Y is P's last sub.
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
        RelativeLayout itemRoot;
        RelativeLayout defaultLineItem;
        RelativeLayout treeContentRoot;
        RelativeLayout treeLeftRoot;
        TextView treeItemName;
        ImageView defaultVerticalLine;
    }
}
