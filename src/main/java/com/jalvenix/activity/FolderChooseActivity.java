/*
 * Lists folders to upload to, or to move a file into, and acts on the tapped one. onCreate builds
 * the list in code; addBaseFolders first adds the user's groups, projects and an "only me" entry
 * from DataService, and loadFolders then appends the company folders the server returns. choose
 * either answers the folder's type and id right away, or, for MOVE_FOLDER_ACTION, asks the server
 * to move fileId and closes only after a successful move.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.FolderListTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.DataService;

import java.util.ArrayList;

/**
 * Chooses a folder: the user's groups, projects, "only me" and the company's folders. For an upload
 * (FOLDER_ACTION_KEY UPLOAD_ACTION_TYPE) it answers RESULT_OK with SELECTED_FOLDER_TYPE_KEY and
 * SELECTED_FOLDER_ID_KEY; for MOVE_FOLDER_ACTION it moves the file FOLDER_FILE_ID_KEY there and
 * answers RESULT_OK once the server moved it.
 */
public class FolderChooseActivity extends GroupsBaseActivity {

	/**
	 * One list backs both the adapter and the click handler, so row position equals list index.
	 * Base folders always precede server folders.
	 */
	private final ArrayList<VisitFileGroupContent> folders = new ArrayList<VisitFileGroupContent>();
	private String action = "";
	private String fileId = "";
	private FolderAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any action other than MOVE_FOLDER_ACTION, including a missing one, is handled as a plain
		// choice.
		action = getIntent().getStringExtra(AppConstants.FOLDER_ACTION_KEY);
		fileId = getIntent().getStringExtra(AppConstants.FOLDER_FILE_ID_KEY);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(AppConstants.MOVE_FOLDER_ACTION.equals(action) ? "移动到文件夹" : "上传到");
		title.setTextSize(18);
		int padding = UiUtils.dpToPx(this, 12);
		title.setPadding(padding, padding, padding, padding);
		root.addView(title);
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		adapter = new FolderAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				choose(folders.get(position));
			}
		});
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		addBaseFolders();
		loadFolders();
	}

	private void addBaseFolders() {
		for (GroupInfo group : DataService.getInstance().getGroupInfos()) {
			folders.add(folder(group.getGroup_id(), group.getGroup_name(), AppConstants.GROUP_TYPE_VALUE));
		}
		for (ProjectListContent.ProjectItemContent project : DataService.getInstance().getProjectList()) {
			folders.add(folder(project.getId(), project.getTitle(), AppConstants.PROJECT_TYPE_VALUE));
		}
		folders.add(folder(AppConstants.ONLY_ME_FOLDER_ID_KEY, "仅我可见", AppConstants.PRIVATE_TYPE_VALUE));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Wraps a group, project or private entry as a folder; folder_special stores its kind, and
	 * choose sends that kind as the folder type.
	 */
	private static VisitFileGroupContent folder(String id, String name, String special) {
		VisitFileGroupContent folder = new VisitFileGroupContent();
		folder.setId(id);
		folder.setFolder_name(name);
		folder.setFolder_special(special);
		folder.setCan_view("1");
		return folder;
	}

	private void loadFolders() {
		FolderListTask task = new FolderListTask();
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(BaseContent result) {
				if (UiUtils.checkResponse(result, FolderChooseActivity.this, false)) {
					for (VisitFileGroupContent folder : ((VisitFileGroupListContent) result).getCanViewFolder()) {
						// Server folders are tagged as ordinary folders so that choose sends
						// FOLDER_TYPE_VALUE for them.
						folder.setFolder_special(AppConstants.FOLDER_TYPE_VALUE);
						folders.add(folder);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
		task.execute();
	}

	private void choose(final VisitFileGroupContent folder) {
		// The "only me" entry is sent with an empty id, and its type alone marks it as private.
		final String folderId = AppConstants.PRIVATE_TYPE_VALUE.equals(folder.getFolder_special()) ? "" : folder.getId();
		if (!AppConstants.MOVE_FOLDER_ACTION.equals(action)) {
			Intent data = new Intent();
			data.putExtra(AppConstants.SELECTED_FOLDER_TYPE_KEY, folder.getFolder_special());
			data.putExtra(AppConstants.SELECTED_FOLDER_ID_KEY, folderId);
			setResult(RESULT_OK, data);
			finish();
			return;
		}
		BaseRequestTask task = new BaseRequestTask() {
			@Override
			protected BaseContent request() {
				// The current user is read when the request runs, not when the folder was tapped.
				UserProfile user = UserSession.getCurrentUser();
				return ApiClient.moveFile(user.getId(), user.getToken(), fileId, folder.getFolder_special(), folderId);
			}
		};
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onResult(BaseContent result) {
				hideLoading();
				if (UiUtils.checkResponse(result, FolderChooseActivity.this, false)) {
					UiUtils.showToast("移动成功", 10);
					setResult(RESULT_OK);
					finish();
				} else if (result != null && AppConstants.NO_AUTH_MSG.equals(result.getErrorcode())) {
					UiUtils.showToast("没有权限移动该文件", 10);
				} else {
					UiUtils.showToast("移动失败", 10);
				}
			}
		});
		task.execute();
	}

	private class FolderAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return folders.size();
		}

		@Override
		public Object getItem(int position) {
			return folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, since the folders have no id type the list can use.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused only when it is a TextView; otherwise a new one is made.
			// Padding and size are set again on each call.
			TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(FolderChooseActivity.this);
			int padding = UiUtils.dpToPx(FolderChooseActivity.this, 14);
			row.setPadding(padding, padding, padding, padding);
			row.setTextSize(16);
			row.setText(folders.get(position).getFolder_name());
			return row;
		}
	}
}
