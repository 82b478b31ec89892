/*
 * Shows the task list for one day picked on a calendar, with a header row that opens task creation
 * for today or a later day. Tasks for today and future days come from the list passed to
 * setAllTasks. Tasks for today and past days are fetched per day from the server by TaskLoader and
 * cached under the day's YYYY-MM-DD string. JobListAdapter.refresh rebuilds the rows from
 * getTasksForDate. When the selected day is today or past and not yet cached, it also starts a
 * load whose result is cached before the list is refreshed again. The host must call setActivity
 * before the view is created, because the header, rows and navigation all use that activity.
 */
package com.jalvenix.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.calendar.CalendarListener;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;

@SuppressLint("DefaultLocale")
public class TaskCalendarFragment extends Fragment {
	public String tag = "HomeCaldroidTaskFragment";
	
	private Activity activity;
	private CalendarListener caldroidListener;
	
	private DateTime selectedDate = null;
	private ListView taskListView;
	private TextView emptyHint;
	RelativeLayout taskRootLayout;
	
	private TaskLoader loadTask;
	private JobListAdapter taskAdapter;
	/**
	 * Holds one list per loaded day. A missing key means the day has not been loaded, and
	 * isDateAddable uses that to decide whether to fetch. A present but empty list counts as
	 * loaded.
	 */
	private HashMap<String, ArrayList<JobItemContent>> dayTasksCache = new HashMap<String, ArrayList<JobItemContent>>();
	
	/**
	 * Used only for today and future days; past days draw solely on the cache.
	 */
	private ArrayList<JobItemContent> allTasks = new ArrayList<JobItemContent>();
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Uses reflection to clear the support Fragment's private child fragment manager field
		// after detaching. A missing or inaccessible field is rethrown as a RuntimeException
		// rather than ignored.
		try {
			 java.lang.reflect.Field childFragmentManager = Fragment.class
			 .getDeclaredField("mChildFragmentManager");
			 childFragmentManager.setAccessible(true);
			 childFragmentManager.set(this, null);
			
			 } catch (NoSuchFieldException e) {
			 throw new RuntimeException(e);
			 } catch (IllegalAccessException e) {
			 throw new RuntimeException(e);
			 }
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	

	public CalendarListener getCaldroidListener() {
		return caldroidListener;
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public TaskCalendarFragment()
	{
		
	}
	
	public void setCaldroidListener(CalendarListener caldroidListener) {
		this.caldroidListener = caldroidListener;
	}

	/**
	 * Creates the arguments bundle for a child fragment
	 * @return a new, empty bundle
	 */
	public Bundle createArguments()
	{
		Bundle b = new Bundle();
		
		
		return b;
	}
	
	public DateTime getSelectedDate()
	{
		return selectedDate;
	}
	/**
	 * Stores the arguments bundle under the given key
	 * @param bundle target bundle
	 * @param tag key to store under
	 */
	public void saveChildState( Bundle bundle,  String tag) {
        // Because createArguments returns an empty bundle, this stores an empty bundle under the
        // key.
        bundle.putBundle(tag, createArguments());
	}
	
	public void setAllTasks(ArrayList<JobItemContent> tasks)
	{
		// The caller's list is copied into the field rather than kept, and null leaves the list
		// empty.
		allTasks.clear();
		if(tasks != null){
			allTasks.addAll(tasks);
		}
		
		// The adapter exists only after onCreateView, so tasks set earlier are first shown by the
		// refresh at the end of view creation.
		if(taskAdapter != null)
		{
			taskAdapter.refresh();
		}
	}
	
    public  void putDayTasks(DateTime date, ArrayList<JobItemContent> tasks)
    {
    	if(tasks != null){
    		// Null is not cached, so the day stays eligible for another load.
    		dayTasksCache.put(date.format("YYYY-MM-DD"), tasks);
    	}
    }
    
    /**
     * 清除当前选中日期的任务缓存，以备下次查询使用
     */
    public void removeSelectedDayTasks()
    {
    	// Dropping the entry makes isDateAddable true again for that day, so the next refresh
    	// fetches it anew.
    	if(selectedDate != null){
    		String v = selectedDate.format("YYYY-MM-DD");
    		dayTasksCache.remove(v);
    	}
    }
    // True for today or a past day whose tasks are not cached yet
    public boolean isDateAddable(DateTime date)
    {
    	return date.lteq(DateTime.today(TimeZone.getDefault())) && dayTasksCache.get(date.format("YYYY-MM-DD")) == null;
    }
    
    public ArrayList<JobItemContent> getTasksForDate(DateTime date)
    {
    	// For today the result combines tasks flagged by UiUtils.isTodayTask, sorted, with cached
    	// server tasks appended afterwards unsorted. Future days get only matching entries from
    	// allTasks, and past days only the cache.
    	ArrayList<JobItemContent> list = new ArrayList<JobItemContent>();
    	
    	DateTime today = DateTime.today(TimeZone.getDefault());
    	if(date.isSameDayAs(today))
    	{
    		for(int i = 0 ; i < allTasks.size() ; i ++)
    		{
    			JobItemContent job = allTasks.get(i);
    			if(UiUtils.isTodayTask(job, false))
    			{
    				list.add(job);
    			}
    		}
    		Collections.sort(list, new JobListContent.JobItemComparator());
    	}else if(date.gt(today))
    	{
    		for(int i = 0 ; i < allTasks.size() ; i ++)
    		{
    			JobItemContent job = allTasks.get(i);
    			if(UiUtils.isTodayTask(job, false))
    			{
    				continue;
				}
    			String sort_time = job.getSortTime(false);
    			// Entries with an empty sort time are skipped before the string is parsed into a
    			// DateTime.
    			if(!sort_time.equals("") && date.isSameDayAs(new DateTime(sort_time)))
    			{
    				list.add(job);
    			}
    		}
    		Collections.sort(list, new JobListContent.JobItemComparator());
    	}
    	// lteq includes today, so today's list merges both sources.
    	if(date.lteq(today))
    	{
    		ArrayList<JobItemContent> tasks = dayTasksCache.get(date.format("YYYY-MM-DD"));
    		if(tasks != null){
    			list.addAll(tasks);
    		}
    	}
    	
    	return list;
    }
    
    /**
     * Restores the arguments stored under the given key
     * @param bundle Bundle object
     * @param tag key the arguments were stored under
     */
	public void restoreChildState( Bundle bundle,  String tag) {
		// Missing bundle or key leaves the current arguments untouched.
		if (null != bundle && bundle.containsKey(tag)) {
			Bundle b = bundle.getBundle(tag);
			setArguments(b);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		
	}
	
	/**
	 * Inflates the task list together with its "new task" header row
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calendar_task_view, container,
				false);
		
		initViews(view);
		// The adapter survives view recreation, keeping its instance so taskAdapter references in
		// refresh stay valid.
		if(taskAdapter == null)
		{
			taskAdapter = new JobListAdapter();
		}
		// The header reuses the task row layout as a "+新建任务" (new task) button; it must be
		// inflated after setActivity has supplied the activity.
		final View taskHeader = activity.getLayoutInflater().inflate(R.layout.home_task_caldroid_listarray, null);
		taskRootLayout = (RelativeLayout) taskHeader.findViewById(R.id.home_task_my_task_root);
		taskRootLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If UiUtils.canCreateTask refuses, nothing opens.
				if(!UiUtils.canCreateTask(activity, null))
				{
					return;
				}
				DateTime today = DateTime.today(TimeZone.getDefault());
				// Today uses UiUtils' default start and end times. A later day gets a one-hour
				// slot from 08:00 to 09:00 on that day. A past day falls through with no action,
				// and its header is also collapsed by setSelectedDate.
				if(getSelectedDate().isSameDayAs(today))
				{
					ActivityNavigator.startCreateTask(activity, UiUtils.getDefaultStartTime(), UiUtils.getDefaultEndTime(), false);
				}else if(getSelectedDate().gt(today))
				{
					Calendar calendar = Calendar.getInstance();
					// date4j months run 1 to 12 and Calendar months 0 to 11, so month 3 becomes
					// Calendar month 2. Seconds carried over from the current time are dropped by
					// the format.
					calendar.set(getSelectedDate().getYear(), getSelectedDate().getMonth() - 1, getSelectedDate().getDay(), 8, 0);
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					String start_date = df.format(calendar.getTime());
					calendar.add(Calendar.HOUR_OF_DAY, 1);
					String end_date = df.format(calendar.getTime());
					ActivityNavigator.startCreateTask(activity, start_date, end_date, false);
				}
			}
		});
		TextView taskText = (TextView)taskHeader.findViewById(R.id.task_content);
		taskText.setText("+新建任务");
		taskText.setTextColor(0xFF999999);
		
		// The header starts visible because initViews has just reset the selected day to today.
		showTaskRoot();
		
		// The header is added before setAdapter because older ListView versions accept header
		// views only in that order.
		taskListView.addHeaderView(taskHeader);
		taskListView.setAdapter(taskAdapter);
		
		// For today this shows allTasks entries at once and starts a server load if today is not
		// cached.
		taskAdapter.refresh();
		return view;
	}
	
	private void hideTaskRoot()
	{
		RelativeLayout.LayoutParams layoutParam1 = (LayoutParams) taskRootLayout.getLayoutParams();
		// A zero height collapses the header row while leaving it in the list, so showTaskRoot can
		// restore it.
		layoutParam1.height = 0;
		taskRootLayout.setLayoutParams(layoutParam1);
	}
	private void showTaskRoot()
	{
		RelativeLayout.LayoutParams layoutParam1 = (LayoutParams) taskRootLayout.getLayoutParams();
		layoutParam1.height = UiUtils.dipToPx(50.0F);
		taskRootLayout.setLayoutParams(layoutParam1);
	}
	private void initViews(View view)
	{
		// Each view creation resets the selection to today, discarding any earlier choice.
		selectedDate = DateTime.today(TimeZone.getDefault());
		taskListView = (ListView)view.findViewById(R.id.page_day_task_list);
		
		emptyHint = (TextView)view.findViewById(R.id.empty_hint);
		
		emptyHint.setVisibility(View.INVISIBLE);
	}
	
	public void reloadTasks()
	{
		if(loadTask != null)
		{
			// A cancelled AsyncTask does not reach onPostExecute, so only the latest load delivers
			// a result.
			loadTask.cancel(true);
		}
		loadTask = new TaskLoader(selectedDate);
		loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
	}
	
	public void setSelectedDate(DateTime date)
	{
		// Dropping the time part makes the later comparisons with today day-based.
		selectedDate = DateTime.forDateOnly(date.getYear(), date.getMonth(), date.getDay());
		
		DateTime today = DateTime.today(TimeZone.getDefault());
		// Today and later days show the create header; earlier days collapse it.
		if(selectedDate.gteq(today))
		{
			showTaskRoot();
		}else
		{
			hideTaskRoot();
		}
		if(taskAdapter != null)
		{
			taskAdapter.refresh();
		}
	}
	
	public interface TaskCallback
	{
		public void onTasksLoaded(boolean success);
		public void onLoadStarted();
	}
	
	public void setTaskCallback(TaskCallback callback)
	{
		this.callback = callback;
	}
	public TaskCallback callback = null;
	/**
	 * Captures the day at creation, so results are cached under that day even if the selection
	 * changes while the request runs.
	 */
	public class TaskLoader extends AsyncTask<Void, Void, Void>
	{
		private JobListContent loadedJobs = null;
		private DateTime date;
		TaskLoader(DateTime date)
		{
			this.date = date;
		}
		
		protected Void loadJobsInBackground(Void... v)
		{
			UserProfile profile = UserSession.getUserProfile();
			if(profile != null){
				// Without a profile no request is made and loadedJobs stays null.
				loadedJobs = ApiClient.getJobListByDate(profile.getId(), profile.getToken(), date.format("YYYY-MM-DD"));
			}
			
			return null;
		}
		@Override
		protected void onPreExecute() {
			if(callback != null)
			{
				callback.onLoadStarted();
			}
		}
		protected void deliverResult(Void v) {
			// Clearing the reference first means a later reloadTasks does not cancel a task that
			// has already finished.
			loadTask = null;
			if(UiUtils.isRequestSuccess(loadedJobs, null, false))
			{
				ArrayList<JobItemContent> tasks = new ArrayList<JobItemContent>();
				// Only jobs for which isTaskActive returns true are cached for the day.
				for(int i = 0 ; i < loadedJobs.getData().size() ; i ++)
				{
					JobItemContent job = loadedJobs.getData().get(i);
					if(isTaskActive(job))
					{
						tasks.add(job);
					}
				}
				// Caching before refresh makes isDateAddable false for this day, so the refresh
				// below does not start another load.
				putDayTasks(date, tasks);
			
				// A result for a day that is no longer selected is cached but not displayed.
				if(date.isSameDayAs(selectedDate))
				{
					taskAdapter.refresh();
				}
				
				
				if(callback != null)
				{
					callback.onTasksLoaded(true);
				}
			}else
			{
				if(callback != null)
				{
					callback.onTasksLoaded(false);
				}
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			return loadJobsInBackground(params);
		
		}
		
		@Override
		protected void onPostExecute(Void result) {
			deliverResult(result);
		}
	
	}
	
	// Whether the task is shown as completed for the current user
	public boolean isTaskActive(JobItemContent job)
	{
		// Returns true when the job is complete. For an incomplete job it returns true only if the
		// current user's owner entry has status "5-complete", the job is not isMyAddOwnerJob, and
		// the job's user_id is not the current user. This needs a non-null user profile.
		boolean isDone = true;
		if(!job.isJobComplete())
		{
			GroupUser owner = job.findOwner(UserSession.getUserProfile().getId());
			if(!(owner != null && owner.getStatu().equals("5-complete")) || job.isMyAddOwnerJob()
					|| job.getUser_id().equals(UserSession.getUserProfile().getId()))
			{
				isDone = false;
			}
		}
		return isDone;
	}
	
	public class JobListAdapter extends BaseAdapter
	{
		public class ViewHolder
		{
			public RelativeLayout rootLayout;
			public TextView contentText;
			public TextView timeText;
			public TextView timeTipText;
		}
		
		/**
		 * Snapshot rebuilt by each refresh; getView reads only this list.
		 */
		private ArrayList<JobItemContent> items = new ArrayList<JobListContent.JobItemContent>();
		public void refresh()
		{
			items.clear();
			// In both branches the rows come from getTasksForDate. The first branch also starts a
			// load for an uncached today or past day, so its rows fill in after the load
			// completes.
			if(isDateAddable(selectedDate))
			{
				reloadTasks();
				emptyHint.setVisibility(View.INVISIBLE);
				taskListView.setVisibility(View.VISIBLE);
				
				ArrayList<JobItemContent> tasks = getTasksForDate(selectedDate);
				items.addAll(tasks);
			}else
			{
				ArrayList<JobItemContent> tasks = getTasksForDate(selectedDate);
				items.addAll(tasks);
				taskListView.setVisibility(View.VISIBLE);
			}
			
			if(taskAdapter != null){
				// In this fragment taskAdapter is this same instance, so this notifies the list
				// that items changed.
				taskAdapter.notifyDataSetChanged();
			}
		}
		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}
		@Override
		public Object getItem(int position) {
			
			return items.get(position);
		}
		@Override
		public long getItemId(int position) {
			
			// Every row reports id 0, so row ids cannot tell items apart.
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled through the ViewHolder in the tag, so every property set in one
			// branch below is also reset in the other.
			if(convertView == null)
			{				
				holder = new ViewHolder();
				convertView = activity.getLayoutInflater().inflate(R.layout.home_task_caldroid_listarray, null);
				holder.rootLayout = (RelativeLayout)convertView.findViewById(R.id.home_task_my_task_root);
				holder.contentText = (TextView)convertView.findViewById(R.id.task_content);
				holder.timeText = (TextView)convertView.findViewById(R.id.task_time);
				holder.timeTipText = (TextView)convertView.findViewById(R.id.task_time_tip);
				convertView.setTag(holder);
			}else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			final JobItemContent content = (JobItemContent)getItem(position);
			
			holder.contentText.setText(UiUtils.getJobTitleText(content , activity));
			// Rows for which isTaskActive is true are struck through in grey and show the
			// completion time without a tip.
			if(isTaskActive(content)){
				
				int flag = holder.contentText.getPaintFlags();
				flag |= Paint.STRIKE_THRU_TEXT_FLAG;
				holder.contentText.getPaint().setFlags(flag);
				holder.contentText.setTextColor(0xFFAAAAAA);
				holder.timeText.setTextColor(0xFFAAAAAA);
				
				holder.timeText.setText(UiUtils.formatTime( content.getComplete_date()));
				
				holder.timeTipText.setVisibility(View.GONE);
				
				
			}else
			{
				int flag = holder.contentText.getPaintFlags();
				// The strike flag is cleared explicitly because a recycled row may still carry it.
				flag &= ~Paint.STRIKE_THRU_TEXT_FLAG;
				holder.contentText.getPaint().setFlags(flag);
				
				holder.contentText.setTextColor(0xFF333333);
				
				String start_date = content.getStart_date();
				String end_date = content.getEnd_date_normal();
			
				
				// Expired jobs show "过期" (expired) in red and no tip.
				if(content.isJobExired())
				{
					holder.timeText.setText("过期");
					holder.timeText.setTextColor(0xFFEA6363);
					holder.timeTipText.setVisibility(View.GONE);
					
				}else
				{
					holder.timeText.setTextColor(0xFF555555);
					holder.timeTipText.setVisibility(View.VISIBLE);
					// With only a start date the tip reads "开始" (start) and the main text shows
					// the start. With both dates the tip shows the end and the main text the
					// start. With only an end the tip reads "到期" (due). Each time shows time of
					// day alone when it falls on the selected day, otherwise date and time.
					if(!start_date.equals("") )
					{
						if(end_date.equals("")){
							holder.timeTipText.setText("开始");
							
							if(isSameDayAsSelected(content.getStart_date())){
								holder.timeText.setText(UiUtils.formatTime( start_date));
							}else {
								holder.timeText.setText(UiUtils.formatDateTime(start_date));
							}
						}else
						{
							
							if(isSameDayAsSelected(content.getEnd_date_normal()))
							{
								holder.timeTipText.setText(UiUtils.formatTime(end_date));
							}else
							{
								holder.timeTipText.setText(UiUtils.formatDateTime(end_date));
							}
							
							if(isSameDayAsSelected(content.getStart_date())){
								holder.timeText.setText(UiUtils.formatTime( start_date));
							}else {
								holder.timeText.setText(UiUtils.formatDateTime(start_date));
							}
						}
					}else if(!end_date.equals(""))
					{
						holder.timeTipText.setText("到期");
						if(isSameDayAsSelected(end_date)){
							holder.timeText.setText(UiUtils.formatTime( end_date));
						}else {
							holder.timeText.setText(UiUtils.formatDateTime(end_date));
						}
					}
				}
			}
			
			// The listener is rebound on every bind so a recycled row opens the job it now shows.
			holder.rootLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showTaskDetail(content.getId());
				}
			});
			
			return convertView;
		}
		
		public void markComplete(JobItemContent content)
		{
			// Changes only the local owner status of the current user's entry; nothing is sent to
			// the server, and jobs without such an owner are left unchanged.
			UserProfile profile = UserSession.getUserProfile();
			GroupUser owner = content.findOwner(profile.getId());
			if(owner != null)
			{
				owner.setStatu("5-complete");
			}
		}
		public void showTaskDetail(String job_id)
		{
			// Passes the ids of all shown rows plus the tapped row's position. If an id repeats,
			// the last match wins. An id not in the list opens nothing.
			ArrayList<String> jobIds = new ArrayList<String>();
			
			int pos = -1;
			for(int i = 0 ; i < items.size() ; i ++)
			{
				JobItemContent item = items.get(i);
				jobIds.add(item.getId());
				if(item.getId().equals(job_id))
				{
					pos = i;
				}
			}
			if(pos != -1)
			{
				ActivityNavigator.startTaskDetail(activity, UserSession.getUserProfile().getNickname(), pos, jobIds);
			}
			
		}
	}

	public boolean isSameDayAsSelected(String selectedDayStr)
	{
		// The string is parsed by date4j and compared by day only with the selected date.
		DateTime dateTime = new DateTime(selectedDayStr);
		return dateTime.isSameDayAs(getSelectedDate());
	}
}
