/*
 * Opens with the summary text and follower ids it was given. Saving runs SaveTask, which sends the
 * trimmed text, the day and the comma-joined follower ids for the current user. Only a successful
 * save hands the text and followers back and closes the screen. A failed one leaves the screen
 * open with the text still in the field.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

/**
 * Edits the signed-in user's summary of a day's log. Saving stores it on the server and hands the
 * text and the followers back (INTENT_COMMENT_CONTENT_KEY, INTENT_FOLLWER_UIDS_KEY) with RESULT_OK.
 */
public class LogContentEditActivity extends GroupsBaseActivity {
	private EditText contentEdit;
	private DateTime date;
	/**
	 * Passed through unchanged: this screen sends the followers and hands them back, but never
	 * edits them.
	 */
	private ArrayList<String> followers;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_content_edit);
		date = (DateTime) getIntent().getSerializableExtra("INTENT_DATETIME_KEY");
		followers = (ArrayList<String>) getIntent().getSerializableExtra("INTENT_FOLLWER_UIDS_KEY");
		if (followers == null) {
			followers = new ArrayList<String>();
		}
		contentEdit = (EditText) findViewById(R.id.log_content_edit);
		String content = getIntent().getStringExtra("INTENT_COMMENT_CONTENT_KEY");
		contentEdit.setText(content == null ? "" : content);
		findViewById(R.id.log_content_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.log_content_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed and taken when the button is tapped, so later typing does
				// not change what this save sends.
				new SaveTask(contentEdit.getText().toString().trim()).executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		});
	}

	private class SaveTask extends AsyncTask<Void, Void, BaseContent> {
		private final String content;

		SaveTask(String content) {
			this.content = content;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected BaseContent doInBackground(Void... params) {
			UserProfile user = UserSession.getUserProfile();
			// The day goes out in date4j's YYYY-MM-DD pattern. Followers are joined with commas,
			// e.g. ["u1","u2"] becomes "u1,u2", and an empty list becomes "".
			return user == null ? null
					: ApiClient.saveLogContent(user.getId(), user.getToken(), date.format("YYYY-MM-DD"), content,
							TextUtils.join(",", followers));
		}

		@Override
		protected void onPostExecute(BaseContent result) {
			// The progress dialog is closed on every outcome; only a result that passes
			// checkResult closes the screen.
			dismissProgressDialog();
			if (UiUtils.checkResult(result, LogContentEditActivity.this, true)) {
				Intent data = new Intent();
				data.putExtra("INTENT_COMMENT_CONTENT_KEY", content);
				data.putExtra("INTENT_FOLLWER_UIDS_KEY", followers);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
}
