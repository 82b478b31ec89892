package com.jalvenix.base;

import android.app.Activity;

import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent.JobItemContent;

import java.util.ArrayList;
import java.util.List;

/**
 * The open tasks the user gave to others: of the tasks handed over, those the user created and
 * that have an owner besides the user. A task completed from its row leaves the list
 * (OnJobRemovedListener).
 */
public class DistributedTaskAdapter extends JobListAdapter {
	public interface OnJobRemovedListener {
		void onJobRemoved(JobItemContent job);
	}

	/** onlyAssigned: keep only the tasks given to others; false shows every task handed over. */
	private final boolean onlyAssigned;

	public DistributedTaskAdapter(Activity activity, boolean onlyAssigned, final OnJobRemovedListener listener) {
		super(activity, new ItemRemovedListener() {
			@Override
			public void onItemRemoved(JobItemContent item) {
				listener.onJobRemoved(item);
			}
		});
		this.onlyAssigned = onlyAssigned;
	}

	@Override
	public void setData(List<JobItemContent> items) {
		if (!onlyAssigned || items == null) {
			super.setData(items);
			return;
		}
		String uid = UserSession.getUserId();
		ArrayList<JobItemContent> given = new ArrayList<JobItemContent>();
		for (JobItemContent job : items) {
			if (!job.isJobComplete() && job.getUser_id().equals(uid) && job.getOwners() != null) {
				for (GroupUser owner : job.getOwners()) {
					if (!uid.equals(owner.getUser_id())) {
						given.add(job);
						break;
					}
				}
			}
		}
		super.setData(given);
	}
}
