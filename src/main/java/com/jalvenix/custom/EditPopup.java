/*
 * Shows a dialog with one text field. Send trims the text, shows a toast and stops if nothing is
 * left, and otherwise starts ReplyTask on BaseRequestTask.EXECUTOR. In the background the task
 * posts the text through ApiClient.commentJob with the session user's id and token and this work's
 * task id. Back on the main thread, the result goes to UiUtils.checkResult, and a success toast is
 * shown when it passes.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;

import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.WorksInOneDayContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;

/**
 * Quick reply to a member's current work: the text typed is posted as a comment on the task
 * being worked on. An empty text sends nothing.
 */
public class EditPopup {
	private final Activity activity;
	private final WorksInOneDayContent work;
	private AlertDialog dialog;

	public EditPopup(Activity activity, WorksInOneDayContent work) {
		this.activity = activity;
		this.work = work;
	}

	public void show() {
		final EditText input = new EditText(activity);
		dialog = new AlertDialog.Builder(activity).setTitle("快速回复").setView(input)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						String text = input.getText().toString().trim();
						// Text of only spaces counts as empty after the trim.
						if (text.equals("")) {
							UiUtils.showToast("请输入内容", 10);
							return;
						}
						// Runs on the shared executor rather than AsyncTask's default one.
						new ReplyTask(text).executeOnExecutor(BaseRequestTask.EXECUTOR);
					}
				}).setNegativeButton("取消", null).create();
		dialog.show();
	}

	private class ReplyTask extends AsyncTask<Void, Void, BaseContent> {
		private final String text;

		ReplyTask(String text) {
			this.text = text;
		}

		@Override
		protected BaseContent doInBackground(Void... params) {
			UserProfile user = UserSession.getUserProfile();
			if (user == null) {
				// With no session user, no request is made and the null result goes to
				// onPostExecute.
				return null;
			}
			return ApiClient.commentJob(user.getId(), user.getToken(), work.getTask_id(), text);
		}

		@Override
		protected void onPostExecute(BaseContent result) {
			// The success toast shows only when checkResult accepts the result.
			if (UiUtils.checkResult(result, activity, true)) {
				UiUtils.showToast("回复成功", 10);
			}
		}
	}
}
