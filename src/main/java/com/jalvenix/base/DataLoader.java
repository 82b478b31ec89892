package com.jalvenix.base;

import android.os.Handler;
import android.os.Looper;

import com.gardatra.groups.GroupsBaseActivity;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;

/**
 * Loads what the CRM screens need before DataService has it (the organization and the customers),
 * in the background; then the screen refreshes (onRefresh) and hears that the customers changed.
 */
public class DataLoader {

	private final GroupsBaseActivity activity;
	private boolean loading = false;

	public DataLoader(GroupsBaseActivity activity) {
		this.activity = activity;
	}

	public void load() {
		if (loading) {
			return;
		}
		loading = true;
		activity.showProgressDialog();
		BaseRequestTask.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				if (DataService.getInstance().getOrganization() == null) {
					DataService.getInstance().reloadOrganization();
				}
				final boolean loaded = DataService.getInstance().loadCustomers();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						loading = false;
						if (activity.isFinishing()) {
							return;
						}
						activity.dismissProgressDialog();
						if (loaded) {
							activity.onRefresh(false);
							activity.onRemoteUpdate(DataService.UPDATE_CUSTOMERS, null);
						}
					}
				});
			}
		});
	}
}
