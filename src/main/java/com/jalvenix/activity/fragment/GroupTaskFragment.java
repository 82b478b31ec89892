/*
 * Shows one tab of tasks, grouped into date sections, where the filter string's prefix (customer_,
 * project_, workplan_ or other) selects the endpoint and the create-task target. setupData stores
 * the filter and reads the group id from the host, which must be a GroupTaskListActivity because
 * several casts assume it. refreshData and onResume call loadTasks, which runs at most one
 * LoadTasksTask at a time. That task may show an early result before the background request, then
 * fetches up to 1000 tasks. setTasks sorts the result and rebuildSections splits it into
 * TaskAdapter sections. The list's refresh callback opens a create-task screen instead of
 * reloading.
 */
package com.jalvenix.activity.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BottomAlignPullToRefreshUISwipeTableView;
import com.jalvenix.activity.GroupTaskListActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.JobSectionConfig;
import com.jalvenix.base.StringUtils;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.Collections;

public class GroupTaskFragment extends SmartCoverBaseFragment
{
    /**
     * The tab key from setupData. Its prefix selects the task kind, and the rest is the id:
     * "project_42" gives project id "42".
     */
    private String                            filter;
    private String                            groupId;
    private TextView                          emptyHint;
    
    private final static int                  VIEW_TYPE_HEADER = 1;
    private final static int                  VIEW_TYPE_ITEM   = 2;
    
    private BottomAlignPullToRefreshUISwipeTableView taskList;
    
    /**
     * Stays null until a result is applied. refreshData relies on null meaning that nothing has
     * loaded yet.
     */
    private ArrayList<JobItemContent>         tasks            = null;
    private TaskAdapter                       adapter          = null;
    private LoadTasksTask                     loadTask         = null;
    
    private RelativeLayout                    sectionRoot;
    private TextView                          sectionText;
    
    @Override
    public void setupData(GroupsBaseActivity activity, Object key, int index,
            TabPagerAdapter adapter)
    {
        super.bindActivity(activity, index, adapter);
        filter = (String) key;
        
        // The host activity must be a GroupTaskListActivity, or this cast fails.
        groupId = ((GroupTaskListActivity) activity).getGroupId();
        Log.v("GroupDoingTask", filter);
    }
    
    @Override
    public void refreshData(boolean skipLoad)
    {
        // Loads only when no task list exists yet. Later reloads come through the pending markers
        // handled in onResume.
        if (!skipLoad && tasks == null)
        {
            loadTasks();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.page_group_task_list, null);
        
        taskList = (BottomAlignPullToRefreshUISwipeTableView) result.findViewById(R.id.task_list);
        taskList.setSwipeMode(0);
        // The bottom view comes from the host activity.
        taskList.setBottomView(((GroupTaskListActivity) activity).getBottomView());
        taskList.setSectionClass(JobSectionConfig.JobSection.class);
        taskList.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.a_2()
        {
            @Override
            public void a()
            {
                taskList.c();
                // A create screen opens only when the permission check passes. The kinds are tried
                // in order: customer, workplan, project, and otherwise the whole filter is passed
                // as the first argument.
                if (UiUtils.hasPermission(activity, ""))
                {
                    if(isCustomerTask())
                    {
                        // The customer id is the filter without its prefix, so "customer_7" gives
                        // "7".
                        ActivityNavigator.openCreateTask(activity, "", "", getCustomerId(), false);
                    }
                    else if (isWorkplanTask())
                    {
                        ActivityNavigator.openCreateWorkplanTask(activity, UiUtils.getDefaultStartTime(), UiUtils.getDefaultEndTime(),groupId);
                    }
                    else if(isProjectTask())
                    {
                        ActivityNavigator.openCreateTask(activity, ((GroupTaskListActivity)activity).getProjectGroupId(), getProjectId(), "", false);
                    }
                    else
                    {
                        ActivityNavigator.openCreateTask(activity, filter, "", "", false);
                    }
                }
            }
        });
        
        // Project tabs get a footer that can report tasks the user cannot see. It stays GONE until
        // updateProjectHint(true) finds a shortfall.
        if (isProjectTask())
        {
            View sectionView = inflater.inflate(R.layout.listarray_crm_sale_target_section, null);
            taskList.addFooterView(sectionView);
            sectionRoot = (RelativeLayout) sectionView.findViewById(R.id.section_root);
            sectionText = (TextView) sectionView.findViewById(R.id.section_text);
            sectionRoot.setVisibility(View.GONE);
        }
        
        adapter = new TaskAdapter();
        taskList.setAdapter(adapter);
        
        emptyHint = (TextView) result.findViewById(R.id.empty_hint);
        emptyHint.setText("没有待处理的任务");
        return result;
    }
    
    /**
     * Calls made while a load is in flight are dropped. onPostExecute clears loadTask.
     */
    public void loadTasks()
    {
        if (loadTask == null)
        {
            loadTask = new LoadTasksTask();
            loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // A pending refresh and a pending reload for this page both trigger a load. The marker is
        // cleared first.
        if(activity.getPendingRefreshPage() == pageIndex
                || activity.getPendingReloadPage() == pageIndex )
        {
            activity.clearPendingRefresh();
            loadTasks();
        }
    }
    
    private boolean isPersonalTask()
    {
        return !filter.startsWith("") && !filter.startsWith("project_")
                && !filter.startsWith("workplan_");
    }
    
    private boolean isProjectTask()
    {
        return filter.startsWith("project_");
    }
    
    private boolean isWorkplanTask()
    {
        return filter.startsWith("workplan_");
    }
    
    private boolean isCustomerTask()
    {
        return filter.startsWith("customer_");
    }
    
    private String getTaskId()
    {
        return filter.replaceFirst("", "");
    }
    
    private String getProjectId()
    {
        // replaceFirst takes a regex, but "project_" holds no special characters, so only the
        // first literal prefix is removed: "project_12" gives "12".
        return filter.replaceFirst("project_", "");
    }
    
    private String getCustomerId()
    {
        return filter.replaceFirst("customer_", "");
    }
    
    @SuppressWarnings("deprecation")
    private void updateEmptyHint()
    {
        // A null list means no result has been applied yet, so the hint is left as it is.
        if (tasks != null)
        {
            if (tasks.isEmpty())
            {
                emptyHint.setVisibility(View.VISIBLE);
            }
            else
            {
                emptyHint.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * A null argument keeps the current contents. A non-null one is copied, sorted and regrouped.
     * An empty list still rebuilds and shows the empty hint.
     */
    public void setTasks(ArrayList<JobItemContent> taskList)
    {
        if (tasks == null)
        {
            tasks = new ArrayList<JobItemContent>();
        }
        
        if (taskList != null)
        {
            tasks.clear();
            tasks.addAll(taskList);
            // Sorting must come before rebuildSections, which groups only consecutive tasks with
            // the same day offset. Unsorted input would split one day into several sections.
            Collections.sort(tasks, new JobListContent.JobSortComparator());
            
            rebuildSections();
        }
        
        updateEmptyHint();
    }
    
    @SuppressWarnings("deprecation")
    private void rebuildSections()
    {
        adapter.clearSections();
        
        // Integer.MIN_VALUE serves as a sentinel, so the first dated task always opens a new
        // section.
        int sectionTag = Integer.MIN_VALUE;
        String sortTime = "";
        
        ArrayList<Object> list = new ArrayList<Object>();
        ArrayList<Object> exiredList = new ArrayList<Object>();
        // 当前日期分组的任务
        ArrayList<Object> sectionList = null;
        
        boolean isExired = false;
        
        for (JobItemContent job : tasks)
        {
            // Tasks without an id never reach any section.
            if (StringUtils.isEmpty(job.getId()))
            {
                continue;
            }
            
            sortTime = job.getSortTime(false);
            isExired = job.isJobExired();
            
            if (isExired)
            {
                exiredList.add(job);
                // Setting the tag to 0 makes the next dated task open a fresh section, even if it
                // matches the day offset of the section before it.
                sectionTag = 0;
                continue;
            }
            else
            {
                // Tasks with no sort time are collected for an untitled section that is added
                // after all dated sections.
                if (sortTime == null || sortTime.equals(""))
                {
                    list.add(job);
                    continue;
                }
                
                int jobSectionTag = UiUtils.getDayOffset(sortTime);
                
                // Offset 0 joins the same bucket as expired tasks, under the offset-0 title.
                if (jobSectionTag == 0)
                {
                    exiredList.add(job);
                    sectionTag = jobSectionTag;
                    continue;
                }
                
                // With offsets 1, 1, 3, offset 1 opens a section, the second task joins it, and 3
                // opens another. With 1, 3, 1 the last task starts a second section for offset 1.
                if (jobSectionTag != sectionTag)
                {
                    sectionList = new ArrayList<Object>();
                    sectionList.add(job);
                    adapter.addSection(UiUtils.getSectionTitle(jobSectionTag), sectionList, null);
                }
                else
                {
                    // Appends to the list last passed to addSection.
                    sectionList.add(job);
                }
                
                sectionTag = jobSectionTag;
            }
        }
        
        if (!list.isEmpty())
        {
            adapter.addSection("", list, null);
        }
        
        if (!exiredList.isEmpty())
        {
            // The combined expired and offset-0 bucket is placed with insertSection and the
            // offset-0 title, not appended like the others.
            adapter.insertSection(UiUtils.getSectionTitle(0), exiredList, null, true);
        }
        
        adapter.notifyDataSetChanged();
        // After each rebuild the list jumps back to the first row.
        taskList.setSelection(0);
    }
    
    @SuppressWarnings("deprecation")
    private void updateProjectHint(boolean showHint)
    {
        if (isProjectTask())
        {
            if (showHint)
            {
                int totalNum = tasks.size();
                
                // 先把子任务也计算进去
                for (JobItemContent task : tasks)
                {
                    if (task.getSubtasks_order() != null)
                    {
                        totalNum += task.getSubtasks_order().size();
                    }
                }
                
                int projectTaskNum = UiUtils.parseInt(
                        ((GroupTaskListActivity) activity).getProjectTaskCount(), 0);
                
                if (projectTaskNum > totalNum)
                {
                    sectionRoot.setVisibility(View.VISIBLE);
                    sectionText.setText(projectTaskNum - totalNum + "条无权限查看任务");
                }
            }
            else
            {
                sectionRoot.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * A sectioned adapter over the rebuilt sections. Headers show a section title on white, and
     * items show a task row.
     */
    public class TaskAdapter extends JobSectionConfig
    {
        public class TaskViewHolder
        {
            RelativeLayout root;
            TextView       member;
            TextView       time;
            TextView       timeTip;
            TextView       content;
            ImageView      stateIcon;
            LinearLayout   contentRoot;
            LinearLayout   timeRoot;
        }
        
        @Override
        public int getItemViewType(Object item)
        {
            return VIEW_TYPE_HEADER;
        }
        
        @Override
        public int getViewTypeCount()
        {
            return 2;
        }
        
        @SuppressWarnings("deprecation")
        @Override
        public View getHeaderView(int position, View convertView)
        {
            // A header view is inflated on every call, and convertView is ignored.
            View result = activity.getLayoutInflater().inflate(
                    R.layout.home_task_section_header_listarray, null);
            JobSectionConfig.JobSection section = (JobSectionConfig.JobSection) getItem(position);
            TextView text = (TextView) result.findViewById(R.id.task_section_text);
            text.setText(section.getTitle());
            
            result.setBackgroundColor(Color.WHITE);
            
            return result;
        }
        
        @SuppressWarnings("deprecation")
        @Override
        public View getItemView(int position, View convertView)
        {
            TaskViewHolder holder = null;
            if (convertView == null)
            {
                holder = new TaskViewHolder();
                convertView = activity.getLayoutInflater().inflate(
                        R.layout.listarray_group_task_list, null);
                
                holder.root = (RelativeLayout) convertView.findViewById(R.id.task_root);
                holder.member = (TextView) convertView.findViewById(R.id.task_member);
                holder.time = (TextView) convertView.findViewById(R.id.task_time);
                holder.content = (TextView) convertView.findViewById(R.id.task_content);
                holder.stateIcon = (ImageView) convertView.findViewById(R.id.task_state_icon);
                holder.timeTip = (TextView) convertView.findViewById(R.id.task_time_tip);
                holder.contentRoot = (LinearLayout) convertView.findViewById(R.id.task_content_root);
                holder.timeRoot = (LinearLayout) convertView.findViewById(R.id.task_time_root);
                
                convertView.setTag(holder);
            }
            else
            {
                holder = (TaskViewHolder) convertView.getTag();
            }
            
            // The row's section decides below whether a full date or only a time is shown.
            JobSectionConfig.JobSection section = getSectionForPosition(position);
            final JobItemContent item = (JobItemContent) getItem(position);
            
            holder.member.setText(UiUtils.getOwnersText(item.getFrom_group_id(), item.getOwners()));
            if (item.getOwners() != null
                    && !item.getOwners().isEmpty())
            {
                holder.member.setText(UiUtils.getOwnersText(item.getFrom_group_id(), item.getOwners()));
                holder.member.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.member.setVisibility(View.GONE);
            }
            
            holder.content.setText(UiUtils.getJobContentText(item, activity));
            
            // The listener is set again on every bind so a recycled row opens its current item,
            // not the one it showed before.
            holder.root.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    openTaskDetail(item.getId());
                }
            });
            
            boolean isExired = item.isJobExired();
            // True when the row sits in the section titled for day offset 0, the same title that
            // rebuildSections uses for expired and offset-0 tasks.
            boolean isExired2 = UiUtils.getSectionTitle(0).equals(section.getTitle());
            String startTime = item.getStart_date();
            String endTime = item.getEnd_date_normal();
            
            LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.contentRoot.getLayoutParams();
            
            // The start and end strings must be non-null. When both are empty, the time block is
            // hidden and the content is indented by 10dp instead.
            if (startTime.equals("") && endTime.equals(""))
            {
                holder.timeRoot.setVisibility(View.GONE);
                
                // 只有一行的时候添加左边距
                params.leftMargin = UiUtils.dip2px(10);
            }
            else
            {
                params.leftMargin = 0;
                
                holder.timeRoot.setVisibility(View.VISIBLE);
                holder.timeTip.setVisibility(View.VISIBLE);
                
                //超时的任务不显示时间
                if (isExired)
                {
                    holder.time.setText("");
                    holder.timeTip.setVisibility(View.GONE);
                    // Expired rows show an empty time in red. Rows that are not expired reset the
                    // color to grey, because views are recycled.
                    holder.time.setTextColor(0xFFEA6363);
                }
                else
                {
                    holder.time.setTextColor(0xFF555555);
                    holder.timeTip.setVisibility(View.VISIBLE);
                    
                    if (!startTime.equals(""))
                    {
                        // In the offset-0 section, a task that does not start today shows its full
                        // date and time. Everywhere else only the time is shown.
                        if (isExired2 && !item.isJobStartToday())
                        {
                            holder.time.setText(UiUtils.formatDateTime(startTime));
                        }
                        else
                        {
                            holder.time.setText(UiUtils.formatTime(startTime));
                        }
                        
                        // The tip is empty when there is no end, shows only the time when start
                        // and end fall on the same day, and shows date and time otherwise.
                        if (endTime.equals(""))
                        {
                            holder.timeTip.setText("");
                        }
                        else if (item.isStartEndSameday())
                        {
                            holder.timeTip.setText(UiUtils.formatTime(endTime));
                        }
                        else
                        {
                            holder.timeTip.setText(UiUtils.formatDateTime(endTime));
                        }
                    }
                    else if (!endTime.equals(""))
                    {
                        holder.timeTip.setText("");
                        holder.time.setText(UiUtils.formatTime(endTime));
                    }
                }
            }
            // The margin is reapplied on every bind, so a recycled row does not keep the previous
            // row's indent.
            holder.contentRoot.setLayoutParams(params);
            
            params = (android.widget.LinearLayout.LayoutParams) holder.stateIcon.getLayoutParams();
            // Level "3-very_important" gets a 50dp icon and "2-important" a 30dp icon. Any other
            // level hides the icon, which also resets recycled rows.
            if (item.getLevel().equals("3-very_important"))
            {
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.stateIcon.setImageResource(R.drawable.veryimportant);
                params.width = UiUtils.dip2px(50);
                holder.stateIcon.setLayoutParams(params);
            }
            else if (item.getLevel().equals("2-important"))
            {
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.stateIcon.setImageResource(R.drawable.important);
                params.width = UiUtils.dip2px(30);
                holder.stateIcon.setLayoutParams(params);
            }
            else
            {
                holder.stateIcon.setVisibility(View.GONE);
            }
            
            return convertView;
        }
        
        /**
         * Passes the ids of all loaded tasks, in their sorted order, plus the index of the tapped
         * one, so the detail screen can page through them. An unknown id opens nothing. If ids
         * repeat, the last match wins.
         */
        public void openTaskDetail(String id)
        {
            ArrayList<String> taskIds = new ArrayList<String>();
            int currentIndex = -1;
            for (int i = 0; i < tasks.size(); i++)
            {
                taskIds.add(tasks.get(i).getId());
                if (id.equals(tasks.get(i).getId()))
                {
                    currentIndex = i;
                }
            }
            
            if (currentIndex != -1)
            {
                ActivityNavigator.showTaskDetail(activity, "", currentIndex, taskIds);
            }
        }
    }
    
    public class LoadTasksTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * The profile is read when the task is constructed on the UI thread, before execution
         * starts.
         */
        private UserProfile profile    = UserSession.getCurrentUser();
        private JobListContent      response = null;
        
        protected Void doInBackground(Void... params)
        {
            // The checks run in order: customer, project, personal, workplan, then the default.
            // Each asks for page 1 with up to 1000 tasks. The workplan call uses groupId and
            // "not_complete" instead of the user's credentials.
            if (isCustomerTask())
            {
                response = ApiClient.getCustomerTasks(profile.getId(),
                        profile.getToken(), getCustomerId(), "", 1, 1000);
            }
            else if (isProjectTask())
            {
                response = ApiClient.getProjectTasks(profile.getId(),
                        profile.getToken(), getProjectId(), 1, 1000, false, true, false);
            }
            else if(isPersonalTask())
            {
                response = ApiClient.getTasks(profile.getId(),
                        profile.getToken(), filter, 1, 1000, true, false, true, false);
            }
            else if (isWorkplanTask())
            {
                response = ApiClient.getWorkplanTasks(groupId, "not_complete", "1", "1000");
            }
            else
            {
                response = ApiClient.getTasks(profile.getId(),
                        profile.getToken(), getTaskId(), 1, 1000, false, false, true, false);
            }
            return null;
        }
        
        @Override
        protected void onPreExecute()
        {
            ((GroupTaskListActivity) activity).onPageLoadStart(pageIndex);
            // Before any request, the empty hint and the project footer are hidden, and the host
            // is told that this page started loading.
            emptyHint.setVisibility(View.GONE);
            updateProjectHint(false);
            // 首次加载时先在界面线程取一次数据并显示
            if (tasks == null 
                    && !isCustomerTask())
            {
                if (isProjectTask())
                {
                    response = ApiClient.getProjectTasks(profile.getId(),
                            profile.getToken(), getProjectId(), 1, 1000, false, true, true);
                }
                else
                {
                    if (isPersonalTask())
                    {
                        response = ApiClient.getTasks(profile.getId(),
                                profile.getToken(), filter, 1, 1000, true, false, true, true);
                    }
                    else if (isWorkplanTask())
                    {
                        response = ApiClient.getTasks(profile.getId(),
                                profile.getToken(), filter, 1, 1000, false, false, true, true);
                    }
                    else
                    {
                        response = ApiClient.getTasks(profile.getId(),
                                profile.getToken(), getTaskId(), 1, 1000, false, false, true,true);
                    }
                    
                    if(UiUtils.checkResponse(response, activity, false))
                    {
                        if(  response.getData()!=null
                                && !response.getData().isEmpty())
                        {
                            // Only a non-empty early result is applied. An empty one leaves tasks
                            // null, so the empty hint stays hidden until onPostExecute.
                            setTasks(response.getData());
                        }
                    }
                }
            }
            super.onPreExecute();
        }
        
        @Override
        protected void onPostExecute(Void t)
        {
            // Cleared first, so loadTasks can start a new load even when this one failed.
            loadTask = null;
            // Success needs both a passing response check and non-null data.
            if (UiUtils.checkResponse(response, activity, false)
                    && response.getData() != null)
            {
                ((GroupTaskListActivity) activity).onPageLoadSuccess(pageIndex);
                if (tasks == null)
                {
                    tasks = new ArrayList<JobItemContent>();
                }
                tasks.clear();
                taskList.c();
                setTasks(response.getData());
                // Must run after setTasks, because it counts the tasks that were just applied.
                updateProjectHint(true);
                ((GroupTaskListActivity) activity).setTaskCount(response.getData().size());
            }
            else
            {
                ((GroupTaskListActivity) activity).onPageLoadFailed(pageIndex);
                // On failure the hint reflects any earlier list. If nothing was ever loaded, tasks
                // is null and the hint stays hidden.
                updateEmptyHint();
            }
            super.onPostExecute(t);
        }
        
    }
    
}
