/*
 * Shows a user's picture files as a pull-to-refresh list in which each row holds four thumbnails,
 * loaded page by page from ApiClient.getFileList. A pull starts a FilePictureLoadTask for page 1
 * that replaces the list, and the load-more footer starts one for the next page that appends to
 * it. The loadTask field holds the running task so that only one starts at a time, and the task
 * clears it when it finishes. The shared files list feeds both the empty hint and
 * FilePictureAdapter, which slices it into rows. Long-pressing a thumbnail opens a file dialog,
 * and tapping one opens a preview of all loaded pictures.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.jalvenix.activity.UserFileNewActivity;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.custom.FileOperateDialog;
import com.jalvenix.custom.FileOperateDialog.OnDeleteListener;
import com.jalvenix.custom.ImagePreviewHelper;
import com.jalvenix.custom.KeyValueAdapter;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.ikan.utility.PullToRefreshListView;
import com.ikan.utility.PullToRefreshListView.OnRefreshListener;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class FilePagePictureFragment extends SmartCoverBaseFragment {

	public static final String FRAGMENT_NAME = "FilePagePictureFragment";
	/**
	 * Thumbnails per row: the adapter slices files into groups of this size, and the row holder
	 * keeps exactly this many image views.
	 */
	private static final int COLUMNS = 4;
	private PullToRefreshListView listView = null;
	/**
	 * Stays null until the first successful load or prepend, which lets refreshData and hasFiles
	 * tell "never loaded" apart from "loaded but empty".
	 */
	private ArrayList<GroupFileContent> files = null;
	private FilePictureAdapter adapter = null;
	private LoadMoreController2 pageLoader = null;
	/**
	 * Non-null while a load is running; the pull and load-more handlers start a new task only when
	 * it is null, and onPostExecute resets it.
	 */
	private FilePictureLoadTask loadTask = null;
	private LayoutInflater inflater = null;
	private RelativeLayout emptyHint = null;

	@Override
	public void setupData(GroupsBaseActivity activity, Object extra,
			int index, TabPagerAdapter adapter) {
		super.bindActivity(activity, index, adapter);

	}

	public FilePagePictureFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View rootView = this.inflater.inflate(
				R.layout.fragment_file_page_picture, container, false);
		initViews(rootView);

		return rootView;
	}

	private void initViews(View rootView) {
		emptyHint = (RelativeLayout) rootView.findViewById(R.id.empty_hint);

		listView = (PullToRefreshListView) rootView.findViewById(R.id.pic_list);
		pageLoader = new LoadMoreController2(activity, listView,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (loadTask == null) {
							// Pages hold 20 items, so the next page is files.size()/20+1: with 40
							// files loaded this requests page 3.
							loadTask = new FilePictureLoadTask(files.size() / 20
									+ 1, 2, true);
							loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
						}
					}

				});

		listView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (loadTask == null) {
					loadTask = new FilePictureLoadTask(1, 1, true);
					loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
				}

			}
		});

		adapter = new FilePictureAdapter();
		listView.setAdapter(adapter);
	}

	public void prependFile(GroupFileContent file) {
		if (files == null) {
			files = new ArrayList<GroupFileContent>();
		}

		// Drops the last item when the length is a nonzero multiple of 20, so after the insert the
		// length stays on that page boundary and the next-page arithmetic still matches whole
		// pages: 40 files stay 40 after a prepend.
		if (files.size() % 20 == 0 && files.size() != 0) {
			files.remove(files.size() - 1);
		}

		// The hint is updated after the insert, from the list as it now is.
		files.add(0, file);
		updateImageHint();

		adapter.notifyDataSetChanged();
	}

	/**
	 * True once a list exists, even an empty one.
	 */
	public boolean hasFiles() {
		return files != null;
	}

	@Override
	public void refreshData(boolean newMessage) {
		if (files == null || files.isEmpty()) {
			emptyHint.setVisibility(View.VISIBLE);
		} else {
			emptyHint.setVisibility(View.INVISIBLE);
		}
		// Only the first display, with nothing loaded and no task running, triggers an automatic
		// refresh; later calls only update the hint.
		if (files == null && loadTask == null) {
			listView.startRefresh();
		}
	}

	private void updateImageHint() {
		// Touches the hint only while the activity's current tab name equals this literal, so a
		// load finishing behind another tab leaves the hint alone; the cast requires the host
		// activity to be a UserFileNewActivity.
		if (((UserFileNewActivity) activity).getCurrentTabName().equals("图片")) {
			if (files == null || files.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Fetches one page of the file list off the UI thread; mode 1 replaces files and ends the pull
	 * animation, mode 2 appends and drives the load-more footer.
	 */
	public class FilePictureLoadTask extends AsyncTask<Void, Void, Void> {
		private int page;
		private int mode; // 1 = refresh, 2 = load more
		private GroupFileListContent result;

		FilePictureLoadTask(int page, int mode, boolean showProgress) {
			this.page = page;
			this.mode = mode;
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = ApiClient.getFileList(GroupsBaseActivity.currentUser.getId(),
					GroupsBaseActivity.currentUser.getToken(), page, true);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mode == 2) {
				pageLoader.showLoading();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared before the result check, so the next pull or load-more can start whether or
			// not this load succeeded.
			loadTask = null;
			if (mode == 1) {
				listView.onRefreshComplete();
			}
			if (UiUtils.checkResult(this.result, activity, false)) {
				if (files == null){
					files = new ArrayList<GroupFileListContent.GroupFileContent>();
				}
				if (mode == 1){
					files.clear();
				}
				if (this.result.getData() != null) {
					files.addAll(this.result.getData());
					// A full page of 20 means more may follow, so the footer stays; a shorter page
					// hides it.
					if (this.result.getData().size() == 20) {
						pageLoader.showLoadMore();
					} else {
						pageLoader.hideLoadMore();
					}
				} 
				updateImageHint();
				adapter.notifyDataSetChanged();
			} else {
				// After a failed load-more the footer stays so the user can retry; after a failed
				// refresh it is hidden.
				if (mode == 2) {
					pageLoader.showLoadMore();
				} else {
					pageLoader.hideLoadMore();
				}
			}
		}
	}

	/**
	 * Positions here are rows, not files; each row shows up to COLUMNS files.
	 */
	public class FilePictureAdapter extends KeyValueAdapter {

		@Override
		public int getCount() {
			int count = 0;
			if (files != null) {
				// Row count is size/COLUMNS rounded up: 10 files give 2 full rows plus 1 partial
				// row, so 3.
				count = files.size() / COLUMNS;
				if (0 < (files.size() % COLUMNS)) {
					++count;
				}
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			ArrayList<GroupFileListContent.GroupFileContent> targets = null;
			if (files == null) {

			} else {
				targets = new ArrayList<GroupFileListContent.GroupFileContent>();
				// Row 2 covers indices 8 to 11; with 10 files the size bound stops the loop at 9,
				// which gives a two-item row.
				int start = position * COLUMNS;
				int end = start + COLUMNS;
				for (int i = start; (i < files.size()) && (i < end); ++i) {
					targets.add(files.get(i));
				}
			}
			return targets;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PictureHolder holder;

			// URLs of every loaded file, rebuilt on each call, so the preview can page through the
			// whole list and not just this row.
			final ArrayList<String> fileNames = new ArrayList<String>();
			for (final GroupFileContent file : files) {
				fileNames.add(file.getFile_url());
			}
			final ImagePreviewHelper previewHelper = new ImagePreviewHelper(
					activity);
			
			if (convertView == null) {
				holder = new PictureHolder();
				convertView = inflater.inflate(
						R.layout.group_file_pic_listarray, null);
				holder.images = new ImageView[COLUMNS];
				holder.images[0] = (ImageView) convertView
						.findViewById(R.id.group_file_pic_img1);
				holder.images[1] = (ImageView) convertView
						.findViewById(R.id.group_file_pic_img2);
				holder.images[2] = (ImageView) convertView
						.findViewById(R.id.group_file_pic_img3);
				holder.images[3] = (ImageView) convertView
						.findViewById(R.id.group_file_pic_img4);

				setThumbnailSize(holder.images[0]);
				setThumbnailSize(holder.images[1]);
				setThumbnailSize(holder.images[2]);
				setThumbnailSize(holder.images[3]);

				convertView.setTag(holder);
			} else {
				holder = (PictureHolder) convertView.getTag();
			}

			@SuppressWarnings("unchecked")
			final ArrayList<GroupFileListContent.GroupFileContent> rowFiles = (ArrayList<GroupFileContent>) getItem(position);
			// Slots past the row's file count are made invisible, which keeps the last row
			// aligned; filled slots get their bitmap cleared before loading, so a recycled row
			// does not briefly show an old picture.
			for (int i = 0; i < COLUMNS; i++) {
				if (i < rowFiles.size()) {
					final GroupFileContent file = rowFiles.get(i);
					holder.images[i].setVisibility(View.VISIBLE);
					holder.images[i].setImageBitmap(null);
					ImageLoader.getInstance().displayImage(
							UiUtils.toImageUrl(file.getFile_url()),
							holder.images[i], null, activity.imageLoadingListener);
					holder.images[i]
							.setOnLongClickListener(new OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									showFileDialog(file);
									return true;
								}
							});

					holder.images[i].setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The preview opens at the first position whose URL equals this file's
							// URL.
							previewHelper.showImages(fileNames, fileNames.indexOf(file
									.getFile_url()));
						}
					});
				} else {
					holder.images[i].setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}

		public class PictureHolder {
			ImageView[] images;
		}

		private void setThumbnailSize(final ImageView imgView) {
			// Each thumbnail becomes a square whose side is a quarter of
			// UiUtils.getContentWidth(activity, 40); the cast requires the image's parent to be a
			// LinearLayout.
			int screenWidth = (int) (UiUtils.getContentWidth(activity, 40) * 0.25F);
			LayoutParams params = (LayoutParams) imgView.getLayoutParams();
			params.width = screenWidth;
			params.height = screenWidth;
			imgView.setLayoutParams(params);
		}
	}

	private void showFileDialog(final GroupFileContent file) {
		new FileOperateDialog(activity, file, new OnDeleteListener() {
			
			@Override
			public void onDeleted(boolean isDeleted, GroupFileContent file) {
				// Returns early when isDeleted is true; otherwise removes the file from the local
				// list, redraws the grid and updates the hint.
				if (isDeleted){
					return;
				}
				files.remove(file);
				adapter.notifyDataSetChanged();
				updateImageHint();
			}
		}).show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads from page 1 when a screen started with the file-list refresh request returns
		// RESULT_OK.
		if (requestCode == AppConstants.REQUEST_REFRESH_FILE_LIST&&resultCode ==Activity.RESULT_OK){
			listView.startRefresh();
		}
	}
}
