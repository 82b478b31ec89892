/*
 * Sends a task progress change to the server, optionally asking the user for a remark first.
 * Callers use submitProgress rather than execute: it reads the company extension config and either
 * starts the request at once or opens a dialog. The dialog's confirm button stores the trimmed
 * remark in comment and then starts the request. request() sends taskId, detail, progress, subject
 * and comment with the profile's id and token.
 */
package com.jalvenix.request;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class AdjustProgressTask extends BaseRequestTask
{
	private String progress = "";
	private String subject = "";
	private String detail = "";
	private String taskId = "";
	/**
	 * Set only by the dialog's confirm button; it stays "" when no comment is asked for or the
	 * dialog is cancelled.
	 */
	private String comment = "";
	
	public AdjustProgressTask(String taskId, String progress, String subject, String detail)
	{
		this.taskId = taskId;
		this.progress = progress;
		this.subject = subject;
		this.detail = detail;
	}
	
	@Override
	protected BaseContent request()
	{
		return ApiClient.updateTaskProgress(profile.getId(), profile.getToken(), taskId, detail, progress, subject, comment);
	}
	
	public void submitProgress()
	{
		// The company setting decides whether a comment is asked for before submitting
		boolean needComment = profile.getCom_info()!=null && profile.getCom_info().getExt_config()!=null && profile.getCom_info().getExt_config().getTprogress_comment().equals("1");
		
		if(needComment)
		{
			showCommentDialog();
		}
		else
		{
			super.execute();
		}
	}
	
	private void showCommentDialog()
	{
		// The title ends with the target value followed by %, e.g. progress "40" gives a title
		// ending in "40%".
		AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(GroupsBaseActivity.currentActivity, "调整任务进度为 "+progress+"%");
		View textEntryView = DialogUtils2.inflateTextEntry(GroupsBaseActivity.currentActivity);
		final EditText editText = (EditText)textEntryView.findViewById(R.id.dialog_edit);
		editText.setHint("备注(选填)");
		builder.setView(textEntryView);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// comment must be set before execute so that request() sends it.
				comment = editText.getText().toString().trim();
				AdjustProgressTask.super.execute();
				UiUtils.hideKeyboard(GroupsBaseActivity.currentActivity, editText);
			}
		});
		
		// Cancel only hides the keyboard; no request is sent and comment is left unchanged.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				UiUtils.hideKeyboard(GroupsBaseActivity.currentActivity, editText);
			}
		});
		builder.show();
		UiUtils.showKeyboard(GroupsBaseActivity.currentActivity, editText);
	}
}
