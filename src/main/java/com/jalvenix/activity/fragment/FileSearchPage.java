/*
 * Searches the server for files by keyword, twenty per page, and lists them with a load-more
 * footer. onQueryChanged clears items and starts a FileSearchTask for page 1. Each task calls
 * ApiClient.searchFiles off the UI thread, then on the UI thread either replaces items (page 1) or
 * appends to them (later pages). The pageNumber field holds the next page to request; it advances
 * only when a full page arrives, and a footer click starts that page when no task is running.
 * Tapping a row opens a file dialog whose delete callback drops the file from the list.
 */
package com.jalvenix.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.SearchActivity;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.FileSearchContent;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.FileOperateDialog;
import com.jalvenix.custom.FileOperateDialog.OnDeleteListener;
import com.jalvenix.custom.KeyValueAdapter;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class FileSearchPage extends SearchActivity.SearchPage {
	private String keyword;

	private LayoutInflater inflater = null;
	private LoadingView loading;
	private RelativeLayout initRoot;
	private FileSearchAdapter adapter;
	private ListView list;
	private TextView resultHint;
	/**
	 * Footer controller that shows loading and offers the next page.
	 */
	private LoadMoreController2 pageLoader = null;

	/**
	 * null until page 1 arrives; an empty list after a page 1 with no files, which shows the hint.
	 */
	private ArrayList<GroupFileContent> items = null;
	private FileSearchTask task = null;
	/**
	 * Next page the footer will request; starts at 1 and grows by one after each full page.
	 */
	private int pageNumber = 1;

	@Override
	public void init(GroupsBaseActivity activity, Object keyword,
			int pageIndex, TabPagerAdapter pager) {
		super.bindActivity(activity, pageIndex, pager);
		this.keyword = (String) keyword;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.activity.getRefreshPage() == this.pageIndex) {// 显示出来的页面才进行刷新
			this.activity.clearRefreshPage();
			this.refresh(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onQueryChanged(String query) {
		this.keyword = query;
		this.items = null;
		if (this.task != null) {
			// The cancelled task's onPostExecute does not run, so its response cannot overwrite
			// the new search's items.
			this.task.cancel(true);
		}
		this.adapter.notifyDataSetChanged();
		if (!this.keyword.equals("")) {
			// A new query always starts from page 1, which replaces items.
			this.task = new FileSearchTask(1);
			this.task.executeOnExecutor(BaseRequestTask.EXECUTOR);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View contentView = this.inflater.inflate(R.layout.page_search,
				container, false);
		this.bindViews(contentView);
		if (this.adapter == null) {
			this.adapter = new FileSearchAdapter();
		}
		this.list.setAdapter(adapter);
		return contentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void refresh(boolean reset) {

		if (!reset
				&& !((SearchActivity) this.activity).getKeyword().equals(
						this.keyword)) {
			this.items = null;
			this.keyword = ((SearchActivity) this.activity).getKeyword();
		}
		if (!reset && this.items == null) {
			this.onQueryChanged(this.keyword);
		} else if (this.items != null) {
			this.updateEmptyHint();
		}
	}

	private void bindViews(View view) {
		this.loading = (LoadingView) view.findViewById(R.id.wait_loading);
		this.loading.setVisibility(View.INVISIBLE);
		this.initRoot = (RelativeLayout) view
				.findViewById(R.id.page_search_init_root);
		this.list = (ListView) view.findViewById(R.id.page_search_list);
		this.pageLoader = new LoadMoreController2(activity, this.list,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only one request runs at a time, and only after a first page exists;
						// items is null between a query change and its first page.
						if (task == null && items != null) {
							task = new FileSearchTask(pageNumber);
							task.executeOnExecutor(BaseRequestTask.EXECUTOR);
						}
					}
				});
		this.resultHint = (TextView) view
				.findViewById(R.id.page_search_result_hint);
	}

	private void updateEmptyHint() {
		if (this.items != null && this.items.size() == 0) {
			this.resultHint.setVisibility(View.VISIBLE);
		} else {
			this.resultHint.setVisibility(View.INVISIBLE);
		}
	}

	public class FileSearchTask extends AsyncTask<Void, Void, Void> {

		private FileSearchContent response;
		private int pageNumber;

		public FileSearchTask(int pageNumber) {
			this.pageNumber = pageNumber;
		}

		@Override
		protected void onPreExecute() {
			// Page 1 uses the full-page spinner; later pages show loading in the footer.
			if (this.pageNumber == 1) {
				loading.setVisibility(View.VISIBLE);
				initRoot.setVisibility(View.INVISIBLE);
			} else {
				pageLoader.showLoading();
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			UserProfile user = UserSession.getUserProfile();
			// With no signed-in profile no request is made and response stays null.
			if (user != null) {
				response = ApiClient.searchFiles(
						user.getId(), user.getToken(), keyword,
						pageNumber);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			task = null;
			if (this.pageNumber == 1) {
				loading.setVisibility(View.INVISIBLE);
				initRoot.setVisibility(View.VISIBLE);
			} else {
				pageLoader.hideLoading();
			}
			if (UiUtils.checkResponse(response, activity, false)) {
				// Page 1 starts a new list and later pages append to it; when the check fails,
				// items keep their prior value, which is null after a failed page 1.
				if (this.pageNumber == 1) {
					items = new ArrayList<GroupFileContent>();
					items.clear();
				}
				ArrayList<GroupFileContent> newItems = null;
				if (response.getData() != null) {
					if (response.getData().getItems() != null) {
						newItems = response.getData().getItems();
						items.addAll(newItems);
					}
				}
				// 满一页（20条）时才可加载下一页
				if (newItems != null
						&& newItems.size() == 20) {
					pageLoader.showLoadMore();
					// Example: page 1 returns 20 files, so the field becomes 2 and showLoadMore is
					// called; page 2 then returns 7, so showLoadMore is not called and the field
					// stays 2.
					FileSearchPage.this.pageNumber = this.pageNumber + 1;
				}
			}
			updateEmptyHint();
			adapter.notifyDataSetChanged();
		}
	}

	public class FileSearchAdapter extends KeyValueAdapter {

		@Override
		public int getCount() {
			// Zero rows until the first page arrives.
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
			FileViewHolder holder = null;
			if (convertView == null) {
				holder = new FileViewHolder();
				convertView = activity.getLayoutInflater().inflate(
						R.layout.user_file_listarray, null);
				holder.typeIcon = (ImageView) convertView
						.findViewById(R.id.group_file_type_icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.group_file_title);
				holder.desc = (TextView) convertView
						.findViewById(R.id.group_file_desc);
				holder.time = (TextView) convertView
						.findViewById(R.id.group_file_time);
				convertView.setTag(holder);
			} else {
				holder = (FileViewHolder) convertView.getTag();
			}

			final GroupFileContent file = (GroupFileContent) getItem(position);
			// Tapping a row opens the file dialog for that row's file.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmDelete(file);
				}
			});
			holder.title.setText(file.getTitle());

			int iconRes = AppConstants.getFileIconRes(file.getFile_url());
			holder.typeIcon
					.setImageResource(iconRes);
			String desc = "";
			// The description names the source group only when from_group_name is non-empty;
			// otherwise it shows just the uploader's nickname.
			if (!file.getFrom_group_name().equals("")) {
				desc = file.getNickname() + "在" + file.getFrom_group_name()
						+ "上传";
			} else {
				desc = file.getNickname() + "上传";
			}
			holder.desc.setText(desc);
			holder.time.setText(file.getCreated());
			return convertView;
		}

		private void confirmDelete(GroupFileContent file) {
			FileOperateDialog dialog = new FileOperateDialog(activity, file,
					new OnDeleteListener() {

						@Override
						public void onDeleted(boolean deleted,
								GroupFileContent file) {
							// Removes the same file object from items and redraws the list.
							items.remove(file);
							adapter.notifyDataSetChanged();
						}
					});
			dialog.show();
		}

		/**
		 * Child views are looked up once per inflated row and kept in the row's tag.
		 */
		public class FileViewHolder {
			ImageView typeIcon;
			TextView title;
			TextView desc;
			TextView time;
		}
	}
}
