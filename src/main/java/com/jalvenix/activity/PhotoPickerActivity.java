/*
 * Gathers picture paths once, in onCreate, from three folders and everything below them, and shows
 * them in a grid. Taps toggle a path in chosen, and the grid and the done label are redrawn.
 * answer sends back a copy of chosen and refuses an empty choice. In single mode the first tap
 * that chooses a picture answers at once.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks pictures on the device (the camera's and the pictures folders, and the app's own): tap to
 * choose, "完成" answers RESULT_OK with "key_photos", the chosen paths. With
 * INTENT_SINGLE_CHOICE_KEY a tap answers at once with that one picture.
 */
public class PhotoPickerActivity extends GroupsBaseActivity {

	/**
	 * Every picture found, in the order collect added them; grid positions index this list.
	 */
	private final ArrayList<String> photos = new ArrayList<String>();
	/**
	 * Chosen paths in the order they were tapped, which is the order they are sent back.
	 */
	private final ArrayList<String> chosen = new ArrayList<String>();
	private boolean single = false;
	private TextView doneText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_picker);
		single = getIntent().getBooleanExtra("INTENT_SINGLE_CHOICE_KEY", false);
		// Folders are read in this order: camera, pictures, then the app's image folder. A path
		// already found is skipped, so each picture appears once.
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		collect(new File(AppConstants.IMAGE_DIR));
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		doneText = (TextView) findViewById(R.id.photo_picker_done);
		doneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer();
			}
		});
		GridView grid = (GridView) findViewById(R.id.photo_picker_grid);
		final PhotoAdapter adapter = new PhotoAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = photos.get(position);
				if (chosen.contains(path)) {
					chosen.remove(path);
				} else {
					chosen.add(path);
				}
				// In single mode chosen can only be non-empty here right after a pick, so the
				// first picture chosen is answered straight away.
				if (single && !chosen.isEmpty()) {
					answer();
					return;
				}
				adapter.notifyDataSetChanged();
				// The label counts the choice, e.g. "完成(3)" for three pictures, and goes back to
				// "完成" when none are chosen.
				doneText.setText(chosen.isEmpty() ? "完成" : "完成(" + chosen.size() + ")");
			}
		});
	}

	/** The pictures in dir and below it, newest first within a folder. */
	private void collect(File dir) {
		// A missing or unreadable folder gives null from listFiles and adds nothing.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		java.util.Arrays.sort(files, new java.util.Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Newest first by modification time. Subfolders are sorted in among the files, so
				// a subfolder's pictures are added where that folder falls in the order.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		for (File file : files) {
			if (file.isDirectory()) {
				collect(file);
			} else if (UiUtils.isImageFile(file.getPath()) && !photos.contains(file.getPath())) {
				photos.add(file.getPath());
			}
		}
	}

	private void answer() {
		if (chosen.isEmpty()) {
			UiUtils.showToast("请选择图片", 10);
			return;
		}
		Intent data = new Intent();
		// A copy is sent, so the result does not share the list this screen keeps changing.
		data.putExtra("key_photos", new ArrayList<String>(chosen));
		setResult(RESULT_OK, data);
		finish();
	}

	private class PhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled view only when it is an ImageView; otherwise a new one is made.
			ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(PhotoPickerActivity.this);
			image.setLayoutParams(new GridView.LayoutParams(UiUtils.dip2px(100.0F), UiUtils.dip2px(100.0F)));
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String path = photos.get(position);
			// Chosen pictures are drawn at half opacity; this is the only mark of a choice in the
			// grid.
			image.setAlpha(chosen.contains(path) ? 0.5F : 1.0F);
			ImageLoader.getInstance().displayLocalImage(path, image, ImageOptions.getImageOptions(), imageLoadListener);
			return image;
		}
	}
}
