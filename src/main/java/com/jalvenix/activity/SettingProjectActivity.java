/*
 * Shows and edits the settings of one project, whose id comes from the "INTENT_PROJECT_ID_KEY"
 * intent extra. refresh loads the project from DataService and either finishes when it is gone or
 * calls refreshViews, which fills the rows, hides rows according to the cross-department flag and
 * the group lookup, and rebuilds the custom fields. The title-bar menu and the status row open
 * confirm dialogs that lead to DeleteTask, ArchiveTask or FollowerTask. Each task calls the server
 * in the background, and on success updates the DataService caches, sets the activity result and
 * redraws. The result starts as RESULT_CANCELED and becomes RESULT_OK or 51 after a change.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenix.base.ActivityHelper;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.CustomFieldsView;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.ActionPopup;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class SettingProjectActivity extends GroupsBaseActivity {
	
	/**
	 * Initialised with the saved state and the root view, then handed to CustomFieldsView when the
	 * custom fields are built.
	 */
	private ActivityHelper helper;
	
	private String projectId;
	/**
	 * Stays null until refresh loads it. The member click, showMenu, the tasks and setFollowing
	 * dereference it without checking, so they rely on refresh having run.
	 */
	private ProjectListContent.ProjectItemContent project;
	private GroupInfoContent.GroupInfo groupInfo;

	private LinearLayout titleLeftBtn;
	private TextView titleText;
	private LinearLayout titleRightBtn;
	
	ScrollView scrollView;
	LinearLayout contentRoot;
	CustomFieldsView customFieldsView;
	/**
	 * Replaced on every refreshViews by mergeExtInfo, then rendered by showCustomFields.
	 */
	ArrayList<ShenpiCustomItemContent> customItems;
	
	private RelativeLayout nameRoot;
	private TextView nameText;

	
	private RelativeLayout descRoot;
	private TextView descText;
	
	private RelativeLayout statusAdjustRoot;
	private TextView statusText;
	
	private TextView creatorText;

	private RelativeLayout groupRoot;
	private TextView groupNameText;
	
	private RelativeLayout memberRoot;
	private TextView memberText;
	
	private RelativeLayout ownerRoot;
	private TextView ownerText;

	private RelativeLayout followerRoot;
	private TextView followerText;
	
	private RelativeLayout startRoot;
	private TextView startText;
	private GregorianCalendar startCalendar = null;
	
	private RelativeLayout adjustEndRoot;
	private TextView endDateText;
	private GregorianCalendar endCalendar = null;
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private LinearLayout statusArrow;
	
	/**
	 * Opaque ARGB colour passed to CustomFieldsView.
	 */
	private int accentColor = 0xFF3C3C3D;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_project);

		Intent intent = getIntent();
		projectId = intent.getStringExtra("INTENT_PROJECT_ID_KEY");
		
		helper = new ActivityHelper(this);
		helper.init(savedInstanceState, findViewById(R.id.root));
		
		initViews();
		
		// The caller sees a cancel unless a task or a child activity later replaces this with
		// RESULT_OK or 51.
		setResult(RESULT_CANCELED); 
	}
	
	private void initViews() {
		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				finish();
			}});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("");
		
		scrollView = (ScrollView)findViewById(R.id.scrollview1);
		contentRoot = (LinearLayout) findViewById(R.id.content_root);
		
		nameRoot = (RelativeLayout) findViewById(R.id.setting_project_ajust_name_root);
		nameText = (TextView) findViewById(R.id.setting_project_name);
		
		descRoot = (RelativeLayout) findViewById(R.id.setting_project_adjust_desc_root);
		descText = (TextView) findViewById(R.id.setting_project_desc);
		
		statusAdjustRoot = (RelativeLayout) findViewById(R.id.setting_project_adjust_statu_root);
		statusText = (TextView) findViewById(R.id.setting_project_statu);
		
		creatorText = (TextView) findViewById(R.id.setting_project_creator);
		
		groupNameText = (TextView) findViewById(R.id.setting_project_group_name);
		groupRoot = (RelativeLayout) findViewById(R.id.setting_project_group_root);
		
		memberRoot = (RelativeLayout) findViewById(R.id.setting_project_adjust_member_root);
		memberText = (TextView) findViewById(R.id.setting_project_member);

		ownerRoot = (RelativeLayout) findViewById(R.id.setting_project_adjust_owner_root);
		ownerText = (TextView) findViewById(R.id.setting_project_owner);

		followerRoot = (RelativeLayout) findViewById(R.id.setting_project_adjust_follower_root);
		followerText = (TextView) findViewById(R.id.setting_project_follower);

		startRoot = (RelativeLayout) findViewById(R.id.setting_project_adjust_start_root);
		startText = (TextView) findViewById(R.id.setting_project_start);
		
		adjustEndRoot = (RelativeLayout) findViewById(R.id.setting_project_adjust_end_root);
		endDateText = (TextView) findViewById(R.id.setting_project_end);
		
		memberRoot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the member list with the project's uid list, so project must already be
				// loaded.
				ActivityNavigator.openMemberList(SettingProjectActivity.this, project.getMember_uids(), "");
			}
		});
		memberText = (TextView) findViewById(R.id.setting_project_member);
	
		// Read-only members get no reaction, and nothing happens either while project is still
		// null.
		statusAdjustRoot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//如果是只读成员点击 无效果
				if (project != null && !project.checkEditRight())
					return;
				
				if (project != null) {
					confirmArchive();
				}
			}
		});
		
		titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showMenu();
			}
		});
		
		statusArrow = (LinearLayout) findViewById(R.id.setting_project_statu_arrow);
		
	}
	
	private void showCustomFields() {
		// Builds the custom field rows inside contentRoot and scrollView. The change listener is
		// empty, so edits made in these rows trigger nothing here.
		customFieldsView = new CustomFieldsView(context, "", null, customItems, helper, contentRoot, scrollView, new CustomFieldsView.OnCustomFieldListener() {
			
			@Override
			public void onItemChanged(ShenpiCustomItemContent customItem) {
			}
		}, accentColor);
		customFieldsView.show();
	}
	
	private void mergeExtInfo() {
		customItems = DataService.getInstance().getCustomItems();
		
		//以原来填写的内容为准，用户自定义变动的内容优先
		if (project.getExt_info() != null && customItems != null) {
			// For each saved entry, any template with the same key takes the saved value, files,
			// value name and values. Saved entries whose value is null are skipped, and templates
			// with no saved entry keep their defaults. Example: a saved key "k" with value "x"
			// sets the "k" template's value to "x".
			for (ShenpiCustomItemContent d1 : project.getExt_info()) {
				for (ShenpiCustomItemContent d2 : customItems) {
					if (d1.getKey().equals(d2.getKey()) && d1.getValue() != null) {
						d2.getValue().setValue(d1.getValue().getValue());
						d2.getValue().setFiles(d1.getValue().getFiles());
						d2.getValue().setValue_name(d1.getValue().getValue_name());
						d2.getValue().setValues(d1.getValue().getValues());
					}
				}
			}
		}
	}
		
	private void refreshViews() {
		if (project != null) {
			nameText.setText(project.getTitle());
			descText.setText(project.getContent());
			
			statusText.setText(project.getProjectStatusText());
			
			startText.setText(UiUtils.formatDate(project.getDate_start()));
			endDateText.setText(UiUtils.formatDate(project.getDate_end()));

			// Shows 0 when the uid list is null.
			int memberCount = project.getMember_uids() != null ? project.getMember_uids().size() : 0;
			memberText.setText(""+memberCount);
			
			ownerText.setText(UiUtils.getUserNames(project.getOwner_uids()));
			
			// Cross-department projects hide the group row and list followers. Other projects hide
			// the follower row and show the group section.
			if (project.getIs_crossdep().equals("true")) {
				groupRoot.setVisibility(View.GONE);
				
				followerText.setText(UiUtils.getUserNames(project.getFollower_uids()));
				
			} else {	

				followerRoot.setVisibility(View.GONE);
				
				GroupInfoContent.GroupInfo info = DataService.getInstance().getGroupInfo(project.getFrom_group_id());
				// An empty group id hides the member and owner rows and blanks the group name. A
				// group found locally shows its current name and both rows. A group not found
				// falls back to the name stored on the project and hides both rows.
				if (project.getFrom_group_id().equals(""))
				{
					memberRoot.setVisibility(View.GONE);
					ownerRoot.setVisibility(View.GONE);
					groupNameText.setText("");
				}
				else if (info != null) {
					groupNameText.setText(info.getGroup_name());
					memberRoot.setVisibility(View.VISIBLE);
					ownerRoot.setVisibility(View.VISIBLE);
				} else {
					groupNameText.setText(project.getFrom_group_name());
					memberRoot.setVisibility(View.GONE);
					ownerRoot.setVisibility(View.GONE);
				}
				
			}
			
			// The creator label prefers the nickname from the local group roster and falls back to
			// the nickname stored on the project, with the creation date appended in both cases.
			GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(project.getFrom_group_id(), project.getUser_id());
			
			if (user != null) {
				creatorText.setText(user.getNickname() + "" + UiUtils.formatDate(project.getCreated()));
			} else {
				creatorText.setText(project.getNickname() + "" + UiUtils.formatDate(project.getCreated()));
			}
			
			// The arrow is shown only to editors, matching the guard in the status row's click
			// handler.
			if (project.checkEditRight()) {
				statusArrow.setVisibility(View.VISIBLE);
			} else {
				statusArrow.setVisibility(View.GONE);
			}
		}
		
		mergeExtInfo();
		if (customItems != null && !customItems.isEmpty()) {
			// Clears the old field rows first, so repeated refreshes do not stack duplicate rows.
			if (contentRoot.getChildCount() > 0) {
				contentRoot.removeAllViews();
			}
			
			showCustomFields();
		}
	}
	
	private void showMenu() {
		// The menu holds only the entries the user's rights allow, and the follow entry appears
		// only for cross-department projects. onItemClick dispatches by comparing the chosen label
		// with the literals in order, so the first equal literal wins.
		final ArrayList<String> items = new ArrayList<String>();
		
		if (project.checkDeleteRight())
			items.add("");
		if (project.checkEditRight())
			items.add("");
		
		if (project.getIs_crossdep().equals("true")) {
			if (project.isFollower(userInfo.getId())) {
				items.add("");
			} else {
				items.add("");
			}
		}
		
		items.add("");
		
		ActionPopup actionPopup = new ActionPopup(this, items, new ActionPopup.ItemClickListener() {

			public void onItemClick(Object object) {
				String action = (String)object;
				
				if (action.equals("")) {
					confirmDelete();
				} else if (action.equals("")) {
					// Opens the editor only after the access check passes.
					if (UiUtils.checkAccess(SettingProjectActivity.this, "")) {
						ActivityNavigator.openProjectEdit(SettingProjectActivity.this, projectId,
								project.getFrom_group_id());
					}
				} else if (action.equals("")) {
					ActivityNavigator.openProject(SettingProjectActivity.this, project);
				} else if (action.equals("")) {
					//加入关注
					setFollowing(true);
				} else if (action.equals("")) {
					//取消关注
					setFollowing(false);
				} 
			}
		});
		actionPopup.show(titleRightBtn);
	}
	
	private void confirmDelete() {
		DialogUtils2.createTitledBuilder(this, "")
		.setPositiveButton("", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The delete runs only from the positive button; the negative button just closes
				// the dialog.
				new DeleteTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
			}})
		.setNegativeButton("", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}})
		.create().show();
	}
	
	@Override
	public void refresh(boolean sync) {
		project = DataService.getInstance().getProject(projectId);
		if (project == null) {
			finish();
		} else {
			refreshViews();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A RESULT_OK from the child opened with request code 34 is passed on as this activity's
		// own result.
		if (requestCode == 34) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
			}
		} 
	}
	
	private class DeleteTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress;
		private BaseContent result;
		
		@Override
		protected Void doInBackground(Void... ids) {
			result = ApiClient.deleteProject(userInfo.getId(), userInfo.getToken(), projectId);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			progress = DialogUtils.createProgressDialog(SettingProjectActivity.this, "");
			// The dialog cannot be cancelled, so the user stays on this screen until the request
			// ends.
			progress.setCancelable(false);
			progress.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void items) {
			progress.dismiss();
			if (UiUtils.checkResult(this.result, SettingProjectActivity.this, false)) {
				// Result 51 is distinct from RESULT_OK. The project is removed from both the
				// active and the archived caches before the activity finishes.
				setResult(51);
				DataService.getInstance().removeProject(project.getId());
				DataService.getInstance().removeArchivedProject(project.getId());
				finish();
			}
			super.onPostExecute(items);
		}
	}
	
	private class ArchiveTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress;
		private BaseContent result;
		private boolean archive;
		
		public ArchiveTask(boolean archive) {
			this.archive = archive;
		}
		
		@Override
		protected Void doInBackground(Void... ids) {
			result = ApiClient.archiveProject(userInfo.getId(), userInfo.getToken(), projectId, archive);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			progress = DialogUtils.createProgressDialog(SettingProjectActivity.this, "");
			progress.setCancelable(false);
			progress.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progress.dismiss();
			if (UiUtils.checkResult(this.result, SettingProjectActivity.this, false)) {
				setResult(RESULT_OK);
				
				// The archive flag is kept as the string "1" or "0".
				project.setIs_archive(archive?"1":"0");
				
				ArrayList<ProjectListContent.ProjectItemContent> projects = DataService.getInstance().getProjectList();
				
				//更新本地缓存
				if (project.getIs_archive().equals("1")) {
					projects.remove(project);
					DataService.getInstance().addArchivedProject(project);
				} else {
					projects.add(project);
					DataService.getInstance().removeArchivedProject(project.getId());
				}
				
				DataService.getInstance().saveProjectList(projects);
				
				refreshViews();
			}
			super.onPostExecute(result);
		}
	}
	
	private void setFollowing(final boolean isFollow) {
		// Works on a copy, so the project's own follower list changes only after the server
		// confirms.
		ArrayList<String> followers = new ArrayList<String>();
		if (project.getFollower_uids() != null) {
			followers.addAll(project.getFollower_uids());
		}
		
		if (isFollow) {
			followers.add(userInfo.getId());
		} else {
			// Removes only the first occurrence of the user's id.
			followers.remove(userInfo.getId());
		}
		new FollowerTask(followers).executeOnExecutor(BaseRequestTask.EXECUTOR);
	}
	
	private class FollowerTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress;
		private BaseContent result;
		private ArrayList<String> followers;
		
		public FollowerTask(ArrayList<String> followers) {
			this.followers = followers;
		}
		
		@Override
		protected Void doInBackground(Void... ids) {
			// If userInfo is null, no request is made and result stays null for checkResult.
			if (userInfo != null)
				result = ApiClient.updateProjectFollowers(userInfo.getId(), userInfo.getToken(), projectId, joinNames(followers));
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			progress = DialogUtils.createProgressDialog(SettingProjectActivity.this, "");
			progress.setCancelable(false);
			progress.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progress.dismiss();
			if (UiUtils.checkResult(this.result, SettingProjectActivity.this, false)) {
				setResult(RESULT_OK);
				// On success the project takes the new list and is pushed to DataService as a
				// one-element list.
				project.setFollower_uids(followers);
				
				ArrayList<ProjectListContent.ProjectItemContent> list = new ArrayList<ProjectListContent.ProjectItemContent>();
				list.add(project);
				DataService.getInstance().updateProjects(list);
				
				refreshViews();
				UiUtils.showToast("", 10);
			} else {
				UiUtils.showToast("", 10);
			}
			super.onPostExecute(result);
		}
	}
	
	public void completeProject() {
		// Compares the counts as strings. Example: "5" and "5" archive at once, while "3" and "5"
		// show the unfinished-tasks warning first.
		if (project.getComplete_count().equals(project.getTotal_count())) {
			new ArchiveTask(true).executeOnExecutor(BaseRequestTask.EXECUTOR);
		} else {
			DialogUtils2.createTitledBuilder(this, "本项目还有未完成的任务")
			.setPositiveButton("", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new ArchiveTask(true).executeOnExecutor(BaseRequestTask.EXECUTOR);
				}})
			.setNegativeButton("", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}})
			.create().show();
		}
	}
	
	public void confirmArchive() {
		if (project != null) {
			// An archived project gets a confirm dialog that restores it with ArchiveTask(false).
			// Any other project goes through completeProject after confirming.
			if (project.getIs_archive().equals("1")) {
				DialogUtils2.createTitledBuilder(this, "")
				.setPositiveButton("", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ArchiveTask(false).executeOnExecutor(BaseRequestTask.EXECUTOR);
					}})
				.setNegativeButton("", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}})
				.create().show();
			} else {
				DialogUtils2.createTitledBuilder(this, "")
				.setPositiveButton("", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						completeProject();
					}})
				.setNegativeButton("", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}})
				.create().show();
			}
		}
	}	
	
	/**
	 * Joins the names with "|" and no trailing separator. Example: ["a","b","c"] gives "a|b|c",
	 * and an empty list gives "".
	 */
	private String joinNames(ArrayList<String> names) {
		StringBuilder builder = new StringBuilder();
		for (String name : names) {
			if (builder.length() > 0) {
				builder.append("|");
			}
			builder.append(name);
		}
		return builder.toString();
	}
}
