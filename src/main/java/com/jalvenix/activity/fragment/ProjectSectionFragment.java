/*
 * Loads a project's jobs once and shows them in a list grouped into sections by end day, with an
 * empty header view at the top. LoadSectionsTask fetches the jobs and showTasks copies them into
 * the jobs field. rebuildSections then sorts them into an expired/today section, one section per
 * later day and a no-end-date section in SectionAdapter, and scrolls back to the top. A touch
 * listener and a scroll listener turn vertical drags and the header's position into TaskCallback
 * calls for the hosting activity. The jobs field doubles as the loaded flag: while it is null,
 * refreshData starts a load, and a non-null loadTask blocks a second concurrent load.
 */
package com.jalvenix.activity.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.ProjectTaskListActivity;
import com.jalvenix.activity.ProjectTaskListActivity.TaskCallback;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.JobSectionConfig;
import com.jalvenix.base.StringUtils;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.UITableView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class ProjectSectionFragment extends SmartCoverBaseFragment {
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_ITEM = 2;
    private UITableView listView;
    private TextView emptyHint;
    private ProjectItemContent project;

    /**
     * Null until the first result is shown; refreshData, updateEmptyHint and onPreExecute treat
     * null as not loaded yet, which differs from an empty list.
     */
    private ArrayList<JobItemContent> jobs = null;
    private SectionAdapter adapter = null;

    /**
     * Non-null only while a load is running; loadTasks refuses to start another one and
     * onPostExecute clears it.
     */
    private LoadSectionsTask loadTask = null;
    private TaskCallback callback = null;

    /**
     * Swipe distance unit; a drag only has to cover half of it (25dp in pixels) before onSwipe
     * fires.
     */
    private int swipeThreshold = UiUtils.dipToPx(50f);
    private boolean touching = false;
    private int touchStartY;
    /**
     * Lower bound for the offset sent to the callback: the first child's top is clamped to
     * -headerHeight, so a header scrolled 300dp up is reported as -180dp.
     */
    private int headerHeight = UiUtils.dipToPx(180f);
    /**
     * Last first-visible position seen by the scroll listener; updateHeaderState reads it to
     * choose between an offset report and onScrolledPastTop.
     */
    private int firstVisibleItem = 0;

    @Override
    public void setupData(GroupsBaseActivity groupsBaseActivity, Object object, int pageIndex,
            TabPagerAdapter tabPagerAdapter) {
        // Must run before the page is used: later loads, callbacks and the onResume check read the
        // bound activity and page index, and the load request reads the stored project's id.
        super.bindActivity(groupsBaseActivity, pageIndex, tabPagerAdapter);
        this.project = (ProjectItemContent) object;
    }

    @Override
    public void refreshData(boolean bForce) {
        // Only a non-forced call with nothing loaded yet starts a load; a forced call, and any
        // call after the first result, does nothing here.
        if (!bForce) {
            if (this.jobs == null) {
                loadTasks();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pageLayout = inflater.inflate(R.layout.page_project_task_list, null);

        adapter = new SectionAdapter();

        // This header is added before the adapter, so it is list position 0 and the scroll logic
        // below measures the cover offset from its top.
        View emptyHeader = inflater.inflate(R.layout.head_project_task_empty_header, null);
        listView = (UITableView) pageLayout.findViewById(R.id.project_list);
        listView.addHeaderView(emptyHeader);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new ProjectScrollListener());

        listView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Maps vertical drags to TaskCallback.onSwipe calls but always returns false, so
                // the list still receives every event and scrolls normally.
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
                    // A MOVE seen while not touching starts a new baseline at the current point,
                    // so distance is never measured from a finished gesture.
                    if (!touching) {
                        touching = true;
                        touchStartY = currentY;
                    }

                    if (touching && callback != null) {
                        // A move down by more than half the threshold calls onSwipe(false) and
                        // always moves the baseline to the current point. A move up by at least
                        // half calls onSwipe(true) and moves the baseline only when the callback
                        // returns false. Example: with a 100px threshold, a start at 400 and a
                        // move to 451 fires onSwipe(false) and restarts from 451.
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

    /**
     * Reports the header's position on every scroll: while position 0, the empty header, is the
     * first visible row, its top offset is sent; once it scrolls out, onScrolledPastTop is sent
     * instead.
     */
    private final class ProjectScrollListener implements OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            ProjectSectionFragment.this.firstVisibleItem = firstVisibleItem;
            if (firstVisibleItem == 0) {
                View v = listView.getChildAt(0);
                if (v != null) {
                    int top = v.getTop();
                    // Clamped so the callback never sees an offset below -headerHeight; for
                    // example, with headerHeight 540px a child top of -600 is reported as -540.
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

    @Override
    public void onResume() {
        super.onResume();
        // Only the page the activity reports as current or as target refreshes on resume, so other
        // pages in the pager don't start loads.
        if (activity.getCurrentPageIndex() == this.pageIndex || activity.getTargetPageIndex() == this.pageIndex) {
            activity.resetPageIndex();
            this.refreshData(false);
        }
    }

    public void loadTasks() {
        // A call while a request is running does nothing; onPostExecute resets loadTask to null,
        // which allows the next load.
        if (loadTask == null) {
            loadTask = new LoadSectionsTask();
            loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
        }
    }

    /**
     * Does nothing before the first load. After it, an empty list shows the hint, and a non-empty
     * one hides it but keeps its layout space (INVISIBLE, not GONE).
     */
    private void updateEmptyHint() {
        if (jobs != null) {
            if (jobs.isEmpty())
                this.emptyHint.setVisibility(View.VISIBLE);
            else {
                this.emptyHint.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showTasks(ArrayList<JobItemContent> data) {
        // The list is created even when data is null, so a null first result still counts as
        // loaded and shows the empty hint. A null argument keeps the previous jobs and sections
        // unchanged.
        if (jobs == null)
            jobs = new ArrayList<JobListContent.JobItemContent>();
        if (data != null) {
            jobs.clear();
            jobs.addAll(data);

            rebuildSections();
        }

        updateEmptyHint();
    }

    /**
     * Rebuilds every adapter section from jobs. Jobs without an id are skipped, expired jobs and
     * jobs due today share one list under today's label, and jobs with no end date form their own
     * section. Every other job is grouped by its day offset.
     */
    private void rebuildSections() {
        adapter.clearSections();
        int lastTimeSection = Integer.MIN_VALUE;
        ArrayList<JobItemContent> noEndList = new ArrayList<JobItemContent>();
        ArrayList<JobItemContent> expiredList = new ArrayList<JobItemContent>();

        ArrayList<JobItemContent> todayList = null;
        for (JobItemContent job : jobs) {
            if (StringUtils.isEmpty(job.getId())) {
                continue;
            }

            String endDateStr = job.getEnd_date_normal();
            boolean bExired = job.isJobExired();
            if (bExired) {
                expiredList.add(job);
                // Setting lastTimeSection to 0 here means the next dated job always opens a new
                // section, since offset 0 never reaches the run check below.
                lastTimeSection = 0;
            } else {
                if (endDateStr == null || endDateStr.equals("")) {
                    noEndList.add(job);
                } else {
                    // The end date becomes a whole-day offset from today; offset 0 sends the job
                    // to the same list as expired ones.
                    int currentTimeSection = UiUtils.getDayOffset(endDateStr);
                    if (currentTimeSection == 0) {
                        expiredList.add(job);
                        lastTimeSection = currentTimeSection;
                    } else {
                        // Sections are opened by runs, not looked up: a job joins the current
                        // section only when its offset equals the previous dated job's offset. One
                        // section per day therefore needs jobs ordered by end date. Example:
                        // offsets 2,2,3 give two sections (2 jobs, 1 job), while 2,3,2 give three.
                        if (currentTimeSection != lastTimeSection) {
                            todayList = new ArrayList<JobItemContent>();
                            todayList.add(job);
                            adapter.addSection(formatDayLabel(currentTimeSection), todayList,
                                    null);
                            lastTimeSection = currentTimeSection;
                        } else
                            todayList.add(job);
                    }
                }
            }
        }

        // The no-end-date section is added after all dated sections, and only when it has at least
        // one job.
        if (!noEndList.isEmpty()) {
            adapter.addSection("无截止日期", noEndList, null);
        }

        // The expired/today list uses formatDayLabel(0) as its title, the same text getItemView
        // compares against to detect today rows.
        if (!expiredList.isEmpty()) {
            adapter.insertSection(this.formatDayLabel(0), expiredList, null, true);
        }

        // After the sections change, the list is notified and moved to position 0, so every
        // rebuild shows the header again.
        adapter.notifyDataSetChanged();
        listView.setSelection(0);
    }

    /**
     * Offsets 0 and 1 put a today or tomorrow word before the formatted date; other offsets use
     * the date alone. getItemView matches section titles against formatDayLabel(0), so both must
     * produce the same text on the same day.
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
     * Resends the cover offset for the current scroll position, or jumps back to the top once the
     * last visible position reaches the job count. The count covers jobs only, not section rows.
     * Example: with 10 jobs, a last visible position of 8 reports the first row's top (or
     * onScrolledPastTop), while 10 calls setSelection(0).
     */
    public void updateHeaderState(int offset) {
        int last = listView.getLastVisiblePosition();
        int firstTop = 0;

        int adapterSize = jobs != null ? jobs.size() : 0;
        if (last - 1 < adapterSize - 1) {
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

    /**
     * Fetches page 1 with up to 1000 jobs in one request; the current user is read once at
     * construction and used for every call the task makes.
     */
    public class LoadSectionsTask extends AsyncTask<Void, Void, Void> {

        private JobListContent result;
        private UserProfile user;

        LoadSectionsTask() {
            this.user = UserSession.getCurrentUser();
        }

        @Override
        protected Void doInBackground(Void... params) {
            result = ApiClient.getProjectJobs(user.getId(), user.getToken(),
                    project.getId(), 1, 1000, false, true, false);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyHint.setVisibility(View.GONE);

            ((ProjectTaskListActivity) activity).onPageLoadStart(pageIndex);

            // Only on the first load (jobs still null), a second getProjectJobs call runs here on
            // the UI thread with a different combination of the last three flags. Its data is
            // shown at once, and the background result later replaces it.
            if (jobs == null) {
                result = ApiClient.getProjectJobs(user.getId(), user.getToken(),
                        project.getId(), 1, 1000, false, false, true);
                if (UiUtils.checkResult(result, activity, false)) {
                    if (result != null) {
                        showTasks(result.getData());
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared before the result is checked, so a failed load can be retried. On failure,
            // the jobs already shown stay on screen.
            loadTask = null;
            if (UiUtils.checkResult(this.result, activity, false)) {
                ((ProjectTaskListActivity) activity).onPageLoadSuccess(pageIndex);

                // On success jobs is emptied first; showTasks then refills it from the response
                // and rebuilds all sections.
                if (jobs == null) {
                    jobs = new ArrayList<JobItemContent>();
                } else {
                    jobs.clear();
                }

                showTasks(this.result.getData());
            } else {
                ((ProjectTaskListActivity) activity).onPageLoadFailed(pageIndex);
            }
        }

    }

    public void setCallback(TaskCallback callback) {
        this.callback = callback;
    }

    /**
     * Renders section title rows and job rows; getItem is cast to a JobSection for header rows and
     * to a JobItemContent for item rows.
     */
    public class SectionAdapter extends JobSectionConfig {

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getHeaderView(int position, View convertView) {
            // A new header view is inflated on every call without using convertView; only the
            // section title and a white background are set.
            View view = activity.getLayoutInflater().inflate(
                    R.layout.home_task_section_header_listarray, null);
            JobSectionConfig.JobSection section = (JobSectionConfig.JobSection) this.getItem(position);

            TextView sectionTitle = (TextView) view
                    .findViewById(R.id.task_section_text);
            sectionTitle.setText(section.getTitle());
            view.setBackgroundColor(Color.WHITE);

            return view;
        }

        @Override
        public View getItemView(int position, View convertView) {
            ViewHolder holder;

            // Child views are looked up once per inflated row and kept in the tag, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = activity.getLayoutInflater().inflate(
                        R.layout.listarray_group_task_list, null);
                holder.root = (RelativeLayout) convertView
                        .findViewById(R.id.task_root);
                holder.member = (TextView) convertView
                        .findViewById(R.id.task_member);
                holder.time = (TextView) convertView
                        .findViewById(R.id.task_time);
                holder.content = (TextView) convertView
                        .findViewById(R.id.task_content);
                holder.stateIcon = (ImageView) convertView
                        .findViewById(R.id.task_state_icon);
                holder.timeTip = (TextView) convertView
                        .findViewById(R.id.task_time_tip);
                holder.contentRoot = (LinearLayout) convertView
                        .findViewById(R.id.task_content_root);
                holder.timeRoot = (LinearLayout) convertView
                        .findViewById(R.id.task_time_root);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final JobItemContent item = (JobItemContent) this.getItem(position);

            if (item.getOwners() != null && !item.getOwners().isEmpty()) {
                holder.member.setText(buildOwnerText(
                        item.getFrom_group_id(), item.getOwners()));
                holder.member.setVisibility(View.VISIBLE);
            } else {
                holder.member.setVisibility(View.GONE);
            }
            holder.content.setText(UiUtils.getJobContentText(item, activity));

            JobSectionConfig.JobSection section = this.getSectionForPosition(position);
            boolean isExpired = item.isJobExired();
            // A row is in the today section when its section title equals today's label, which
            // covers both expired and due-today jobs.
            boolean isToday = formatDayLabel(0).equals(section.getTitle());

            String startDate = item.getStart_date();
            String endDate = item.getEnd_date_normal();
            LayoutParams lp = (LayoutParams) holder.contentRoot
                    .getLayoutParams();
            // With neither a start nor an end date, the whole time column is hidden and the
            // content gets a 10dp left margin instead.
            if (startDate.equals("") && endDate.equals("")) {
                holder.timeRoot.setVisibility(View.GONE);
                lp.leftMargin = UiUtils.dipToPx(10f);
            } else {
                lp.leftMargin = 0;
                holder.timeRoot.setVisibility(View.VISIBLE);
                holder.timeTip.setVisibility(View.VISIBLE);
                // Expired jobs show the expired label in red and hide the tip line, whatever their
                // dates.
                if (isExpired) {
                    holder.time.setText("过期");
                    holder.timeTip.setVisibility(View.GONE);
                    holder.time.setTextColor(0xFFEA6363);
                } else {
                    holder.time.setTextColor(0xFF555555);
                    holder.timeTip.setVisibility(View.VISIBLE);
                    if (!startDate.equals("")) {
                        // In the today section, a job that does not start today shows its start
                        // date and time; otherwise only the start time is shown. The tip shows the
                        // end time alone when start and end fall on one day, the end date and time
                        // otherwise, or the start label when there is no end date.
                        if (isToday && !item.isJobStartToday()) {
                            holder.time.setText(UiUtils.formatDateTime(startDate));
                        } else {
                            holder.time.setText(UiUtils.formatTime(startDate));
                        }

                        if (endDate.equals("")) {
                            holder.timeTip.setText("开始");
                        } else {
                            if (item.isStartEndSameday()) {
                                holder.timeTip.setText(UiUtils.formatTime(endDate));
                            } else {
                                holder.timeTip.setText(UiUtils.formatDateTime(endDate));
                            }
                        }
                    } else {
                        // With only an end date, the time line shows the end time and the tip
                        // shows the due label.
                        if (!endDate.equals("")) {
                            holder.timeTip.setText("到期");
                            holder.time.setText(UiUtils.formatTime(endDate));
                        }
                    }
                }
            }
            // The margin was changed on the params object in place, and setting it back makes the
            // new margin take effect.
            holder.contentRoot.setLayoutParams(lp);

            // The listener is replaced on every bind so a recycled row opens the job it now shows.
            holder.root.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onItemClick(item.getId());
                }
            });

            LayoutParams imageParams = (LayoutParams) holder.stateIcon
                    .getLayoutParams();
            // Levels are matched by exact string: level 3 gets a 50dp-wide icon, level 2 a 30dp
            // one, and any other value hides the icon.
            if (item.getLevel().equals("3-very_important")) {
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.stateIcon.setImageResource(R.drawable.veryimportant);
                imageParams.width = UiUtils.dipToPx(50f);
                holder.stateIcon.setLayoutParams(imageParams);
            } else if (item.getLevel().equals("2-important")) {
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.stateIcon.setImageResource(R.drawable.important);
                imageParams.width = UiUtils.dipToPx(30f);
                holder.stateIcon.setLayoutParams(imageParams);
            } else {
                holder.stateIcon.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public int getItemViewType(Object obj) {
            return VIEW_TYPE_HEADER;
        }

        /**
         * Passes the ids of all loaded jobs and the clicked job's index to the detail screen; the
         * list includes ids that rebuildSections skipped for being empty. If ids repeat the last
         * match wins, and an id that is not found opens nothing.
         */
        public void onItemClick(String item) {
            ArrayList<String> jobIds = new ArrayList<String>();
            int currentIndex = -1;
            for (int i = 0; i < jobs.size(); i++) {
                jobIds.add((jobs.get(i)).getId());
                if ((jobs.get(i)).getId().equals(item)) {
                    currentIndex = i;
                }
            }
            if (currentIndex != -1) {
                ActivityNavigator.openJobDetail(activity, "", currentIndex,
                        jobIds);
            }
        }

        /**
         * Joins nicknames with commas and ends with the responsible suffix; past three owners,
         * only the first three are named, followed by the total. Example: A,B gives "A,B负责";
         * A,B,C,D gives "A,B,C等4人负责". A null or empty list gives an empty string.
         */
        public String buildOwnerText(String teamId,
                ArrayList<GroupUser> owners) {
            if (owners == null || owners.isEmpty())
                return "";
            StringBuilder ownerText = new StringBuilder();
            for (int i = 0; i < owners.size(); i++) {
                ownerText.append(owners.get(i).getNickname());
                if (i == 2 && owners.size() > 3) {
                    ownerText.append("等" + owners.size() + "人负责");
                    break;
                } else if (i < owners.size() - 1) {
                    ownerText.append(",");
                } else {
                    ownerText.append("负责");
                }
            }
            return ownerText.toString();
        }

        /**
         * Child views of one job row, cached as the row's tag.
         */
        public class ViewHolder {
            RelativeLayout root;
            TextView time;
            TextView content;
            ImageView stateIcon;
            TextView member;
            LinearLayout contentRoot;
            TextView timeTip;
            LinearLayout timeRoot;
        }

    }

}
