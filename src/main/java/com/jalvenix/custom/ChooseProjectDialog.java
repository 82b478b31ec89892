/*
 * Builds a single-choice project picker and the follow-up flows it can start: creating a project,
 * choosing a creation scope, or moving an object to the chosen project. createProjectPicker
 * assembles rows from DataService's cached projects. Its click handler either calls the callback
 * directly when groupId is empty, or starts SetProjectTask, first showing a ConfirmDialog when
 * groupFlag is "1". The new-project row leads to showScopeChooser or showNewProjectDialog, and the
 * latter runs CreateProjectTask. createProjectPicker stores the activity in a static field that
 * showScopeChooser reads, so a picker must be created before the scope chooser is shown.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CreateProjectContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.Collections;

public class ChooseProjectDialog extends com.jalvenix.custom.ListChoiceDialog {

	public ChooseProjectDialog(Context context, String title, ListAdapter adapter,
			OnClickListener onClickListener) {
		super(context, title, adapter, onClickListener);
	}
	
	/**
	 * Set by each createProjectPicker call and read by showScopeChooser; it holds the latest
	 * picker's activity until the next call replaces it.
	 */
	private static Activity activity = null;

	public interface ProjectResultCallback {
		void onSelected(String groupId);
	}

	/**
	 * @category 项目选择 "根据群组id，查询符合条件的项目，进行单选。"
	 * @param groupId 需要更改所属项目的对象id，为空时只回调
	 * @param groupFlag 为"1"时先弹出确认框选择提交方式
	 * @param listGroupId 项目列表的群组id
	 * @param myProjectId 当前人所选的项目id
	 * @param callback 回调接口
	 */
	public static ChooseProjectDialog createProjectPicker(final Activity activity,
			final String groupId, final String groupFlag, final String listGroupId,
			final String myProjectId, final ProjectResultCallback callback) {

		ChooseProjectDialog.activity = activity;
		// Rows are, in order: the new-project string, favourite projects sorted by
		// ProjectCompartor(true), the other projects in cache order, a "无项目" placeholder, then the
		// cancel string. With 2 favourites and 3 others there are 8 rows, and index 7 is cancel.
		ArrayList<Object> items = new ArrayList<Object>();
		
		items.add("+新建项目");
		
		ArrayList<ProjectItemContent> items2 = DataService.getInstance().getGroupProjects(
				listGroupId);
		ArrayList<ProjectItemContent> yesItems = new ArrayList<ProjectItemContent>();
		ArrayList<ProjectItemContent> noItems = new ArrayList<ProjectItemContent>();
		if (items2 != null) {
			for (int i = 0; i < items2.size(); i++) {
				// A project counts as favourite only when getIs_fav() is exactly "1". Anything
				// else goes to noItems, which keeps its cache order because only yesItems is
				// sorted.
				if (items2.get(i).getIs_fav().equals("1")) {
					yesItems.add(items2.get(i));
				} else {
					noItems.add(items2.get(i));
				}
			}
		}

		Collections.sort(yesItems, new ProjectListContent.ProjectCompartor(true));
		
		items.addAll(yesItems);
		items.addAll(noItems);
		
		ProjectItemContent noProject = new ProjectItemContent();
		noProject.setTitle("无项目");

		items.add(noProject);
		items.add("取消");

		final ProjectAdapter adapter = new ProjectAdapter(activity, items);

		return new ChooseProjectDialog(activity, "修改所属项目", adapter,
				new OnClickListener() {
					public void onClick(DialogInterface dialog, final int which) {
						// String rows and project rows are told apart by runtime type, so the
						// literal strings compared below must match those added above exactly.
						Object requestObj = adapter.getItem(which);
						if(requestObj instanceof String){
							String item = (String)requestObj;
							if(item.equals("取消")){
								return;
							}else if(item.equals("+新建项目")){
								// UiUtils.checkAccess can stop creation. After that, an empty
								// groupId leads to the scope chooser and any other groupId goes
								// straight to the name-entry dialog.
								if(!UiUtils.checkAccess(activity, null)){
									return;
								}
								if(groupId.equals("")){
									showScopeChooser();
								}else{
									showNewProjectDialog(activity, groupId, groupFlag, listGroupId, callback);
								}
								return;
							}
						}else if(requestObj instanceof ProjectItemContent){
							final ProjectItemContent item = (ProjectItemContent)requestObj;
							// Picking the project that is already selected does nothing, so no
							// request or callback follows.
							if (myProjectId.equals(item.getId())){
								return;
							}
							if (groupId.equals("")) {
								if (callback != null) {
									callback.onSelected(item.getId());
								}
							} else {
								if (groupFlag.equals("1")) {
									// When groupFlag is "1", the button index ConfirmDialog
									// reports becomes the mode string for SetProjectTask.
									// Otherwise groupFlag itself is sent as the mode.
									ConfirmDialog.build(activity, false,false, new OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which2) {
											new SetProjectTask(activity, groupId, item.getId(), which2 + "", callback).executeOnExecutor(BaseRequestTask.EXECUTOR, new Void[] {});
										}
									}).showDialog();
								} else {
									new SetProjectTask(activity, groupId, item.getId(), groupFlag, callback).executeOnExecutor(BaseRequestTask.EXECUTOR, new Void[] {});
								}
							}
						}
					}
				});

	}

	/**
	 * Renders the mixed row list of strings and ProjectItemContent, holding the caller's list by
	 * reference. getCount treats null items as empty, but getItem does not check for null, so the
	 * one-argument constructor needs setItems2 before rows are requested.
	 */
	public static class ProjectAdapter extends BaseAdapter {

		private ArrayList<Object> items = null;
		private Activity activity = null;

		public ProjectAdapter(Activity activity) {
			super();
			this.activity = activity;
		}

		public ProjectAdapter(Activity activity,ArrayList<Object> items) {
			super();
			this.items = items;
			this.activity = activity;
		}

		public void setItems2(ArrayList<Object> items) {
			this.items = items;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are recycled, and a ViewHolder stored in the tag saves repeated findViewById
			// calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = this.activity.getLayoutInflater().inflate(
						R.layout.dialog_choose_project_listarray, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.choose_project_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Object object = getItem(position);
			if(object instanceof String){
				// Text colour is set in every branch because a recycled row keeps the colour from
				// its last use; only the new-project row is grey.
				if(((String)object).equals("+新建项目")){
					holder.titleView.setTextColor(0xffaaaaaa);
				}else{
					holder.titleView.setTextColor(0xff000000);
				}
				holder.titleView.setText((String)object);
			}else if(object instanceof ProjectItemContent){
				ProjectItemContent projectItem = (ProjectItemContent) object;
				holder.titleView.setText(projectItem.getTitle());
				holder.titleView.setTextColor(0xff000000);
			}
			return convertView;
		}

		public class ViewHolder {

			TextView titleView;
		}
	}

	/**
	 * Creates a project on a background thread and appends it to DataService's cached project
	 * list. When groupId is non-empty it also moves that object into the new project. The progress
	 * dialog is shown in onPreExecute and cancelled in onPostExecute, where the callback receives
	 * the new project's id on success.
	 */
	public static class CreateProjectTask extends
			AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog = null;

		// 更改所属项目的返回数据
		private BaseContent groupResponse;
		// 新建项目的返回数据
		private CreateProjectContent response;

		private ProjectResultCallback callback = null;

		private Activity activity;
		private String groupId = "";
		private String sourceId ="";
		private String mode = "";
		private String title = "";
		
		private String newProjectId = "";
		
		public CreateProjectTask(Activity activity, String groupId, String sourceId, String mode, String title, ProjectResultCallback callback){
			super();
			this.mode = mode;
			this.title = title;
			this.callback = callback;
			this.groupId = groupId;
			this.sourceId = sourceId;
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			final UserProfile up = UserSession.getUserProfile();
				// 新增项目返回的数据
				response = ApiClient.createProject("", up.getId(), up.getToken(), title, mode, "", "", "", "", "", "", "");
				// The cache and the move request are touched only when the create call passed
				// checkResult and returned project data; otherwise newProjectId stays empty.
				if (UiUtils.checkResult(response, null, false) && response.getData() != null) {
					ArrayList<ProjectItemContent> temp = DataService.getInstance().getProjectList();
					temp.add(response.getData());
					DataService.getInstance().setProjectList(temp);
					
					newProjectId = response.getData().getId();
					
					if (!groupId.equals("")) {
						// 将对象移到新建的项目
						groupResponse = ApiClient.changeProject(up.getId(), up.getToken(), groupId,newProjectId, sourceId);
					}
					
				}
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createProgressDialog(
					this.activity, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void params) {
			progressDialog.cancel();
			// Success is judged on the create response alone when groupId is empty, and on the
			// move response otherwise. If creation failed, groupResponse was never assigned.
			BaseContent result = response;
			if (!groupId.equals("")) {
				result = groupResponse;
			}
			if (UiUtils.checkResult(result, this.activity, false)) {
				if (callback != null) {
					callback.onSelected(newProjectId);
				}
			} else {
				UiUtils.showToast("设置失败，请稍候重试！", 10);
			}
			super.onPostExecute(params);
		}
	}

	/**
	 * Shows a text-entry dialog for the project name. On confirm it validates the trimmed name,
	 * dismisses, and starts CreateProjectTask, either directly or, when mode is "1", after a
	 * ConfirmDialog whose button index is passed on.
	 */
	public static void showNewProjectDialog(final Activity activity, final String groupId,final String mode,
			final String src, final ProjectResultCallback callback) {

		View contentView = DialogUtils2.inflateTextEntry(activity);
		final EditText editView = (EditText) contentView.findViewById(R.id.dialog_edit);
		editView.setHint("请输入项目名称");

		DialogUtils2.createTitledBuilder(activity, "新建项目")
				.setView(contentView)
				.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String title = editView.getText().toString().trim();
						// A blank or all-space name shows a toast and returns before any task
						// starts.
						if (title.equals("")) {
							UiUtils.showToast("项目名称不能为空", 10);
							return;
						}
						// Names whose UiUtils.getTextLength exceeds 20 are refused the same way.
						if (UiUtils.getTextLength(title) > 20) {
							UiUtils.showToast("项目名称过长,请不要超过20个汉字或40个英文字符",10);
							return;
						}
						
						dialog.dismiss();
						
						
						if(mode.equals("1")){
							ConfirmDialog.build(activity, false,false, new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which2) {
									new CreateProjectTask(activity, groupId, which2 + "", title, src, callback).executeOnExecutor(BaseRequestTask.EXECUTOR, new Void[] {});
								}
							}).showDialog();
						}else{
							new CreateProjectTask(activity, groupId, mode, title, src, callback).executeOnExecutor(BaseRequestTask.EXECUTOR, new Void[] {});
						}
					}
				}).setNegativeButton("取消", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	/**
	 * Sends one changeProject request off the UI thread. With no user profile, no request is made,
	 * result stays null, and null is passed to UiUtils.checkResult. On success the callback gets
	 * the project id that was sent.
	 */
	public static class SetProjectTask extends
			AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog = null;
		private BaseContent result = null;
		private ProjectResultCallback callback = null;

		private String groupId = "";
		private String projectId = "";
		private String mode = "";
		private Activity activity = null;

		public SetProjectTask(Activity activity, String groupId,
				String projectId, String mode,
				ProjectResultCallback callback) {
			super();
			this.callback = callback;
			this.groupId = groupId;
			this.projectId = projectId;
			this.mode = mode;
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			UserProfile up = UserSession.getUserProfile();
			if (up != null) {
				result = ApiClient.changeProject(up.getId(), up.getToken(), groupId,projectId, mode);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createProgressDialog(
					this.activity, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void results) {
			progressDialog.cancel();
			if (UiUtils.checkResult(result, this.activity, false)) {
				if (callback != null) {
					callback.onSelected(projectId);
					
				}
			} else {
				UiUtils.showToast("设置失败，请稍候重试！", 10);
			}
			super.onPostExecute(results);
		}
	}
	
	/**
	 * 项目创建的范围选择
	 */
	public static void showScopeChooser() {
		ArrayList<String> items = new ArrayList<String>();
		items.add("跨部门项目");
		items.add("部门内项目");
		items.add("取消");
		// Taps are looked up by index in scopes, so it must keep the same order as items.
		final CharSequence[] scopes = items.toArray(new CharSequence[items.size()]);
		DialogUtils2.createTitledBuilder(activity, "")
				.setItems(scopes, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						final CharSequence scope = scopes[which];
						// Both scopes open the create-project screen with an empty id and differ
						// only in the boolean, which is true for cross-department. The cancel row
						// only dismisses.
						if (scope.equals("部门内项目")) {
							ActivityNavigator.openCreateProject(activity, "", false);
						} else if (scope.equals("跨部门项目")) {
							ActivityNavigator.openCreateProject(activity, "", true);
						}
					}
				}).setTitle("请选择").create().show();
	}
}
