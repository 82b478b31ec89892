package com.jalvenix.base;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.gardatra.groups.R;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.CompleteTaskToast;
import com.jalvenix.service.DataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The task lists. Built with a list type it shows the signed-in user's tasks of that kind from
 * DataService, in day sections (1 today, 2 later, 3 or 4 assigned to others, 5 followed); built
 * without one it shows the tasks given to setData, in their order (the done lists). Ticking a row,
 * or swiping it open, completes the task after the undo toast; tapping a row hands it to the item
 * listener, or opens its detail.
 */
public class JobListAdapter extends JobSectionConfig implements SwipeListViewListener {
	public static final int TYPE_TODAY = 1;
	public static final int TYPE_LATER = 2;
	public static final int TYPE_FOLLOWED = 5;

	/** The shown tasks changed; type is the list's type. */
	public interface ChangeListener {
		void onChanged(int type);
	}

	/** The shown tasks changed; count is how many there are. */
	public interface Listener {
		void onDataChanged(int count);
	}

	/** A task left the list (it was completed). */
	public interface ItemRemovedListener {
		void onItemRemoved(JobItemContent item);
	}

	/** A task of the list changed (it was completed). */
	public interface ItemListener {
		void onItemChanged(JobItemContent job);
	}

	private ItemListener changedListener;

	static class RowHolder {
		CheckBox done;
		TextView content;
		TextView owner;
		TextView time;
	}

	private final Activity activity;
	private final int type;
	private final SwipeListView listView;
	/** TaskActivity's TaskItemListener: told of the tapped task (called by name, see onJobClicked). */
	private Object itemListener;
	private ItemRemovedListener removedListener;
	private ChangeListener changeListener;
	private Listener listener;
	/** The tasks of a data list (no type). */
	private ArrayList<JobItemContent> data = null;
	private final ArrayList<JobItemContent> shown = new ArrayList<JobItemContent>();

	public JobListAdapter(Activity activity, int type, SwipeListView listView, Object itemListener) {
		this.activity = activity;
		this.type = type;
		this.listView = listView;
		this.itemListener = itemListener;
		rebuild();
	}

	public JobListAdapter(Activity activity, int type, SwipeListView listView) {
		this(activity, type, listView, null);
	}

	/** A list of given tasks; second is its list view, or the listener told of removed tasks, or null. */
	public JobListAdapter(Activity activity, Object second) {
		this(activity, 0, second instanceof SwipeListView ? (SwipeListView) second : null, null);
		if (second instanceof ItemRemovedListener) {
			this.removedListener = (ItemRemovedListener) second;
		}
	}

	/** A list of given tasks (setJobs) without swiping; listener hears of a task that changed. */
	public JobListAdapter(Activity activity, boolean swipe, ItemListener listener) {
		this(activity, 0, null, null);
		this.changedListener = listener;
	}

	public void setJobs(List<JobItemContent> items) {
		setData(items);
	}

	public void setChangeListener(ChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setData(List<JobItemContent> items) {
		data = items == null ? new ArrayList<JobItemContent>() : new ArrayList<JobItemContent>(items);
		notifyDataSetChanged();
	}

	/** The tasks the list shows now. */
	public ArrayList<JobItemContent> getJobs() {
		return new ArrayList<JobItemContent>(shown);
	}

	private ArrayList<JobItemContent> source() {
		if (data != null || type == 0) {
			return data == null ? new ArrayList<JobItemContent>() : data;
		}
		DataService service = DataService.getInstance();
		switch (type) {
		case TYPE_TODAY:
			return service.getTodayJobs();
		case TYPE_LATER:
			return service.getLaterJobs();
		case TYPE_FOLLOWED:
			return service.getFollowedJobs();
		default:
			return service.getAssignedJobs();
		}
	}

	/** Sections: overdue first, then one per day; tasks without a time last. Data lists have none. */
	private void rebuild() {
		clearSections();
		shown.clear();
		ArrayList<JobItemContent> jobs = source();
		if (data != null || type == 0) {
			shown.addAll(jobs);
			addSection("", new ArrayList<Object>(jobs), null);
			return;
		}
		Collections.sort(jobs, new JobListContent.JobSortComparator());
		ArrayList<Object> expired = new ArrayList<Object>();
		ArrayList<Object> noTime = new ArrayList<Object>();
		ArrayList<Object> current = null;
		int currentOffset = Integer.MIN_VALUE;
		for (JobItemContent job : jobs) {
			String time = job.getSortTime(false);
			if (job.isJobExired()) {
				expired.add(job);
			} else if (time.equals("")) {
				noTime.add(job);
			} else {
				int offset = UiUtils.getDayOffset(time);
				if (offset != currentOffset || current == null) {
					current = new ArrayList<Object>();
					addSection(UiUtils.getSectionTitle(offset), current, null);
					currentOffset = offset;
				}
				current.add(job);
				shown.add(job);
			}
		}
		for (int i = expired.size() - 1; i >= 0; i--) {
			shown.add(0, (JobItemContent) expired.get(i));
		}
		for (Object item : noTime) {
			shown.add((JobItemContent) item);
		}
		if (!expired.isEmpty()) {
			insertSection("已过期", expired, null, true);
		}
		if (!noTime.isEmpty()) {
			addSection("无截止日期", noTime, null);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		rebuild();
		super.notifyDataSetChanged();
		if (changeListener != null) {
			changeListener.onChanged(type);
		}
		if (listener != null) {
			listener.onDataChanged(shown.size());
		}
	}

	/** Sets a task's new times and reminders (after the time setting screen). */
	public void updateJobTime(String jobId, String startDate, String endDate, ArrayList<String> reminders) {
		for (JobItemContent job : allJobs()) {
			if (job.getId().equals(jobId)) {
				if (startDate != null) {
					job.setStart_date(startDate);
				}
				if (endDate != null) {
					job.setEnd_date(endDate);
					job.setEnd_date_normal(endDate);
				}
				if (reminders != null) {
					job.setNotice_set(reminders);
				}
				DataService.getInstance().updateJob(job);
			}
		}
		notifyDataSetChanged();
	}

	/** A task made offline got its server id. */
	public void replaceTaskId(String oldId, String newId) {
		for (JobItemContent job : allJobs()) {
			if (job.getId().equals(oldId)) {
				job.setId(newId);
			}
		}
		notifyDataSetChanged();
	}

	/** Puts item in place of the task with jobId. */
	public void updateJobItem(JobItemContent item, String jobId) {
		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).getId().equals(jobId)) {
					data.set(i, item);
				}
			}
		}
		DataService.getInstance().updateJob(item);
		notifyDataSetChanged();
	}

	private ArrayList<JobItemContent> allJobs() {
		ArrayList<JobItemContent> all = new ArrayList<JobItemContent>(shown);
		if (data != null) {
			for (JobItemContent job : data) {
				if (!all.contains(job)) {
					all.add(job);
				}
			}
		}
		return all;
	}

	@Override
	public View getHeaderView(int position, View convertView) {
		TextView title = (TextView) activity.getLayoutInflater().inflate(R.layout.job_list_section, null);
		title.setText(((JobSection) getItem(position)).getTitle());
		return title;
	}

	@Override
	public View getItemView(int position, View convertView) {
		RowHolder holder;
		if (convertView == null || !(convertView.getTag() instanceof RowHolder)) {
			convertView = activity.getLayoutInflater().inflate(R.layout.job_list_row, null);
			holder = new RowHolder();
			holder.done = (CheckBox) convertView.findViewById(R.id.job_row_done);
			holder.content = (TextView) convertView.findViewById(R.id.job_row_content);
			holder.owner = (TextView) convertView.findViewById(R.id.job_row_owner);
			holder.time = (TextView) convertView.findViewById(R.id.job_row_time);
			convertView.setTag(holder);
		} else {
			holder = (RowHolder) convertView.getTag();
		}
		final JobItemContent job = (JobItemContent) getItem(position);
		holder.content.setText(job.getContent());
		holder.owner.setText(UiUtils.getNicknames(job.getOwners()));
		String end = job.getEnd_date_normal();
		holder.time.setText(end.equals("") ? "" : UiUtils.formatDateTime(end));
		holder.done.setOnCheckedChangeListener(null);
		holder.done.setChecked(job.isJobComplete() || CompleteTaskToast.isPending(job.getId()));
		holder.done.setEnabled(!job.isJobComplete());
		holder.done.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (checked) {
					completeJob(job);
				}
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onJobClicked(job);
			}
		});
		return convertView;
	}

	private void onJobClicked(JobItemContent job) {
		if (itemListener != null) {
			for (Class<?> type : itemListener.getClass().getInterfaces()) {
				try {
					type.getMethod("onItemSelected", JobItemContent.class).invoke(itemListener, job);
					return;
				} catch (NoSuchMethodException e) {
					// not this interface
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		ArrayList<String> ids = new ArrayList<String>();
		for (JobItemContent item : shown) {
			ids.add(item.getId());
		}
		ActivityNavigator.openJobDetail(activity, "", Math.max(0, ids.indexOf(job.getId())), ids);
	}

	/**
	 * Completes the user's part of job after the undo toast: the row stays ticked until the toast
	 * times out (then the task leaves the list) or is undone (then the tick goes away).
	 */
	public void completeJob(final JobItemContent job) {
		UserProfile me = UserSession.getCurrentUser();
		if (me == null || CompleteTaskToast.isPending(job.getId())) {
			return;
		}
		GroupUser owner = job.findOwner(me.getId());
		if (owner == null) {
			owner = new GroupUser();
			owner.setUser_id(me.getId());
		}
		CompleteTaskToast.show2(activity, job.getId(), owner, new StringUtils.StatusListener() {
			@Override
			public void onComplete(GroupUser user, boolean isSuccess) {
				if (isSuccess) {
					if (data != null) {
						data.remove(job);
					}
					if (removedListener != null) {
						removedListener.onItemRemoved(job);
					}
					if (changedListener != null) {
						changedListener.onItemChanged(job);
					}
				}
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onOpened(int position, boolean toRight) {
		Object item = getItem(position);
		if (item instanceof JobItemContent) {
			completeJob((JobItemContent) item);
		}
		if (listView != null) {
			listView.closeOpenedItems();
		}
	}

	@Override
	public void onClosed(int position, boolean fromRight) {
	}

	@Override
	public void onClickFrontView(int position) {
	}
}
