/*
 * On create it stores itself in the static instance, wires up the list and starts LoadTask on the
 * shared request executor. In the background, LoadTask first fetches the user's visible folders
 * and saves them locally if that call succeeds, then fetches the files of the requested folder.
 * Back on the UI thread it replaces files and the adapter's titles together, so a row position
 * indexes into files. onDestroy clears instance only if it still points to this activity.
 */
package com.jalvenix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvenix.base.FileOpener;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * The visit demonstration: the files of one folder (INTENT_FOLDER_ID_KEY) to show a customer; a tap
 * opens a file. It keeps the user's folders on the device (DataService.saveLocalVisitFileList), where
 * the app grid finds the folder to show next time. instance is the demonstration on screen, or null.
 */
public class VisitDemonstrationActivity extends GroupsBaseActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, but only by the activity it refers to.
	 */
	public static VisitDemonstrationActivity instance = null;

	/**
	 * Parallel to the adapter rows: list position i is files.get(i).
	 */
	private final ArrayList<GroupFileContent> files = new ArrayList<GroupFileContent>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_demonstration);
		instance = this;
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView list = (ListView) findViewById(R.id.visit_file_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GroupFileContent file = files.get(position);
				FileOpener.getInstance().openFile(file.getFile_url(), file.getTitle());
			}
		});
		// If the extra is missing, null is passed as the folder id.
		new LoadTask(getIntent().getStringExtra("INTENT_FOLDER_ID_KEY")).executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer demonstration may already have replaced instance; clearing it without this check
		// would drop that newer reference.
		if (instance == this) {
			instance = null;
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, GroupFileListContent> {
		private final String folderId;

		LoadTask(String folderId) {
			this.folderId = folderId;
		}

		@Override
		protected GroupFileListContent doInBackground(Void... params) {
			VisitFileGroupListContent folders = ApiClient.getVisibleFolders(currentUser.getId(), currentUser.getToken());
			// Saving the folder list is a side step: a failed folder call does not stop the file
			// request below.
			if (folders != null && folders.isSuccess()) {
				com.jalvenix.service.DataService.getInstance().saveLocalVisitFileList(folders);
			}
			return ApiClient.getFolderFiles(currentUser.getId(), currentUser.getToken(), folderId, "folder", 1);
		}

		@Override
		protected void onPostExecute(GroupFileListContent result) {
			// Rows are replaced only when checkResult accepts the result and it carries data;
			// otherwise the list already on screen stays.
			if (UiUtils.checkResult(result, VisitDemonstrationActivity.this, true) && result.getData() != null) {
				files.clear();
				files.addAll(result.getData());
				adapter.clear();
				for (GroupFileContent file : files) {
					adapter.add(file.getTitle());
				}
			}
		}
	}
}
