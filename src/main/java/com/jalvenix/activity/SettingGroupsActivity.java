/*
 * Shows a department's settings screen for the group id passed in the launching intent. It wires
 * rows that open the member, chat, task, project, file and record screens, and refreshData fills
 * them from DataService's cached organization whenever onDataUpdated fires. Row visibility is
 * mirrored in visibleRows so updateRowBackgrounds can give the first, middle and last visible rows
 * card-style backgrounds and hide the divider under the last one. Renaming, avatar upload,
 * quitting and count loading run as AsyncTasks on BaseRequestTask.EXECUTOR, and each of the first
 * three is held in a field that is cleared in onPostExecute so a second request cannot start while
 * one runs. Changing the avatar passes through onActivityResult in stages: camera or photo picker,
 * then crop, then upload.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupProjectAndTaskCountContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ActionPopup;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//部门设置
public class SettingGroupsActivity extends GroupsBaseActivity {
	/**
	 * Path of the avatar image being captured or uploaded; takePhoto and onActivityResult both set
	 * it to the same "tmpUpload.jpg" temp path from UiUtils.
	 */
	private String imagePath;// 图片地址
	private String groupId;
	/**
	 * Each of these task fields is non-null only while its request runs; callers check for null
	 * before starting a new task, and the task's onPostExecute sets it back to null.
	 */
	private RenameGroupTask renameTask = null;
	private UploadAvatarTask uploadTask = null;
	private QuitGroupTask quitTask = null;
	
	private LinearLayout titleLeftButton;
	private TextView titleLeftText;
	private LinearLayout titleRightButton;
	private ImageView avatarImage;
	private TextView groupNameText;
	private RelativeLayout groupInfoView;
	private TextView memberNumText;
	private RelativeLayout memberRootLayout;
	private TextView managerText;
	private TextView personNumText;
	private RelativeLayout taskRootLayout;
	private TextView taskNumText;
	private RelativeLayout projectRootLayout;
	private TextView projectNumText;
	/**
	 * Department loaded by refreshData; it stays null until then, and showMoreMenu and the async
	 * tasks read it without a check.
	 */
	private GroupInfoContent.GroupInfo groupInfo = null;
	
	private RelativeLayout recordRootLayout;
	private RelativeLayout fileRootLayout;
	
	/**
	 * Task and project counts from the server, loaded by LoadCountsTask and patched in
	 * onActivityResult with counts returned by the task and project screens; its values are passed
	 * on when those screens are opened.
	 */
	private GroupProjectAndTaskCountContent countContent = null;
	
	/**
	 * Divider views; each is attached to its row with setTag so updateRowBackgrounds can show or
	 * hide it together with the row.
	 */
	private View memberRootLine;
	private RelativeLayout chatRootLayout;
	private View chatRootLine;
	private View taskRootLine;
	private View projectRootLine;
	private View recordRootLine;
	private View fileRootLine;
	
	/**
	 * Rows currently shown, in the order they were first made visible, with no duplicates;
	 * updateRowBackgrounds styles them by position in this list.
	 */
	private ArrayList<View> visibleRows = new ArrayList<View>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_group);
		// Used as the group id in every request and navigation on this screen.
		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		initViews();
		setGroupId(groupId);
	}
	
	/**
	 * Looks up the views and wires each row's click to its destination. It registers all six rows
	 * as visible in the order member, task, project, file, record, chat, which becomes the
	 * top-to-bottom order used for background styling.
	 */
	private void initViews(){
		
		memberRootLine = findViewById(R.id.setting_groups_member_root_line);
		chatRootLine = findViewById(R.id.setting_groups_chat_root_line);
		taskRootLine = findViewById(R.id.setting_groups_task_root_line);
		fileRootLine = findViewById(R.id.setting_group_file_root_line);
		projectRootLine = findViewById(R.id.setting_group_project_root_line);
		recordRootLine = findViewById(R.id.setting_group_record_root_line);
		
		groupInfoView = (RelativeLayout)findViewById(R.id.group_info_view);
		  
		// 标题
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		// Cleared here; refreshData later sets it to the group name.
		titleLeftText.setText("");
		avatarImage = (ImageView)findViewById(R.id.setting_avatar_big);
		groupNameText = (TextView)findViewById(R.id.setting_group_name_big);
		memberRootLayout = (RelativeLayout)findViewById(R.id.setting_groups_member_root);
		// updateRowBackgrounds casts each visible row's tag to View, so every row passed to
		// setRowVisible must carry its divider as its tag.
		memberRootLayout.setTag(memberRootLine);
		memberRootLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.openGroupMembers(SettingGroupsActivity.this, groupId,false);
			}
		});
		memberNumText = (TextView)findViewById(R.id.setting_groups_member_num);
		titleRightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.openGroupOptions(SettingGroupsActivity.this, groupId);
			}
		});
		managerText = (TextView)findViewById(R.id.setting_group_manager);
		personNumText = (TextView)findViewById(R.id.setting_group_person_num);
		chatRootLayout = (RelativeLayout)findViewById(R.id.setting_groups_chat_root);
		chatRootLayout.setTag(chatRootLine);
		chatRootLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UiUtils.openGroupChat(SettingGroupsActivity.this,groupId,"");
			}
		});
		
		taskRootLayout = (RelativeLayout)findViewById(R.id.setting_groups_task_root);
		taskRootLayout.setTag(taskRootLine);
		taskRootLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Counts stay null if LoadCountsTask has not finished or returned no data, and the
				// task screen then receives nulls.
				String job_count = null;
				String complete_number= null;
				if(countContent != null && countContent.getData() != null){
					job_count = countContent.getData().getTask_count();
					complete_number = countContent.getData().getComplete_count();
				}
				ActivityNavigator.openGroupTasks(SettingGroupsActivity.this, groupId, job_count, complete_number);
			}
		});
		fileRootLayout = (RelativeLayout)findViewById(R.id.setting_group_file_root);
		fileRootLayout.setTag(fileRootLine);
		fileRootLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.openGroupFiles(SettingGroupsActivity.this, groupId);
			}
		});
		projectRootLayout = (RelativeLayout)findViewById(R.id.setting_group_project_root);
		projectRootLayout.setTag(projectRootLine);
		projectRootLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String project_count = null;
				String archive_count= null;
				// Same fallback as the task row: the project screen gets null counts until they
				// have loaded.
				if(countContent != null && countContent.getData() != null){
					project_count = countContent.getData().getProject_count();
					archive_count = countContent.getData().getArchive_count();
				}
				ActivityNavigator.openGroupProjects(SettingGroupsActivity.this, groupId, false, false, project_count, archive_count);
			}
		});
		taskNumText = (TextView)findViewById(R.id.setting_groups_task_num);
		projectNumText = (TextView)findViewById(R.id.setting_group_project_num);
		recordRootLayout = (RelativeLayout)findViewById(R.id.setting_group_record_root);
		recordRootLayout.setTag(recordRootLine);
		recordRootLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.openGroupRecords(SettingGroupsActivity.this, 2,groupId);
			}
		});
		setRowVisible(memberRootLayout, true);
		setRowVisible(taskRootLayout, true);
		setRowVisible(projectRootLayout, true);
		setRowVisible(fileRootLayout, true);
		setRowVisible(recordRootLayout, true);
		setRowVisible(chatRootLayout, true);
	}
	
	/**
	 * Shows or hides a row and keeps visibleRows in step. The contains checks make repeated calls
	 * harmless, and a row shown again after being hidden is appended at the end of the list.
	 */
	private void setRowVisible(View row,boolean visible){
		if(visible){
			row.setVisibility(View.VISIBLE);
			if(!visibleRows.contains(row))
				visibleRows.add(row);
		}else{
			row.setVisibility(View.GONE);
			if(visibleRows.contains(row))
				visibleRows.remove(row);
		}
	}
	
	/**
	 * Example with three visible rows [member, task, chat]: member gets the top drawable with its
	 * divider shown, task the middle drawable with its divider shown, and chat the bottom drawable
	 * with its divider hidden. A single row gets the full card drawable and its divider hidden,
	 * and an empty list changes nothing. Padding is reset after each setBackgroundResource so the
	 * drawable's own padding does not shift the row's contents.
	 */
	private void updateRowBackgrounds(){
		if(visibleRows != null){
			if(visibleRows.size() == 1){
				visibleRows.get(0).setBackgroundResource(R.drawable.listselect_common_effect_card);
				visibleRows.get(0).setPadding(0, 0, 0, 0);
				((View)visibleRows.get(0).getTag()).setVisibility(View.INVISIBLE);
			}else if(visibleRows.size() > 1){
				visibleRows.get(0).setBackgroundResource(R.drawable.listselect_common_effect_card_top);
				visibleRows.get(0).setPadding(0, 0, 0, 0);
				((View)visibleRows.get(0).getTag()).setVisibility(View.VISIBLE);
				visibleRows.get(visibleRows.size()-1).setBackgroundResource(R.drawable.listselect_common_effect_card_bottom);
				visibleRows.get(visibleRows.size()-1).setPadding(0, 0, 0, 0);;
				((View)visibleRows.get(visibleRows.size()-1).getTag()).setVisibility(View.INVISIBLE);
				for(int i=1;i<visibleRows.size()-1;i++){
					visibleRows.get(i).setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
					visibleRows.get(i).setPadding(0, 0, 0, 0);
					((View)visibleRows.get(i).getTag()).setVisibility(View.VISIBLE);
				}
			}
		}
	}
	@Override
	public void onDataUpdated(boolean currentUser) {
		refreshData();
	}
	
	/**
	 * Builds the options popup anchored at the title's right button. The parent-department item is
	 * added only for an organization manager when group_special is empty, and the sub-department
	 * item is left out when group_special is "no_group". groupInfo must already be loaded by
	 * refreshData because it is read here directly.
	 */
	public void showMoreMenu() {
		ArrayList<String> names = new ArrayList<String>();
		names.add("");
		names.add("任命责任人/管理成员");
		names.add("");
		names.add("");
		if(loginUser.isOrganizationManager() && groupInfo.getGroup_special().equals(""))
			names.add("调整所属上级部门");
		if(!groupInfo.getGroup_special().equals("no_group"))
		   names.add("新建下级部门");
		if(loginUser.isOrganizationManager() && groupInfo.getGroup_special().equals(""))
		   names.add("");
		ActionPopup popup = new ActionPopup(SettingGroupsActivity.this, names,new ActionPopup.ItemClickListener() {
			
			@Override
			public void select(Object item) {
				// The chosen entry is matched by its text, so the labels compared here must match
				// exactly those added to names above.
				String string = (String) item;
				if (string.equals("")) {
					//成员通讯录
					ActivityNavigator.openGroupContacts(SettingGroupsActivity.this, groupId);
				} else if (string.equals("任命责任人/管理成员")) {
					//任命负责人/管理成员
					ActivityNavigator.openGroupMembers(SettingGroupsActivity.this, groupId, true);
				} else if (string.equals("")) {
					//部门改名
					showRenameDialog();
				} else if (string.equals("")) {
					//更换头像
					showAvatarOptions();
				} else if (string.equals("调整所属上级部门")) {
					//上级部门
					ActivityNavigator.openGroupSelector(SettingGroupsActivity.this, 1, groupId, null);
				} else if (string.equals("新建下级部门")) {
					//下级部门
					ActivityNavigator.openCreateSubGroup(SettingGroupsActivity.this, groupId);
				} else if (string.equals("")) {
					//退出该群
					showQuitDialog();
				}
			}
		});
		popup.show(titleRightButton);
	}
	
	/**
	 * Confirming starts QuitGroupTask unless one is already running; the negative button only
	 * closes the dialog.
	 */
	public void showQuitDialog(){
		AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this,
				"");
		builder.setPositiveButton("",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (quitTask == null) {
							quitTask = new QuitGroupTask();
							quitTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
						}
					}
				}).setNegativeButton("",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create().show();
	}
	
	private void refreshData(){
		// Read from the locally cached organization, not the server; if the department is missing,
		// the views keep their previous values and only the backgrounds are restyled.
		groupInfo = DataService.getInstance().getOrganization().getDepartment(groupId);
		if(groupInfo != null){
			titleLeftText.setText(groupInfo.getGroup_name());
			groupNameText.setText(groupInfo.getGroup_name());
			personNumText.setText(groupInfo.getPerson_num()+"");
			memberNumText.setText("(" + groupInfo.getPerson_num() + ")");
			managerText.setText(joinAdminNames(groupInfo));
			ImageLoader.getInstance().displayImage(groupInfo.getGroup_pic(), avatarImage, ImageOptions.getAvatarOptions(),imageLoadListener);
			groupNameText.setText(groupInfo.getGroup_name());
			// The task, project, file and record rows are hidden when the user has neither a role
			// in this group nor one from a parent group (queried with false). Otherwise they are
			// shown, and counts are requested only while countContent is still null.
			String userRole = groupInfo.getUserRole(loginUser.getId());
			if(groupInfo.getParentUserRole(loginUser.getId(), false) == null &&
					userRole == null){
				//任务
				taskRootLayout.setVisibility(View.GONE);
				setRowVisible(taskRootLayout, false);
				//项目
				projectRootLayout.setVisibility(View.GONE);
				setRowVisible(projectRootLayout, false);
				//文件
				fileRootLayout.setVisibility(View.GONE);
				setRowVisible(fileRootLayout, false);
				//日志
                recordRootLayout.setVisibility(View.GONE);
                setRowVisible(recordRootLayout, false);
			}
			else{
				//任务
				taskRootLayout.setVisibility(View.VISIBLE);
				
				//项目
				projectRootLayout.setVisibility(View.VISIBLE);
				//文件
				fileRootLayout.setVisibility(View.VISIBLE);
				//日志
				recordRootLayout.setVisibility(View.VISIBLE);
				if(countContent == null)
					new LoadCountsTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
			// The chat row is hidden when the group's user list is null or empty.
			if(groupInfo.getGroup_users() == null || groupInfo.getGroup_users().isEmpty()){
				//群留言
					setRowVisible(chatRootLayout, false);
					chatRootLayout.setVisibility(View.GONE);
			}
			else{
					chatRootLayout.setVisibility(View.VISIBLE);
			}
		}
		// Runs after every visibility change above so the row positions reflect the final set.
		updateRowBackgrounds();
	}
	
	/**
	 * Joins admin nicknames with commas and no trailing comma, for example ["A","B"] becomes
	 * "A,B". A null group or an empty admin list gives "".
	 */
	private String joinAdminNames(GroupInfoContent.GroupInfo groupInfo){
		String names = "";
		if (groupInfo != null) {
			ArrayList<GroupInfoContent.GroupUser> users = groupInfo.getAdminUsers();
			for (int i = 0; i < users.size(); i++) {
				names += users.get(i).getNickname();
				if (i != users.size() - 1)
					names += ",";
			}
		}
		return names;
	}
	
	/**
	 * The input is trimmed first. Names whose UiUtils.getDisplayLength exceeds 8 are rejected with
	 * a toast, blank names are ignored, and otherwise the keyboard is hidden and RenameGroupTask
	 * starts unless a rename is already running. The keyboard is shown only after the dialog is
	 * displayed so the field can take focus.
	 */
	private void showRenameDialog(){
		AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this,
				"");
		View textEntryView = DialogUtils2.inflateTextEntry(this);
		builder.setView(textEntryView);
		final EditText input = (EditText) textEntryView
				.findViewById(R.id.dialog_edit);
		builder.setPositiveButton("", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String new_name = input.getText().toString().trim();
				if (UiUtils.getDisplayLength(new_name) > 8) {
					UiUtils.showToast("部门名称过长，请不要超过8个汉字", 10);
				} else if (new_name == null || new_name.equals("")) {
				} else {
					UiUtils.hideKeyboard(SettingGroupsActivity.this, input);
					if (renameTask == null) {
						renameTask = new RenameGroupTask(new_name);
						renameTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
					}
				}
			}
		});

		builder.setNegativeButton("", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
		UiUtils.showKeyboard(this, input);
	}
	/**
	 * Shows a list dialog and, after dismissing it, dispatches the picked item by its text to
	 * takePhoto or pickPhoto, so the labels in names and the comparisons below must stay in step.
	 */
	public void showAvatarOptions(){
		
		ArrayList<String> names = new ArrayList<String>();
		names.add("");
		names.add("");
		names.add("");
		
		final CharSequence[] items = names.toArray(new CharSequence[names.size()]);
		DialogUtils2.createTitledBuilder(this, "")
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence string = items[which];

				if (string.equals("")) {
				
					takePhoto();
				} else if (string.equals("")) {
				
					pickPhoto();
				}
			}
		}).setTitle("").create().show();;
	}

	/**
	 * 照片
	 */
	private void pickPhoto() {
		// The picker's result comes back through onActivityResult.
		ActivityNavigator.openPhotoPicker(SettingGroupsActivity.this, true);
	}

	/**
	 * 拍照
	 */
	public void takePhoto() {
		// The camera writes the full-size image to the file passed in EXTRA_OUTPUT. The result
		// returns with request code 8, whose branch rebuilds the same temp path and reads the file
		// from there.
		imagePath = UiUtils.getTempFilePath("tmpUpload.jpg");
		Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
			intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(imagePath)));
		

		startActivityForResult(intentFromCapture,
				8);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 11
				&& resultCode == RESULT_OK) {// 照片返回并且剪切
			@SuppressWarnings("unchecked")
			List<String> paths = (List<String>) data.getExtras().getSerializable("key_photos");
			ActivityNavigator.openImageCrop(SettingGroupsActivity.this,
					Uri.fromFile(new File(paths.get(0))),
					12);
		} else if (requestCode == 12
				&& resultCode == RESULT_OK) {
			// Crop result: the file at the temp upload path is uploaded, and data is only checked
			// for null. uploadTask guards against starting a second upload.
			if (data != null) {
				imagePath = UiUtils.getTempFilePath("tmpUpload.jpg");
				if (uploadTask == null) {
					uploadTask = new UploadAvatarTask(imagePath);
					uploadTask
							.executeOnExecutor(BaseRequestTask.EXECUTOR);
				}
			}
		} else if (requestCode == 8
				&& resultCode == RESULT_OK) {
			// Camera result: the photo is decoded, rotated and overwritten when UiUtils reports a
			// non-zero degree, registered with the media scanner, and then sent to the crop screen
			// with request code 12.
			String filename = "tmpUpload.jpg";
			imagePath = UiUtils.getTempFilePath(filename);

			Bitmap bm = UiUtils.decodeBitmap(imagePath);
			int degree = UiUtils.readPictureDegree(imagePath);
			if( degree != 0 ){
				Bitmap nbm = UiUtils.rotateBitmap(degree,bm);
				UiUtils.saveBitmap(imagePath, nbm);
			}
			UiUtils.scanMediaFile((Context) this, imagePath);

			
			ActivityNavigator.openImageCrop(SettingGroupsActivity.this,
					Uri.fromFile(new File(imagePath)),
					12);
		}else if(requestCode == 46 && resultCode == RESULT_OK){
			// Shows the returned task count, for example "(5)", and stores it together with the
			// complete count in countContent so the next openGroupTasks call passes the updated
			// values. Nothing is stored if the counts never loaded.
			if(data != null){
				String count = data.getStringExtra("INTENT_JOB_COUNT_KEY");
				String complete = data.getStringExtra("INTENT_JOB_COMPLETE_KEY");
				taskNumText.setText("("+count+")");
				if(countContent != null && countContent.getData() != null){
					countContent.getData().setTask_count(count);
					countContent.getData().setComplete_count(complete);
				}
				
			}
		}else if(requestCode == 47 && resultCode == RESULT_OK){
			// Same as the task branch, for the project and archive counts used by
			// openGroupProjects.
			if(data != null){
				String count = data.getStringExtra("INTENT_PROJECT_COUNT_KEY");
				String archive = data.getStringExtra("INTENT_PROJECT_ARCHIVE_KEY");
				projectNumText.setText("("+count+")");
				if(countContent != null && countContent.getData() != null){
					countContent.getData().setProject_count(count);
					countContent.getData().setArchive_count(archive);
				}
			}
			
		}
	}
	
	/**
	 * Shows a non-cancelable progress dialog, calls renameGroup on the background thread, and on
	 * success updates the title label and groupInfo before saving the organization through
	 * DataService. renameTask is cleared on success and on failure so the user can retry.
	 */
	private class RenameGroupTask extends AsyncTask<Void, Void, Void> {
		private String newName;
		private BaseContent result;

		private ProgressDialog progressDialog;

		public RenameGroupTask(String newName) {
			this.newName = newName;
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = ApiClient.renameGroup(loginUser.getId(),
					loginUser.getToken(), groupId,newName);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// this.result is the server response; the result parameter is always null because
			// doInBackground returns null.
			if (UiUtils.checkResult(this.result, SettingGroupsActivity.this, false)) {
				groupNameText.setText(newName);
				groupInfo.setGroup_name(newName);
				DataService.getInstance().saveOrganization(DataService.getInstance().getOrganization());
			} else {
				UiUtils.showToast("", 10);
			}
			renameTask = null;
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = DialogUtils
						.createProgressDialog(SettingGroupsActivity.this,
								"");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}
	
	/**
	 * Two requests in order: the file is uploaded, and only if that succeeds is the group avatar
	 * set to the returned URL. When the upload fails, result stays null.
	 */
	private class UploadAvatarTask extends AsyncTask<Void, Void, Void> {

		private String imagePath;

		public UploadAvatarTask(String imagePath) {
			this.imagePath = imagePath;
		}

		private ProgressDialog progressDialog;
		private UploadFileResultContent uploadResult;
		private BaseContent result;

		@Override
		protected Void doInBackground(Void... params) {
			uploadResult = ApiClient.uploadFile("", imagePath, (Handler) null);
			if (UiUtils.checkResult(uploadResult, SettingGroupsActivity.this, false)) {
				result = ApiClient.setGroupAvatar(loginUser.getId(),
						loginUser.getToken(), groupId,uploadResult.getData()
								.getUrl());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (UiUtils.checkResult(this.result, SettingGroupsActivity.this, false)) {
				// The URL comes from the upload response, because setGroupAvatar's result carries
				// none of its own here.
				groupInfo.setGroup_pic(uploadResult.getData().getUrl());
				String newimagepath = UiUtils.getCachePathForUrl(uploadResult
						.getData().getUrl());
				// Copies the local image to the cache path that UiUtils derives for the new URL
				// before ImageLoader displays that URL.
				UiUtils.copyFile(imagePath, newimagepath);
				ImageLoader.getInstance().displayImage(groupInfo.getGroup_pic(), avatarImage,
						ImageOptions.getAvatarOptions(), imageLoadListener);
				DataService.getInstance().saveOrganization(DataService.getInstance().getOrganization());
			} else {
				UiUtils.showToast("修改部门头像失败", 10);
			}
			// Cleared in both branches so a later crop result can start a new upload.
			uploadTask = null;
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = DialogUtils
						.createProgressDialog(SettingGroupsActivity.this,
								"");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}
	
	/**
	 * Assigns countContent from the background thread, then writes the counts in parentheses to
	 * the labels if the response passes checkResult. Once countContent is non-null, refreshData
	 * does not request the counts again.
	 */
	public class LoadCountsTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			countContent = ApiClient.getGroupProjectAndTaskCount(loginUser.getId(), 
					loginUser.getToken(), groupId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(UiUtils.checkResult(countContent, SettingGroupsActivity.this, false)){
				if(countContent.getData() != null){
					taskNumText.setText("("+countContent.getData().getTask_count()+")");
					projectNumText.setText("("+countContent.getData().getProject_count()+")");
				}
			}
		}
	}
	
	private class QuitGroupTask extends AsyncTask<Void, Void, Void> {

		private BaseContent exitResult;

		private ProgressDialog progressDialog;

		@Override
		protected Void doInBackground(Void... params) {
			exitResult = ApiClient.quitGroup(loginUser.getId(), loginUser.getToken(), groupId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Cleared before the result is checked so a failed quit can be retried from the
			// dialog.
			quitTask = null;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// On success, the group caches are cleared, the group is removed from DataService,
			// home opens, and this activity finishes after a delay.
			if (UiUtils
					.checkResult(exitResult, SettingGroupsActivity.this, false)) {
				DataService.getInstance().clearGroupCache();
				DataService.getInstance().removeGroup(groupId, true);
				ActivityNavigator.openHome(SettingGroupsActivity.this);
				IKanApplication.finishActivityDelayed(SettingGroupsActivity.this);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = DialogUtils
						.createProgressDialog(
								SettingGroupsActivity.this,
								"");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}
}
