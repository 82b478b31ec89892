/*
 * Lists a group's files as a grid of thumbnails, four to a row, inside a pull-to-refresh list that
 * loads 20 files per page. setupData picks the source (a folder object, or otherwise a text
 * value), and FileListLoader reads that choice when it calls ApiClient. A pull-down refresh
 * requests page 1 and the load-more control requests the next page; the loader's result replaces
 * or extends the shared files list, which the adapter slices into rows. A tap opens the full-size
 * preview over all loaded images; a long press opens FileOperateDialog, whose delete callback
 * removes the file. insertFile can put a new file at the front of the list.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvenix.activity.GroupFilePicListActivity;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.VisitFileGroupListContent.FileTypeContent;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.custom.FileOperateDialog;
import com.jalvenix.custom.ImagePreviewHelper;
import com.jalvenix.custom.KeyValueAdapter;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.ikan.utility.PullToRefreshListView;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class GroupFileListFragment extends SmartCoverBaseFragment {
	private PullToRefreshListView listView = null;
	private FilePicAdapter adapter;
	private LoadMoreController2 loadMoreHelper;
	private RelativeLayout emptyHint;
	
	/**
	 * Used when no folder is set; FileListLoader passes it to ApiClient.getGroupFileList.
	 */
	private String filterText = "";

	/**
	 * Shared by the adapter, the loader and the delete and insert paths; the null checks elsewhere
	 * re-create it if it ever becomes null.
	 */
	private ArrayList<GroupFileContent> files = new ArrayList<GroupFileContent>();
	private FileListLoader loadTask = null;
	/**
	 * Becomes true after the first successful load, after which refreshData no longer starts a
	 * refresh.
	 */
	private boolean loaded = false;

	/**
	 * getView binds exactly four ImageView ids, so this value has to stay 4.
	 */
	private static final int ITEMS_PER_ROW = 4;

	private ArrayList<FileTypeContent> fileTypes = null;
	
	private VisitFileGroupContent folder;

	@Override
	public void setupData(GroupsBaseActivity act, Object data, int pageIndex,
			TabPagerAdapter tab) {
		super.bindActivity(act, pageIndex, tab);
		// A String becomes the text value; anything else must be a VisitFileGroupContent, or the
		// cast throws.
		if (data instanceof String) {
			filterText = (String) data;
		}
		else {
			this.folder = (VisitFileGroupContent) data;
		}
	}

	/**
	 * Gates refreshData together with the sync flag.
	 */
	boolean canLoad = true;

	@Override
	public void refreshData(boolean sync) {
		// Only an asynchronous request loads, and only until a first load has worked.
		if (!sync && canLoad) {
			if (files == null || !loaded) {
				listView.refresh();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.page_group_file_list, null);

		listView = (PullToRefreshListView) content
				.findViewById(R.id.page_groups_chat_file_list);
		emptyHint = (RelativeLayout) content.findViewById(R.id.empty_hint);

		adapter = new FilePicAdapter();

		listView.setAdapter(adapter);
		// The load-more button asks for the page after the files already held.
		loadMoreHelper = new LoadMoreController2(activity, listView,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						requestPage(false);
					}
				});

		// A pull-down always reloads from page 1.
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestPage(true);
			}
		});

		return content;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Either flag from the activity triggers a refresh, but only the refresh index is cleared
		// here.
		if (activity.getRefreshPageIndex() == pageIndex
				|| activity.getReloadPageIndex() == pageIndex) {
			activity.clearRefreshPageIndex();
			refreshData(false);
		}
	}

	/**
	 * Ignored while a load is running, so at most one FileListLoader exists; onPostExecute clears
	 * loadTask to allow the next one.
	 */
	private void requestPage(boolean validate) {
		if (loadTask == null) {
			int _page = 1;
			if (!validate) {
				// Pages hold 20 files: with 40 loaded this requests page 3.
				_page = files.size() / 20 + 1;
			}
			loadTask = new FileListLoader(_page);
			loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
		}
	}

	public void insertFile(GroupFileContent file, String path) {
		// Does nothing before onCreateView has built the adapter.
		if (adapter != null && path.equals("")) {
			if (files == null) {
				files = new ArrayList<GroupFileListContent.GroupFileContent>();
			}
			// Index 0 puts the new file in the first slot of the first row.
			files.add(0, file);
			updateEmptyHint();
			adapter.notifyDataSetChanged();
		}
	}

	public class FilePicAdapter extends KeyValueAdapter {
		@Override
		public int getCount() {
			int count = 0;
			if (files != null) {
				// Rows are the file count divided by four, rounded up: 9 files give 2 + 1 = 3 rows
				// and 8 files give 2.
				count = files.size() / ITEMS_PER_ROW
						+ (files.size() % ITEMS_PER_ROW > 0 ? 1 : 0);
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			ArrayList<GroupFileContent> items = null;
			if (files != null && position >= 0) {
				items = new ArrayList<GroupFileContent>();
				// Row 2 of 9 files starts at index 8 and stops at the list end, returning one
				// file; a new list is built on each call.
				for (int i = position * ITEMS_PER_ROW, n = i + ITEMS_PER_ROW; i < files
						.size() && i < n; ++i) {
					items.add(files.get(i));
				}
			}
			return items;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ThumbHolder holder = null;
			// Row views are reused: the four thumbnails are looked up and sized once, then fetched
			// from the tag.
			if (convertView == null) {
				holder = new ThumbHolder();
				convertView = activity.getLayoutInflater().inflate(
						R.layout.group_file_pic_listarray, null);

				holder.thumbs = new ImageView[ITEMS_PER_ROW];

				holder.thumbs[0] = (ImageView) convertView
						.findViewById(R.id.group_file_pic_img1);
				holder.thumbs[1] = (ImageView) convertView
						.findViewById(R.id.group_file_pic_img2);
				holder.thumbs[2] = (ImageView) convertView
						.findViewById(R.id.group_file_pic_img3);
				holder.thumbs[3] = (ImageView) convertView
						.findViewById(R.id.group_file_pic_img4);

				setThumbSize(holder.thumbs[0]);
				setThumbSize(holder.thumbs[1]);
				setThumbSize(holder.thumbs[2]);
				setThumbSize(holder.thumbs[3]);

				convertView.setTag(holder);
			} else {
				holder = (ThumbHolder) convertView.getTag();
			}
			// The preview gets the URLs of all loaded files, not just this row, so the user can
			// page through every image.
			final ArrayList<String> imgs = new ArrayList<String>();
			for (GroupFileContent file : files) {
				imgs.add(file.getFile_url());
			}
			final ImagePreviewHelper helper = new ImagePreviewHelper(activity);
			ArrayList<GroupFileContent> items = (ArrayList<GroupFileContent>) getItem(position);
			for (int i = 0; i < ITEMS_PER_ROW; ++i) {
				if (i < items.size()) {
					final GroupFileContent file = items.get(i);
					holder.thumbs[i].setVisibility(View.VISIBLE);
					// Clears the image left from a reused row before the new thumbnail loads.
					holder.thumbs[i].setImageBitmap(null);
					ImageLoader.getInstance().displayImage(
							UiUtils.getThumbnailUrl(file.getFile_url()),
							holder.thumbs[i], null,
							activity.imageLoadListener);

					holder.thumbs[i]
							.setOnLongClickListener(new View.OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									showFileOptions(file);
									return true;
								}
							});

					holder.thumbs[i].setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Starts the preview at the first position holding this file's URL.
							helper.showImages(imgs, imgs.indexOf(file.getFile_url()));
						}
					});

				} else {
					// Empty slots in the last row stay INVISIBLE rather than GONE, so the filled
					// slots keep their width and position.
					holder.thumbs[i].setVisibility(View.INVISIBLE);
				}
			}

			return convertView;
		}

		public class ThumbHolder {
			ImageView[] thumbs;
		}

		private void setThumbSize(ImageView view) {
			// Four square thumbnails, each a quarter of the width UiUtils.getAvailableWidth
			// returns for the activity and 40.
			int width = (int) (0.25F * UiUtils.getAvailableWidth(activity,
					40));
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
			params.width = width;
			params.height = width;
			view.setLayoutParams(params);
		}

	}

	/**
	 * Fetches one page off the main thread and merges it into files in onPostExecute; page is 1
	 * for a refresh and higher for load-more.
	 */
	public class FileListLoader extends
			AsyncTask<Void, Void, Void> {
		private GroupFileListContent result;

		private int page;

		FileListLoader(int page) {
			this.page = page;
		}

		@Override
		protected Void doInBackground(Void... params) {
			UserProfile self = UserSession.getUserProfile();
			// A folder from setupData takes precedence; otherwise the text value decides which of
			// the two text-based calls is made.
			if (folder != null) {
				result = ApiClient.getGroupFileList(self.getId(),
						self.getToken(), folder.getId(),
						folder.getFolder_special(), page);
			} else if (hasFilter()) {
				result = ApiClient.getGroupFileList(self.getId(),
						self.getToken(), filterText, true, page);
			} else {
				result = ApiClient.getGroupFileList(self.getId(),
						self.getToken(), getFilterText(), false, page);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 shows its progress through the pull-to-refresh header, so the load-more
			// spinner is only for later pages.
			if (page > 1) {
				loadMoreHelper.showLoading();
			}
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			// Cleared first so a new request can start even if this result fails.
			loadTask = null;
			if (page == 1) {
				listView.onRefreshComplete();
			}
			if (UiUtils.checkResult(result, activity, false)) {
				loaded = true;
				if (files == null) {
					files = new ArrayList<GroupFileListContent.GroupFileContent>();
				}
				// A first page replaces everything held; later pages append.
				if (page == 1) {
					files.clear();
				}
				if (result.getData() != null) {
					files.addAll(result.getData());
					// A full page of 20 means more may exist; a short page ends paging. When the
					// result has no data list the footer keeps its state.
					if (result.getData().size() == 20) {
						loadMoreHelper.showLoadMore();
					} else {
						loadMoreHelper.showNoMore();
					}
				}
				updateEmptyHint();
				adapter.notifyDataSetChanged();
			} else {
				// A failed later page brings the load-more button back so the user can retry.
				if (page > 1) {
					loadMoreHelper.showLoadMore();
				}
			}
		}
	}

	private void showFileOptions(GroupFileContent file) {
		FileOperateDialog dialog = new FileOperateDialog(activity, file, folder,
				new FileOperateDialog.OnDeleteListener() {

					@Override
					public void onDeleted(boolean success,
							GroupFileContent file) {
						((GroupFilePicListActivity)activity).fileChanged = true;
						// Removes the file from the shared list and flags the host activity, which
						// must be a GroupFilePicListActivity, that files changed.
						files.remove(file);
						adapter.notifyDataSetChanged();
						updateEmptyHint();
					}
				});
		dialog.show();
	}

	private void updateEmptyHint() {
		if (files == null || files.isEmpty()) {
			emptyHint.setVisibility(View.VISIBLE);
		} else {
			emptyHint.setVisibility(View.INVISIBLE);
		}
	}

	private boolean hasFilter(){
		return !filterText.startsWith("");
	}
	
	private String getFilterText(){
		return filterText.replaceFirst("", "");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result from a REQUEST_CODE_FILE_LIST screen with RESULT_OK reloads the list from page
		// 1.
		if(requestCode == AppConstants.REQUEST_CODE_FILE_LIST && resultCode == Activity.RESULT_OK){
			listView.refresh();
		}
	}
	
}
