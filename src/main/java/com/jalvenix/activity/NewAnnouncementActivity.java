/*
 * Collects a title, a text and a list of attached file paths, then hands them all to
 * CreateAnnouncementTask. Picked files arrive through onActivityResult. A content uri is copied
 * into the cache directory so that every attachment is a plain file path. The publishing flag
 * stays set from the tap until the task's onFinish, which blocks a second post in the meantime.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.CreateAnnouncementTask;
import com.jalvenix.base.CreateAndModifyTask;
import com.jalvenix.base.UiUtils;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Writes an announcement to the whole company (ActivityNavigator.openNewNotice): a title, its
 * text and files picked on the phone; CreateAnnouncementTask uploads the files and posts it.
 */
public class NewAnnouncementActivity extends GroupsBaseActivity {

	/**
	 * Request code for the file picker, checked again when its result comes back.
	 */
	public static final int REQUEST_PICK_FILE = 0x52;

	private EditText titleEdit;
	private EditText contentEdit;
	private TextView filesText;
	/**
	 * Attachment paths, with fileLengths kept in step: each file added gets an empty length entry
	 * at the same index.
	 */
	private final ArrayList<String> filePaths = new ArrayList<String>();
	private final ArrayList<String> fileLengths = new ArrayList<String>();
	private boolean publishing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_announcement);

		LinearLayout back = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("新公告");
		titleEdit = (EditText) findViewById(R.id.announcement_title_edit);
		contentEdit = (EditText) findViewById(R.id.announcement_content_edit);
		filesText = (TextView) findViewById(R.id.announcement_files);
		findViewById(R.id.announcement_add_file_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				// Any file type may be picked; CATEGORY_OPENABLE limits the choice to files whose
				// content can be opened as a stream.
				pick.setType("*/*");
				pick.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(pick, REQUEST_PICK_FILE);
			}
		});
		findViewById(R.id.groups_titlebar_right_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			// A file uri keeps its own path; any other scheme except content also goes to the
			// isFile check below with uri.getPath().
			String path = uri.getPath();
			if ("content".equals(uri.getScheme())) {
				// A picked document has no path: its copy in the cache, under its shown name, is attached.
				path = null;
				try (Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
						InputStream in = getContentResolver().openInputStream(uri)) {
					// With no cursor row or no stream, path stays null and the pick is refused
					// with a toast below.
					if (cursor != null && cursor.moveToFirst() && in != null) {
						// Only the last part of the display name is kept, so "docs/report.pdf"
						// becomes "report.pdf" inside the cache directory. Two files picked with
						// the same name share one copy, and the later one overwrites it.
						File copy = new File(getCacheDir(), new File(cursor.getString(0)).getName());
						try (OutputStream out = new FileOutputStream(copy)) {
							byte[] buffer = new byte[8192];
							int n;
							// read returns -1 at the end of the stream, which ends the loop.
							while ((n = in.read(buffer)) > 0) {
								out.write(buffer, 0, n);
							}
						}
						path = copy.getPath();
					}
				} catch (IOException e) {
					// not readable: refused below
				}
			}
			if (path != null && new File(path).isFile()) {
				filePaths.add(path);
				fileLengths.add("");
				// The label is rebuilt from the whole list each time, e.g. "a.pdf, b.png" after
				// two picks.
				StringBuilder names = new StringBuilder();
				for (String file : filePaths) {
					names.append(names.length() == 0 ? "" : ", ").append(new File(file).getName());
				}
				filesText.setText(names);
			} else {
				UiUtils.showToast("无法读取该文件", 10);
			}
		}
	}

	/** Posts the announcement; a missing title is refused. */
	private void publish() {
		String title = titleEdit.getText().toString().trim();
		if (title.equals("")) {
			UiUtils.showToast("请输入公告标题", 10);
			return;
		}
		// Checked after the title, so a missing title always gets its toast, even while a post is
		// running.
		if (publishing) {
			return;
		}
		publishing = true;
		// The lists are passed as copies, so files picked while the post is running do not change
		// what it sends.
		new CreateAnnouncementTask(title, contentEdit.getText().toString().trim(), new ArrayList<String>(), true,
				new ArrayList<String>(filePaths), new ArrayList<String>(fileLengths),
				new ArrayList<CreateAndModifyTask.FileContent>(), new CreateAnnouncementTask.TaskListener() {
					@Override
					public void onStart() {
						showProgressDialog();
					}

					@Override
					public void onSuccess() {
						UiUtils.showToast("公告已发布", 10);
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onFailure() {
						UiUtils.showToast("发布失败", 10);
					}

					@Override
					public void onFinish() {
						// Reset here rather than in onSuccess or onFailure, so the flag clears on
						// both outcomes.
						publishing = false;
						dismissProgressDialog();
					}
				}).publish();
	}
}
