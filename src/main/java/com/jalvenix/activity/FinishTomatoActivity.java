/*
 * Confirms giving up the pending pomodoro so a new task can start. onCreate answers
 * RESULT_CANCELED up front, answers OK at once when nothing is pending, and otherwise asks in a
 * dialog. "放弃" runs DropTask, which ends the task on the server and, on success, applies its
 * status, clears the pending task and answers OK.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.gardatra.groups.GroupsBaseActivity;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.PomodoroManager;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.TomatoTaskListContent.TomatoTaskContent;
import com.jalvenix.net.ApiClient;

/**
 * Asks whether to give up the running pomodoro before another task starts
 * (ActivityNavigator.confirmFinishCurrentTask, request 35). Giving it up ends it on the server
 * (not harvested) and answers RESULT_OK; anything else answers RESULT_CANCELED.
 */
public class FinishTomatoActivity extends GroupsBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so leaving by "取消" or after a failed request answers RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		final TomatoTaskContent task = PomodoroManager.getInstance().getPendingStatus();
		if (task == null) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		DialogUtils2.createTitledBuilder(this, "番茄钟")
				.setMessage("正在进行番茄钟:" + task.getContent() + "。放弃它,开始新的任务吗?")
				.setPositiveButton("放弃", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new DropTask(task).execute();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setCancelable(false)
				.create().show();
	}

	private class DropTask extends AsyncTask<Void, Void, BaseContent> {
		private final TomatoTaskContent task;

		DropTask(TomatoTaskContent task) {
			this.task = task;
		}

		@Override
		protected BaseContent doInBackground(Void... params) {
			return ApiClient.finishTomato(false, account.getId(), account.getToken(), task.getId());
		}

		@Override
		protected void onPostExecute(BaseContent result) {
			if (UiUtils.checkResult(result, FinishTomatoActivity.this, true)) {
				UiUtils.applyStatus(task);
				PomodoroManager.getInstance().clearPendingStatus();
				setResult(RESULT_OK);
			}
			// The screen closes whether or not the server accepted; only success changed the
			// result to OK.
			finish();
		}
	}
}
