/*
 * Shows groups and projects as a tree that cannot be collapsed, and opens the matching screen for
 * a tapped node based on the type of its data. setupData only binds the host activity, and the
 * adapter built in onCreateView needs that activity, so setupData must run first. Tapping a
 * project's favorite icon sends a request; on success the project is flagged locally and the tree
 * is redrawn.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.BitmapLoader;
import com.jalvenix.base.OrganizationSelectAdapter;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.custom.treeview.TreeNode;
import com.jalvenix.custom.treeview.TreeViewList;
import com.jalvenix.service.DataService;
import com.jalvenix.request.ProjectFavoriteTask;
import com.jalvenix.request.RequestListener;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class DepartmentProjectFragment extends SmartCoverBaseFragment implements
        OrganizationSelectAdapter.SelectionListener {

    /*
     * 初始view
     */
    private TreeViewList treeView;
    private OrganizationSelectAdapter treeAdapter;
    /**
     * Bitmap loader handed to the tree adapter.
     */
    public BitmapLoader loader = new BitmapLoader();
    private ExcelAppModuleContent.ApproverReferenceContent referenceContent;

    @Override
    public void setupData(GroupsBaseActivity act, Object data, int index, TabPagerAdapter adapter) {
        // The data argument is not used; only the activity, index and adapter are passed on.
        super.bindActivity(act, index, adapter);
    }

    @Override
    public void refreshData(boolean fromRefreshView) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_department_project, container, false);
        bindViews(view);
        return view;

    }

    private void bindViews(View root) {
        treeView = (TreeViewList) root.findViewById(R.id.tree);

        // This fragment is passed as the selection listener, so node taps and favorite taps come
        // back to the methods below.
        treeAdapter = OrganizationSelectAdapter.create(activity, this, null, 17, "", null, loader, null);
        treeView.setCollapsible(false);
        treeView.setAdapter(treeAdapter);
    }

    @Override
    public void onSelectionChanged(TreeNode<Object> node, boolean selected) {

    }

    @Override
    public void onNodeClicked(TreeNode<Object> node) {
        // Group nodes open that group's project list and project nodes open the project detail.
        // Both text nodes open the list with an empty group id, and "跨部门项目" sets the third
        // argument to true. Any other data is ignored.
        if (node.getData() instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) node.getData();
            ActivityNavigator.openProjectList(activity, groupInfo.getGroup_id(), false, false, null,null);
        } else if (node.getData() instanceof ProjectItemContent) {
            ProjectItemContent project = (ProjectListContent.ProjectItemContent) node.getData();
            ActivityNavigator.openProjectDetail(activity, project.getId());
        } else if (node.getData() instanceof String) {
            String text = (String) node.getData();
            if (text.equals("个人")) {
                ActivityNavigator.openProjectList(activity, "", false, false, null,null);
            } else if (text.equals("跨部门项目")) {
                ActivityNavigator.openProjectList(activity, "", true, false, null,null);
            }
        }
    }

    @Override
    public void onCollectClicked(TreeNode<Object> node, final OrganizationSelectAdapter.OrganizationViewHolder nodeViewHolder) {
        Object tag = node.getData();
        // Favorite taps on nodes that are not projects are ignored.
        if (tag instanceof ProjectItemContent) {
            final ProjectItemContent projectItem = (ProjectItemContent) tag;
            toggleFavorite(projectItem);
        }
    }

    private void toggleFavorite(final ProjectItemContent projectItem) {
        // Loading is shown while the request runs and hidden on any result.
        final ProjectFavoriteTask projectFavTask = new ProjectFavoriteTask(projectItem, false);
        projectFavTask.setListener(new RequestListener() {
            @Override
            public void onStart() {
                activity.showLoading();
            }

            @Override
            public void onResult(BaseContent res) {
                activity.hideLoading();

                // Only a successful result sets the local favorite flag to "0"; the same project
                // list is set back into DataService before the tree is refreshed.
                if (UiUtils.checkResult(res, activity, false)) {
                    projectItem.setIs_fav("0");
                    ArrayList<ProjectItemContent> list = DataService.getInstance().getProjectList();
                    DataService.getInstance().setProjectList(list);
                    treeAdapter.refresh();
                }
            }

        });

        projectFavTask.execute();
    }

}
