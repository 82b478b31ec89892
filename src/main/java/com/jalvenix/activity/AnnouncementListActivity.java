/*
 * Loads the company's announcements with the signed-in user's credentials and shows them in a
 * list. Only one load runs at a time. A successful load replaces the items and toggles the empty
 * hint. The "+" button opens the new-notice editor, and a RESULT_OK answer from it triggers
 * another load. Each row shows the title, the content, and an info line of the created time
 * followed by the attached files' names.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.AnnouncementListContent;
import com.jalvenix.content.AnnouncementListContent.AnnouncementItem;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.EmptyListHintView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.service.ChatService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * The company's announcements (ActivityNavigator.openAnnouncements), newest first, each with its
 * files; "+" writes a new one (openNewNotice), after which the list loads again.
 */
public class AnnouncementListActivity extends GroupsBaseActivity {

	/**
	 * Request code for the new-notice editor; only a RESULT_OK answer to it reloads the list.
	 */
	public static final int REQUEST_NEW_NOTICE = 0x51;

	private ListView listView;
	private EmptyListHintView emptyHint;
	private final ArrayList<AnnouncementItem> items = new ArrayList<AnnouncementItem>();
	private final NoticeAdapter adapter = new NoticeAdapter();
	/**
	 * Non-null while a load runs; load() then starts nothing, and onPostExecute clears the field.
	 */
	private LoadTask loadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announcement_list);

		LinearLayout back = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("公告");
		findViewById(R.id.groups_titlebar_right_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openNewNotice(AnnouncementListActivity.this, REQUEST_NEW_NOTICE);
			}
		});
		listView = (ListView) findViewById(R.id.announcement_list);
		listView.setAdapter(adapter);
		emptyHint = (EmptyListHintView) findViewById(R.id.empty_hint);
		load();
		// The announcements' notices are read once the list is open.
		ChatService.getInstance().loadAnnouncements();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelling the editor leaves the list as it was.
		if (requestCode == REQUEST_NEW_NOTICE && resultCode == RESULT_OK) {
			load();
		}
	}

	private void load() {
		if (loadTask == null) {
			loadTask = new LoadTask();
			loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
		}
	}

	/**
	 * Counts the announcements from the last successful load; 0 before any.
	 */
	public int getAnnouncementCount() {
		return items.size();
	}

	private class LoadTask extends AsyncTask<Void, Void, AnnouncementListContent> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected AnnouncementListContent doInBackground(Void... params) {
			UserProfile user = UserSession.getUserProfile();
			// Without a signed-in profile no request is made and the task yields null.
			return user == null ? null : ApiClient.getAnnouncements(user.getId(), user.getToken());
		}

		@Override
		protected void onPostExecute(AnnouncementListContent result) {
			// Cleared first so a new load can start whatever the outcome.
			loadTask = null;
			dismissProgressDialog();
			if (UiUtils.checkResult(result, AnnouncementListActivity.this, true)) {
				// Items are replaced only on success; a failed load keeps the previous list and
				// hint.
				items.clear();
				if (result.getData() != null) {
					items.addAll(result.getData());
				}
				adapter.notifyDataSetChanged();
				if (items.isEmpty()) {
					emptyHint.show();
				} else {
					emptyHint.hide();
				}
			}
		}
	}

	private class NoticeAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids; the adapter has no stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated once and reused through convertView; every field is set on
				// each call, so nothing from a recycled row stays.
				convertView = getLayoutInflater().inflate(R.layout.listarray_announcement, null);
			}
			AnnouncementItem item = items.get(position);
			((TextView) convertView.findViewById(R.id.announcement_title)).setText(item.getTitle());
			((TextView) convertView.findViewById(R.id.announcement_content)).setText(item.getContent());
			// Builds the info line: the created time, then two spaces and the file names if there
			// are any, e.g. "<created>  a.pdf, b.doc".
			StringBuilder files = new StringBuilder();
			if (item.getFiles() != null) {
				for (AnnouncementListContent.CreateAnnouncementFile file : item.getFiles()) {
					// A file with no name shows its URL instead.
					String name = file.getFile_name() == null || file.getFile_name().equals("") ? file.getFile_url() : file.getFile_name();
					// The separator goes before every name but the first: a.pdf then b.doc give
					// "a.pdf, b.doc".
					files.append(files.length() == 0 ? "" : ", ").append(name);
				}
			}
			((TextView) convertView.findViewById(R.id.announcement_info)).setText(
					item.getCreated() + (files.length() == 0 ? "" : "  " + files));
			return convertView;
		}
	}
}
