/*
 * Dialog shown for a chat message that offers two actions: take responsibility, which creates a
 * task at once with the current user as the only assignee, or assign someone, which opens the task
 * creation screen prefilled with the message. Every handler acts only when the network check
 * passes, and then dismisses the dialog. The source type picks one of two handler sets: the group
 * form passes groupId and sourceType, the other passes empty strings in their place. For picture
 * and voice messages the file id is cleared after setup; the handlers read it only when clicked,
 * so they see the cleared value.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.CreateAndModifyTask;
import com.jalvenix.base.CreateAndModifyTask.FileContent;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class DiscussOperateDialog extends Dialog {

	private Window window = null;

	private Activity ownerActivity;

	private LinearLayout operateRoot;

	private LinearLayout responsibleButton;
	private TextView responsibleText;
	private LinearLayout dispatchButton;
	private TextView dispatchText;
	private GroupChatContent chatContent;
    private TextView contentText;
    
  	private String userGroupId;

	private String groupId;
	
	private String sourceType;

	private ProgressDialog progressDialog;


    public DiscussOperateDialog(Activity context, GroupChatContent chat, String groupId,
						String userGroupId, String fromType) {
		super(context, R.style.dialog);

		this.chatContent = chat;
		this.groupId = groupId;
		this.userGroupId = userGroupId;
		this.sourceType = fromType;
		prepare();
		setup(context);

		// Runs after setup has attached the handlers, which is fine because they read the file id
		// only at click time.
		if(this.chatContent.getParams().getMsg_type().equals("pic")
				|| this.chatContent.getParams().getMsg_type().equals("voice")) {
			this.chatContent.getParams().setFile_id("");
		}
	}
	private void prepare() {

	}

	/**
	 * Mutable one-element list used as the assignee list.
	 */
	private ArrayList<String> singletonList(String str) {
		ArrayList<String> arrayList = new ArrayList<String>();
		arrayList.add(str);
		return arrayList;
	}

	private void setup(Activity context) {
		this.ownerActivity = context;
		this.setContentView(R.layout.dialog_discuss_operate);
		window = this.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Dialog width is 90% of screen width, e.g. 1080 gives 972.
		int main_width = (int)(UiUtils.getScreenWidth(ownerActivity, 0) * 0.90f);
		wl.width = main_width;
		window.setAttributes(wl);

		bindViews();
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);

		// Created once and not cancelable; each task's onStart shows it and onFinish cancels it.
		progressDialog = DialogUtils.createProgressDialog(ownerActivity, "提交中...");
		progressDialog.setCancelable(false);
	}

	private void bindViews() {
		operateRoot = (LinearLayout)findViewById(R.id.chat_operate_root);
		responsibleButton = (LinearLayout)findViewById(R.id.chat_responsible_btn);
		responsibleText = (TextView)findViewById(R.id.chat_responsible_text);

		dispatchButton = (LinearLayout)findViewById(R.id.chat_dispatch_btn);
		dispatchText = (TextView)findViewById(R.id.chat_dispatch_text);
		contentText = (TextView)findViewById(R.id.chat_content_text);

		responsibleText.setText("我来负责");
		dispatchText.setText("指定责任人");
		// Voice and picture messages get a label, and task_comment messages show their text; any
		// other type keeps the layout's default text.
		if (chatContent.getParams().getMsg_type().equals("voice")) {
		String str = "[语音]";
		contentText.setText(str);

		}else if(chatContent.getParams().getMsg_type().equals("pic")){
			contentText.setText("[图片]");
		}else if(chatContent.getParams().getMsg_type().equals("task_comment")) {
			contentText.setText(chatContent.getContent());
		}
		// Group messages pass groupId and sourceType to both actions.
		if(isFromGroup()) {

			responsibleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(UiUtils.checkNetwork(ownerActivity, null)) {
						UserProfile userProfile = UserSession.getCurrentUser();
						FileContent fileContent = new FileContent(chatContent.getParams().getFile_url(),
								chatContent.getParams().getLength());
						// 创建和修改任务
						CreateAndModifyTask task = new CreateAndModifyTask(groupId, userGroupId,
								sourceType, chatContent.getContent(), fileContent,
								chatContent.getParams().getFile_id(),singletonList(userProfile.getId()),
								null, new CreateAndModifyTask.TaskCallback() {
							@Override
							public void onError(String userInfo, String msgText) {

							}

							@Override
							public void onFileUploaded(FileContent type) {

							}

							@Override
							public void onStart() {
								if(progressDialog != null) {
									progressDialog.show();
								}
							}

							@Override
							public void onFinish() {
								if(progressDialog != null) {
									progressDialog.cancel();
								}
							}

							@Override
							public void onSuccess(JobItemContent job) {
								UiUtils.notifyTaskCreated(job.getId());
							}

							@Override
							public void onFilesUploaded(ArrayList<FileContent> fileContents) {

							}
						});
						task.start();

						// Dismissed right after starting; progress is shown by the separate
						// progress dialog.
						dismiss();
					}
				}
			});
			dispatchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(UiUtils.checkNetwork(ownerActivity, null)) {
						String content = chatContent.getContent();
						// An empty message gets a label instead: picture, voice, or attachment for
						// any other type.
						if(content.equals("")){
							if (chatContent.getParams().getMsg_type().equals("pic")) {
								content = "[图片]";
							}else if (chatContent.getParams().getMsg_type().equals("voice")){
								content = "[语音]";
							}else {
								content = "[附件]";
							}
						}

						// The values 5 and "TASK_FROM_DISCUSS" are passed through as they stand.
						ActivityNavigator.openCreateTask(ownerActivity, 5, groupId, "", "", "",
								"TASK_FROM_DISCUSS", content,
								chatContent.getParams().getFile_url(),
								chatContent.getParams().getLength(),
								chatContent.getParams().getFile_id(), "",
								"", userGroupId, null);

						dismiss();
					}
				}
			});
		}else {
			// Non-group form: same flow, but groupId and sourceType are passed as empty strings.
			responsibleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(UiUtils.checkNetwork(ownerActivity, null)) {
						FileContent fileContent = new FileContent(chatContent.getParams().getFile_url(),
								chatContent.getParams().getLength());
						UserProfile userProfile = UserSession.getCurrentUser();
						CreateAndModifyTask task = new CreateAndModifyTask("", userGroupId, "",
								chatContent.getContent(), fileContent,
								chatContent.getParams().getFile_id(),singletonList(userProfile.getId()),
								null, new CreateAndModifyTask.TaskCallback() {
							@Override
							public void onError(String userInfo, String msgText) {

							}

							@Override
							public void onFileUploaded(FileContent type) {

							}

							@Override
							public void onStart() {
								if(progressDialog != null) {
									progressDialog.show();
								}
							}

							@Override
							public void onFinish() {
								if(progressDialog != null) {
									progressDialog.cancel();
								}
							}

							@Override
							public void onSuccess(JobItemContent job) {
								UiUtils.notifyTaskCreated(job.getId());
							}

							@Override
							public void onFilesUploaded(ArrayList<FileContent> fileContents) {

							}
						});
						task.start();

						dismiss();
					}
				}
			});
			dispatchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(UiUtils.checkNetwork(ownerActivity, null)) {
						String content = chatContent.getContent();
						if(content.equals("")){
							if (chatContent.getParams().getMsg_type().equals("pic")) {
								content = "[图片]";
							}else if (chatContent.getParams().getMsg_type().equals("voice")){
								content = "[语音]";
							}else {
								content = "[附件]";
							}
						}
						// Same prefill as the group form, with an empty group id.
						ActivityNavigator.openCreateTask(ownerActivity, 5, "", "", "", "",
								"TASK_FROM_DISCUSS", content,
								chatContent.getParams().getFile_url(),
								chatContent.getParams().getLength(),
								chatContent.getParams().getFile_id(), "",
								"", userGroupId, null);

						dismiss();
					}
				}
			});
		}
	}

	private boolean isFromGroup() {
		// Exact match only; a null sourceType throws NullPointerException.
		return this.sourceType.equals("from_group_id");
	}
}
