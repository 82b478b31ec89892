/*
 * Backs a list of completed tasks with its own copy of the data, drawn into job_list_row. Every
 * row's check box starts ticked. Unticking it sends a status change to "2-normal" through
 * StringUtils on BaseRequestTask.EXECUTOR. Only when that succeeds does the adapter drop the task,
 * tell DataService and the listener, and redraw; a failure ticks the box again. The two
 * constructors differ only in the listener type, and the second wraps OnJobRemovedListener in a
 * Listener.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.request.BaseRequestTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The done tasks, newest first as given. Each row is ticked; taking the tick off opens the task
 * again (for the user's part) and, when that worked, the task leaves this list (Listener).
 * Tapping a row opens its detail.
 */
public class DoneJobAdapter extends BaseAdapter {

	public interface Listener {
		void onItemRemoved(JobItemContent item);
	}

	/** Listener under the name the home and scope task screens use. */
	public interface OnJobRemovedListener {
		void onJobRemoved(JobItemContent job);
	}

	private final Activity activity;
	private final Listener listener;
	/**
	 * The adapter's own list: setItems copies the caller's entries into it, so removing a task
	 * here leaves the caller's list unchanged.
	 */
	private final ArrayList<JobItemContent> items = new ArrayList<JobItemContent>();

	public DoneJobAdapter(Activity activity, Listener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public DoneJobAdapter(Activity activity, final OnJobRemovedListener listener) {
		this(activity, new Listener() {
			@Override
			public void onItemRemoved(JobItemContent item) {
				listener.onJobRemoved(item);
			}
		});
	}

	public void setJobs(List<JobItemContent> list) {
		setItems(list);
	}

	public void setData(List<JobItemContent> list) {
		setItems(list);
	}

	/**
	 * A null list clears the adapter, leaving it empty.
	 */
	public void setItems(List<JobItemContent> list) {
		items.clear();
		if (list != null) {
			items.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so a task's id shifts when an earlier task is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.job_list_row, parent, false);
		}
		final JobItemContent job = items.get(position);
		((TextView) convertView.findViewById(R.id.job_row_content)).setText(job.getContent());
		((TextView) convertView.findViewById(R.id.job_row_owner)).setText(UiUtils.getNicknames(job.getOwners()));
		((TextView) convertView.findViewById(R.id.job_row_time)).setText(
				job.getComplete_date().equals("") ? "" : UiUtils.formatDateTime(job.getComplete_date()));
		final CheckBox done = (CheckBox) convertView.findViewById(R.id.job_row_done);
		// The old listener is removed before setChecked(true), so a recycled row doesn't call
		// reopen for the task it showed before.
		done.setOnCheckedChangeListener(null);
		done.setChecked(true);
		done.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (!checked) {
					reopen(job, done);
				}
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openTaskDetail(activity, job.getId());
			}
		});
		return convertView;
	}

	private void reopen(final JobItemContent job, final CheckBox done) {
		UserProfile me = UserSession.getCurrentUser();
		if (me == null) {
			return;
		}
		// The user's own owner entry is sent when the task has one; otherwise a GroupUser carrying
		// only the user's id is built for the request.
		GroupUser owner = job.findOwner(me.getId());
		if (owner == null) {
			owner = new GroupUser();
			owner.setUser_id(me.getId());
		}
		new StringUtils(activity, "2-normal", owner, "", job.getId(), job.getFrom_group_id(), new StringUtils.StatusListener() {
			@Override
			public void onComplete(GroupUser user, boolean isSuccess) {
				if (isSuccess) {
					// The status is set on the local object before removal, so the listener
					// receives a task that already reads as open.
					job.setStatu("2-normal");
					items.remove(job);
					com.jalvenix.service.DataService.getInstance().notifyJobsChanged();
					if (listener != null) {
						listener.onItemRemoved(job);
					}
					notifyDataSetChanged();
				} else {
					// On failure the tick is put back; the listener stays attached, but because
					// checked is true, reopen is not called again.
					done.setChecked(true);
				}
			}
		}).executeOnExecutor(BaseRequestTask.EXECUTOR);
	}
}
