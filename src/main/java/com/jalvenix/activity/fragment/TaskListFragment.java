/*
 * Shows a page of tasks chosen by a filter key (customer, project, workplan or other) inside a
 * GroupTaskListActivity, loading 20 at a time through the TaskLoadTask AsyncTask. setupData casts
 * the activity, so it must be a GroupTaskListActivity, and it must run before onCreateView, which
 * also uses the activity's bottom view. A page-1 load replaces the rows and reports start, success
 * or failure to the activity, while later pages come from the footer loader and are appended. A
 * page shorter than 20 ends paging, and in a project it can show how many of the project's tasks
 * were not returned. loadTask is non-null while a request runs and blocks a second one.
 */
package com.jalvenix.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BottomAlignPullToRefreshUISwipeTableView;
import com.jalvenix.activity.GroupTaskListActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.JobListAdapter;
import com.jalvenix.base.JobSectionConfig;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class TaskListFragment extends SmartCoverBaseFragment {

    /**
     * The prefix of this key selects the request and the create-task arguments: "customer_",
     * "project_" or "workplan_", with any other value passed through as a group key.
     */
    private String filterKey;
    private BottomAlignPullToRefreshUISwipeTableView taskList;
    private TextView emptyHint;
    /**
     * Null until the first successful load; refreshData loads only while it is null, so later
     * reloads come from paging or other callers of loadTasks.
     */
    private ArrayList<JobItemContent> items = null;
    private TaskLoadTask loadTask = null;
    private LoadMoreController2 footerLoader = null;
    private String groupId;
    private JobListAdapter adapter = null;
    //自定义的section
    private RelativeLayout sectionRoot;
    private TextView sectionText;

    public TaskListFragment() {
    }

    @Override
    public void setupData(GroupsBaseActivity activity, Object param, int tabIndex, TabPagerAdapter tabAdapter) {
        super.bindActivity(activity, tabIndex, tabAdapter);
        this.filterKey = (String) param;
        this.activity = (GroupTaskListActivity) activity;
        this.groupId = ((GroupTaskListActivity) activity).getGroupId();
        Log.v("GroupCompleteTask", filterKey);
    }

	@Override
	public void refreshData(boolean skip) {
		// After the first successful load, showing the page again does not reload the list.
		if (!skip && items == null) {
			loadTasks(true);
		}
	}
    
    private boolean isPlainTask() {
        boolean plainTask;
        if (filterKey.startsWith("") || filterKey.startsWith("project_")) {
            plainTask = false;
        } else {
            plainTask = true;
        }
        return plainTask;
    }
    
    private boolean isProjectFilter() {
        return filterKey.startsWith("project_");
    }
    
    private String getProjectId() {
        // For example, "project_42" gives "42"; callers check isProjectFilter first, so the prefix
        // is always there.
        return filterKey.replaceFirst("project_", "");
    }
    
    private boolean isCustomerFilter() {
        return filterKey.startsWith("customer_");
    }
    
    private boolean isWorkplanFilter() {
        return filterKey.startsWith("workplan_");
    }
    
    private String getFilterKey() {
        return filterKey.replaceFirst("", "");
    }
    
    private String getCustomerId() {
        // Same stripping as getProjectId, for example "customer_7" gives "7"; used only when
        // isCustomerFilter is true.
        return filterKey.replaceFirst("customer_", "");
    }
    
    private void updateEmptyHint() {
        // Skipped while nothing has loaded yet, so a failed first page leaves the hint hidden
        // rather than claiming the list is empty.
        if (items != null) {
            if (items.isEmpty()) {
                emptyHint.setVisibility(View.VISIBLE);
            } else {
                emptyHint.setVisibility(View.INVISIBLE);       
            }
        }
    }
    
    //读取任务
    public void loadTasks(boolean prepara) {
        if (loadTask == null) {
            int page;
            // A true argument restarts from page 1; a false argument asks for the page after the
            // rows already held.
            if (prepara) {
                page = 1;
            }  else {
                // For example, 40 loaded tasks give page 40 / 20 + 1 = 3; items must be non-null
                // here, which holds once the footer is offered after a successful load.
                page = items.size() / 20 + 1;
            }
            loadTask = new TaskLoadTask(page);
            loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Only the page that the activity marks as pending or initial reloads on resume, and the
        // mark is cleared first so it is used once.
        if (activity.getPendingRefreshPage() == pageIndex || activity.getInitialPage() == pageIndex) {
        	activity.clearPendingRefresh();
        	refreshData(false);
        }
    }

    /**
     * 刷新标记时隐藏或显示因为权限限制，导致项目中查看不了的任务数量
     * @param show
     */
    private void updateSectionHint(boolean show) {
        // Limited to project filters because sectionRoot and sectionText are created only in that
        // case in onCreateView and are null otherwise.
        if (isProjectFilter()) {//是在项目中
            if (show) {
                int shouldShowCount = items.size();
                // An unparsable total falls back to 0, which never exceeds the shown count, so the
                // section stays hidden; with a total of 25 and 20 rows it reads 5.
                int totalCount = UiUtils.parseInt(((GroupTaskListActivity) activity).getProjectTaskTotal(), 0);
                // When the total is not larger, visibility is left as it was, which is GONE from
                // the page-1 start.
                if (totalCount > shouldShowCount) {
                    sectionRoot.setVisibility(View.VISIBLE);
                    sectionText.setText(totalCount - shouldShowCount + "条无权限查看任务");
                }
            } else {
                sectionRoot.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arguments) {
        View view = inflater.inflate(R.layout.page_group_task_list, null);
        taskList = (BottomAlignPullToRefreshUISwipeTableView) view.findViewById(R.id.task_list);
        taskList.setSwipeMode(0);
        taskList.setBottomView(((GroupTaskListActivity) activity).getBottomView());
        taskList.setSectionClass(JobSectionConfig.JobSection.class);
        taskList.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.a_2() {
            
            @Override
            public void a() {
                if (UiUtils.checkPermission(activity, "")) {
                    // Opens task creation with context taken from the filter: the customer id, the
                    // default owner and participants with groupId, the project and its group, or
                    // else the raw filterKey as the group argument.
                    if (isCustomerFilter()) {
                        // 新建任务时带上客户
                        ActivityNavigator.openCreateTask(activity, "",
                                "",
                                getCustomerId(),
                                false);
                    } else if (isWorkplanFilter()) {
                        // 新建任务时带上负责人和参与人
                        ActivityNavigator.openCreateWorkplanTask(activity, UiUtils.getDefaultOwner(),
                                UiUtils.getDefaultParticipants(),
                                groupId);
                    } else if (isProjectFilter()) {//在项目中，自动带一个项目
                        ActivityNavigator.openCreateTask(activity,
                                ((GroupTaskListActivity) activity).getProjectGroupId(),
                                getProjectId(),
                                "",
                                false);
                    } else {
                        ActivityNavigator.openCreateTask(activity,
                                filterKey,
                                "",
                                "",
                                false);
                    }
                }
                taskList.c();           
            }
        });
        //底部加载更多
        footerLoader = new LoadMoreController2(activity, taskList, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // 加载下个页数数据
                loadTasks(false);
            }
        });
        adapter = new JobListAdapter(activity, null);
        // The section row is added as a list footer only for project filters, where it later shows
        // the count of tasks left out.
        if (isProjectFilter()) {
            View sectionView = inflater.inflate(R.layout.listarray_crm_sale_target_section, null);
            taskList.addFooterView(sectionView);
            sectionRoot = (RelativeLayout) sectionView.findViewById(R.id.section_root);
            sectionText = (TextView) sectionView.findViewById(R.id.section_text);
            sectionRoot.setVisibility(View.GONE);
        }
        taskList.setAdapter(adapter);
        emptyHint = (TextView) view.findViewById(R.id.empty_hint);
        emptyHint.setText("没有已完成的任务");
        
        return view;
    }
    
    /**
     * 读取任务
     */
    public class TaskLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work ends.
         */
        private JobListContent data = null;
        private int page = 1;
        
        TaskLoadTask(int page) {
            this.page = page;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            // The workplan branch uses groupId instead of the user's id and token; the other three
            // pass the page number and a page size of 20.
            UserProfile profile = UserSession.getCurrentUser();
            if (isCustomerFilter()) {// 客户任务列表
                data = ApiClient.getCustomerTasks(profile.getId(), profile.getToken(), getCustomerId(), "", page, 20);
            } else if (isProjectFilter()) {// 项目任务列表
                data = ApiClient.getProjectTasks(profile.getId(), profile.getToken(), getProjectId(), page, 20, true, false, false);
            } else if (isWorkplanFilter()) {
                data = ApiClient.getWorkplanTasks(groupId, "completed", "" + page, "20");
            }
            else {
                data = ApiClient.getTasks(profile.getId(), profile.getToken(), getFilterKey(), page, 20, isPlainTask(), true, false, false);
            }
            return null;
        }
        
        @Override
        protected void onPreExecute() {
            // Later pages only show the footer spinner; a first page tells the activity a load
            // started and hides the section until paging ends.
            if (page > 1) {
                footerLoader.showLoading();
            } else {
                ((GroupTaskListActivity) activity).onPageLoadStart(pageIndex);
                updateSectionHint(false);
            }
            emptyHint.setVisibility(View.GONE);
            super.onPreExecute();
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Cleared first so that a failed request still allows the next load to start.
            loadTask = null;
            // A result that passes the check but has no data list is handled the same as a failed
            // request.
            if (UiUtils.isResultOk(data, activity, false) && data.getData() != null) {
                if (items == null) {
                    items = new ArrayList<JobListContent.JobItemContent>();
                }
                // Old rows are cleared only after a successful first page, so a failed reload
                // keeps what was already shown.
                if (page == 1) {
                    items.clear();
                    ((GroupTaskListActivity) activity).onPageLoadSuccess(pageIndex);
                    taskList.setSelection(0);
                }
                items.addAll(data.getData());
                adapter.setData(items);
                int count = data.getData().size();
                // A short page marks the end; if the last page holds exactly 20, the footer offers
                // one more load, which returns fewer rows and then ends paging.
                if (count < 20) {
                    ((GroupTaskListActivity) activity).onLastPageLoaded(count);
                    footerLoader.showNoMore();
                    updateSectionHint(true);
                } else {
                    footerLoader.showLoadMore();
                }
                updateEmptyHint();
            } else {
                // A failed later page puts the load-more footer back so the user can retry the
                // same page, since items did not grow.
                if (page == 1) {
                    ((GroupTaskListActivity) activity).onPageLoadFailed(pageIndex);
                } else {
                    footerLoader.showLoadMore();
                }
            }
            super.onPostExecute(result);
        }
        
    }
}
