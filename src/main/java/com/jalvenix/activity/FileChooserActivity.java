/*
 * Lets the user browse device storage and pick a file, answering the caller with its path and
 * name. onCreate sets up a list backed by the parallel lists entries and names, and opens either
 * INTENT_FOLDER_KEY or the external storage directory. Each tap on a folder calls open again,
 * which rebuilds both lists in place and refreshes the adapter. A tap on a file answers RESULT_OK
 * and closes.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picks a file on the device: the folders and files of the storage, a tap on a folder opens it,
 * ".." goes up; a tap on a file answers RESULT_OK with INTENT_CHOOSE_FILE_KEY (its path) and
 * INTENT_CHOOSE_FILE_NAME_KEY (its name). INTENT_FOLDER_KEY starts in another folder.
 */
public class FileChooserActivity extends GroupsBaseActivity {

	/**
	 * entries and names are parallel: the click handler reads entries.get(position) for the row
	 * the adapter shows from names.get(position).
	 */
	private final ArrayList<File> entries = new ArrayList<File>();
	private final ArrayList<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView pathText;
	private File folder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_chooser);
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pathText = (TextView) findViewById(R.id.file_chooser_path);
		ListView list = (ListView) findViewById(R.id.file_chooser_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = entries.get(position);
				if (file.isDirectory()) {
					open(file);
				} else {
					Intent data = new Intent();
					data.putExtra("INTENT_CHOOSE_FILE_KEY", file.getAbsolutePath());
					data.putExtra("INTENT_CHOOSE_FILE_NAME_KEY", file.getName());
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		String start = getIntent().getStringExtra("INTENT_FOLDER_KEY");
		open(start != null ? new File(start) : Environment.getExternalStorageDirectory());
	}

	/** Shows the folders (first) and files of dir. */
	private void open(File dir) {
		folder = dir;
		pathText.setText(dir.getAbsolutePath());
		entries.clear();
		names.clear();
		if (dir.getParentFile() != null) {
			// The ".." row is the parent folder itself, placed at index 0, so tapping it opens the
			// parent like any other folder. A root folder has no parent and gets no ".." row.
			entries.add(dir.getParentFile());
			names.add("..");
		}
		// listFiles returns null when dir cannot be listed; the folder then shows only its ".."
		// row.
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files, new java.util.Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// Folders sort before files, and within each kind names sort without regard to
					// case. For example, "b/", "A.txt" and "c.txt" come out as "b/", "A.txt",
					// "c.txt".
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File file : files) {
				// Hidden entries are left out, and folder names get a trailing "/".
				if (!file.isHidden()) {
					entries.add(file);
					names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
}
