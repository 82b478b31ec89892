/*
 * Loads a project's jobs 20 at a time and shows them as one flat list through JobListAdapter, with
 * a load-more footer for later pages. loadTasks picks the page from how many jobs are held, and
 * LoadTasksTask fetches it in the background. onPostExecute appends the page to jobs, updates the
 * footer and the hint, and writes the response's total and complete counts to the stored project
 * in DataService. Touch and scroll listeners forward vertical drags and the header offset to
 * TaskCallback. jobs stays null until the first successful page, and refreshData checks that
 * before loading.
 */
package com.jalvenix.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.TextView;

import com.jalvenix.activity.ProjectTaskListActivity;
import com.jalvenix.activity.ProjectTaskListActivity.TaskCallback;
import com.jalvenix.base.JobListAdapter;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.custom.UITableView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class ProjectTaskFragment extends SmartCoverBaseFragment {
    private UITableView listView;
    private TextView emptyHint;
    private ProjectItemContent project;

    /**
     * Holds every page loaded so far; it is null until the first successful load, after which
     * refreshData no longer starts loads.
     */
    private ArrayList<JobItemContent> jobs = null;
    private JobListAdapter adapter;
    /**
     * Footer whose click requests the next page; LoadTasksTask switches it between loading,
     * load-more and no-more states.
     */
    private LoadMoreController2 loadMore;

    private LoadTasksTask loadTask = null;
    private TaskCallback callback = null;

    private int swipeThreshold = UiUtils.dipToPx(50f);
    private boolean touching = false;
    private int touchStartY;
    private int headerHeight = UiUtils.dipToPx(180f);
    private int firstVisibleItem = 0;

    @Override
    public void setupData(GroupsBaseActivity groupsBaseActivity, Object object, int pageIndex,
            TabPagerAdapter tabPagerAdapter) {
        super.bindActivity(groupsBaseActivity, pageIndex, tabPagerAdapter);
        this.project = (ProjectItemContent) object;
    }

    @Override
    public void refreshData(boolean bForce) {
        // Only a non-forced call before anything is loaded starts a page-1 load.
        if (!bForce) {
            if (this.jobs == null) {
                loadTasks(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pageLayout = inflater.inflate(R.layout.page_project_task_list, null);

        adapter = new JobListAdapter(activity, null);

        View emptyHeader = inflater.inflate(R.layout.head_project_task_empty_header, null);
        listView = (UITableView) pageLayout.findViewById(R.id.project_list);
        listView.addHeaderView(emptyHeader);
        // Clicking the footer loads the page after the jobs already held.
        loadMore = new LoadMoreController2(activity, listView, new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadTasks(false);
            }
        });
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new TaskScrollListener());

        listView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A move down by more than half of swipeThreshold calls onSwipe(false) and a move
                // up by at least half calls onSwipe(true). Returning false leaves list scrolling
                // to work as usual.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!touching) {
                        touchStartY = (int) event.getY();
                        touching = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touching = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int currentY = (int) event.getY();
                    if (!touching) {
                        touching = true;
                        touchStartY = currentY;
                    }

                    if (touching && callback != null) {
                        if (currentY - touchStartY > swipeThreshold / 2) {
                            touchStartY = (int) event.getY();
                            if (!callback.onSwipe(false)) {
                                touchStartY = (int) event.getY();
                            }
                        } else if (touchStartY - currentY >= (swipeThreshold / 2)) {
                            if (!callback.onSwipe(true)) {
                                touchStartY = (int) event.getY();
                            }
                        }
                    }
                    break;
                default:
                    break;
                }
                return false;
            }
        });

        emptyHint = (TextView) pageLayout.findViewById(R.id.empty_hint);
        return pageLayout;
    }

    private final class TaskScrollListener implements OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        /**
         * While the header at position 0 is the first visible row, its top, clamped to
         * -headerHeight, goes to the callback; a deeper position sends onScrolledPastTop.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            ProjectTaskFragment.this.firstVisibleItem = firstVisibleItem;
            if (firstVisibleItem == 0) {
                View v = listView.getChildAt(0);
                if (v != null) {
                    int top = v.getTop();
                    top = Math.max(top, -headerHeight);

                    if (callback != null)
                        callback.onTopOffsetChanged(top);
                }
            } else {
                if (callback != null)
                    callback.onScrolledPastTop();
            }

        }
    }

    /**
     * Reports the current offset while the last visible position is below jobs.size() + 1;
     * otherwise it scrolls back to the top. Example: with 20 jobs, a last visible position of 20
     * reports, while 21 calls setSelection(0).
     */
    public void updateHeaderState(int offset) {
        int last = listView.getLastVisiblePosition();
        int firstTop = 0;

        int adapterSize = jobs != null ? jobs.size() : 0;
        if (last < adapterSize + 2 - 1) {
            View v = listView.getChildAt(0);
            if (v != null) {
                if (firstVisibleItem == 0) {
                    firstTop = v.getTop();
                    callback.onTopOffsetChanged(firstTop);
                } else {
                    callback.onScrolledPastTop();
                }
            }
        } else {
            listView.setSelection(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the page the activity reports as current or as target refreshes on resume.
        if (activity.getCurrentPageIndex() == this.pageIndex || activity.getTargetPageIndex() == this.pageIndex) {
            activity.resetPageIndex();
            this.refreshData(false);
        }
    }

    public void loadTasks(boolean bAutoLoad) {
        if (loadTask == null) {
            // An auto load always starts from page 1, and a manual load asks for the page after
            // the full pages held. Example: 40 jobs give page 3, and so do 45 jobs, since the
            // division truncates.
            int page = bAutoLoad ? 1 : jobs.size() / 20 + 1;
            loadTask = new LoadTasksTask(page);
            loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
        }
    }

    private void updateEmptyHint() {
        if (jobs != null) {
            if (jobs.isEmpty())
                this.emptyHint.setVisibility(View.VISIBLE);
            else {
                this.emptyHint.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The whole accumulated list is handed to the adapter after each page.
     */
    public void showTasks(ArrayList<JobItemContent> data) {
        adapter.setData(data);
        updateEmptyHint();
    }

    /**
     * Offsets 0 and 1 put a today or tomorrow word before the date; other offsets show the date
     * alone.
     */
    public String formatDayLabel(int day) {
        String result = "";
        switch (day) {
        case 0:
            result = "今天 " + UiUtils.formatDateByOffset(0);
            break;
        case 1:
            result = "明天 " + UiUtils.formatDateByOffset(1);
            break;
        default:
            result = UiUtils.formatDateByOffset(day);
            break;
        }

        return result;
    }

    /**
     * One request for a 20-job page, using the user read at construction; page 1 means a fresh
     * load that resets the list.
     */
    public class LoadTasksTask extends AsyncTask<Void, Void, Void> {

        private JobListContent result;
        private UserProfile user;
        private int page;

        LoadTasksTask(int page) {
            this.page = page;
            this.user = UserSession.getCurrentUser();
        }

        @Override
        protected Void doInBackground(Void... params) {
            result = ApiClient.getProjectJobs(user.getId(), user.getToken(),
                    project.getId(), page, 20, true, false, false);
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Page 1 shows the activity's loading state for this page, and later pages only the
            // footer's loading state; the hint is hidden in both cases.
            if (page > 1) {
                loadMore.showLoading();
            } else {
                ((ProjectTaskListActivity) activity).onPageLoadStart(pageIndex);
            }
            emptyHint.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared first so a new load can start even when this one failed.
            loadTask = null;
            if (UiUtils.checkResult(this.result, activity, false)) {

                if (jobs == null)
                    jobs = new ArrayList<JobItemContent>();

                // Page 1 replaces the list and reports success to the activity; later pages only
                // append.
                if (page == 1) {
                    jobs.clear();
                    ((ProjectTaskListActivity) activity).onPageLoadSuccess(pageIndex);
                }

                // A page shorter than 20 is taken as the last one, while a full page keeps
                // load-more enabled. So with an exact multiple of 20 jobs, one more, empty request
                // is needed before the footer shows no-more.
                if (this.result.getData().size() < 20)
                    loadMore.showNoMore();
                else
                    loadMore.showLoadMore();

                jobs.addAll(this.result.getData());
                showTasks(jobs);

                // The total and complete counts from the response are copied into the project
                // stored in DataService and saved through updateProjects after each successful
                // page.
                ProjectItemContent savedProject = DataService.getInstance().getProject(
                        project.getId());
                savedProject.setTotal_count(this.result.getTotal_count());
                savedProject.setComplete_count(this.result.getComplete_count());
                ArrayList<ProjectItemContent> updateList = new ArrayList<ProjectItemContent>();
                updateList.add(savedProject);
                DataService.getInstance().updateProjects(updateList);
            } else {
                // A failure on page 1 is reported to the activity; on a later page the footer
                // returns to load-more so the next page can be requested again.
                if (page == 1)
                    ((ProjectTaskListActivity) activity).onPageLoadFailed(pageIndex);
                else if (page > 1) {
                    loadMore.showLoadMore();
                }
            }
        }

    }

    public void setCallback(TaskCallback callback) {
        this.callback = callback;
    }

}
