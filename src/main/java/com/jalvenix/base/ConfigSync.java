package com.jalvenix.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.gardatra.groups.GroupsBaseActivity;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.DataService;

/**
 * Brings a table app's configuration up to date before its screen uses it: an app whose first-use
 * setup (config_init, named name) is still flagged "0" has it applied on the server, then the app
 * configuration is loaded again and the listener is told to retry (onConfigRetry). When the sync
 * fails, the user may try again or leave (onConfigExit).
 */
public class ConfigSync {

	/** The screen that waits for the sync. */
	public interface ConfigSyncListener {
		/** The sync failed and the user leaves the app. */
		void onConfigExit();

		/** The configuration is current: load it again and go on. */
		void onConfigRetry();
	}

	private final GroupsBaseActivity activity;
	private final String appId;
	private final String name;
	private final ConfigSyncListener listener;
	private BaseRequestTask task;
	private Thread fetchThread;
	private boolean cancelled = false;

	public ConfigSync(GroupsBaseActivity activity, String appId, String name, ConfigSyncListener listener) {
		this.activity = activity;
		this.appId = appId;
		this.name = name;
		this.listener = listener;
	}

	/**
	 * Starts the sync; false when there is nothing to sync (the app is gone from the configuration
	 * or its setup is no longer flagged), so the screen goes on at once.
	 */
	public boolean startSync() {
		ApplicationConfigContent.ApplicationConfigItem item = AppConfigs.getConfigItem(appId);
		if (item == null || item.getConfig_init() == null || !item.getConfig_init().getBe_changed().equals("0")) {
			return false;
		}
		cancelled = false;
		task = new BaseRequestTask() {
			@Override
			protected BaseContent request() {
				return ApiClient.syncAppConfig(appId, name);
			}
		};
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
				activity.showProgressDialog();
			}

			@Override
			public void onResult(BaseContent result) {
				task = null;
				if (cancelled) {
					return;
				}
				if (result != null && result.isSuccess()) {
					reloadConfig();
				} else {
					activity.dismissProgressDialog();
					showFailure(result);
				}
			}
		});
		task.execute();
		return true;
	}

	/** Loads the app configuration again, then lets the screen retry. */
	private void reloadConfig() {
		fetchThread = DataService.getInstance().fetchConfig(new DataService.DataServiceCallback() {
			@Override
			public void onConfigLoaded(ApplicationConfigContent config) {
				fetchThread = null;
				if (cancelled) {
					return;
				}
				activity.dismissProgressDialog();
				if (config == null) {
					showFailure(null);
				} else {
					listener.onConfigRetry();
				}
			}
		});
		fetchThread.start();
	}

	private void showFailure(BaseContent result) {
		if (activity.isFinishing()) {
			return;
		}
		String message = result != null && result.getMessage() != null && !result.getMessage().equals("")
				? result.getMessage() : "同步失败";
		AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(activity, name);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!startSync()) {
					listener.onConfigRetry();
				}
			}
		});
		builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onConfigExit();
			}
		});
		builder.show();
	}

	/**
	 * A result that reaches the screen while the sync runs. The sync opens no screen of its own and
	 * the screen's data isn't loaded yet, so there is nothing for the result to change: it is dropped.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** Stops a running sync; its reply is then ignored. */
	public void cancel() {
		cancelled = true;
		if (task != null) {
			task.cancel();
			task = null;
		}
		activity.dismissProgressDialog();
	}
}
