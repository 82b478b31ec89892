/*
 * Searches the server's tasks for the keyword with a SearchTask on BaseRequestTask.EXECUTOR and
 * collects each page's results in items for TaskAdapter. A null items means no search has finished
 * for the current keyword; an empty list means a search found nothing. The task field is non-null
 * only while a request runs. onQueryChanged cancels any running request and starts page 1, and the
 * load-more footer asks for the next page only when the page is idle. refresh syncs the keyword
 * with SearchActivity's.
 */
package com.jalvenix.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.SearchActivity;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.LoadMoreController2;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * The task page of the search: the tasks on the server whose text holds the keyword, 20 a page.
 */
public class TaskSearchPage extends SearchActivity.SearchPage {
	private static final int PAGE_SIZE = 20;

	/**
	 * An empty keyword means no search is made.
	 */
	private String keyword = "";
	private LoadingView loading;
	private RelativeLayout initRoot;
	private ListView list;
	private TextView resultHint;
	private LoadMoreController2 pageLoader;
	private final TaskAdapter adapter = new TaskAdapter();
	private ArrayList<JobItemContent> items = null;
	private SearchTask task = null;
	/**
	 * The next page to ask for; it is set only after a page loads successfully.
	 */
	private int pageNumber = 1;

	@Override
	public void init(GroupsBaseActivity activity, Object keyword, int pageIndex, TabPagerAdapter pager) {
		super.bindActivity(activity, pageIndex, pager);
		this.keyword = (String) keyword;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_search, container, false);
		loading = (LoadingView) view.findViewById(R.id.wait_loading);
		loading.setVisibility(View.INVISIBLE);
		initRoot = (RelativeLayout) view.findViewById(R.id.page_search_init_root);
		list = (ListView) view.findViewById(R.id.page_search_list);
		resultHint = (TextView) view.findViewById(R.id.page_search_result_hint);
		pageLoader = new LoadMoreController2(activity, list, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts no second request while one runs, and none before a first page has
				// loaded.
				if (task == null && items != null) {
					task = new SearchTask(pageNumber);
					task.executeOnExecutor(BaseRequestTask.EXECUTOR);
				}
			}
		});
		list.setAdapter(adapter);
		return view;
	}

	@Override
	public void refresh(boolean reset) {
		String current = ((SearchActivity) activity).getKeyword();
		// A refresh that is not a reset picks up a keyword changed in the host and drops the old
		// results, so the check below starts a new search. A reset only updates the hint.
		if (!reset && !current.equals(keyword)) {
			items = null;
			keyword = current;
		}
		if (!reset && items == null) {
			onQueryChanged(keyword);
		} else {
			updateEmptyHint();
		}
	}

	@Override
	public void onQueryChanged(String query) {
		keyword = query;
		items = null;
		// AsyncTask.cancel keeps the old task's onPostExecute from running, so results for an
		// outdated keyword never reach items.
		if (task != null) {
			task.cancel(true);
			task = null;
		}
		// With items null the adapter counts 0, so the old rows vanish at once.
		adapter.notifyDataSetChanged();
		// Before the view exists there is no search; items stays null, so a later refresh starts
		// it.
		if (!keyword.equals("") && list != null) {
			task = new SearchTask(1);
			task.executeOnExecutor(BaseRequestTask.EXECUTOR);
		}
	}

	public int getResultCount() {
		return items == null ? 0 : items.size();
	}

	private void updateEmptyHint() {
		if (resultHint != null) {
			resultHint.setText(items != null && items.isEmpty() ? "没有找到相关任务" : "");
			resultHint.setVisibility(items != null && items.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	private class SearchTask extends AsyncTask<Void, Void, JobListContent> {
		private final int page;

		SearchTask(int page) {
			this.page = page;
		}

		@Override
		protected void onPreExecute() {
			// The first page shows the full-page loader over the results area; later pages show
			// the list footer's loading state.
			if (page == 1) {
				loading.setVisibility(View.VISIBLE);
				initRoot.setVisibility(View.INVISIBLE);
			} else {
				pageLoader.showLoading();
			}
		}

		@Override
		protected JobListContent doInBackground(Void... params) {
			UserProfile user = UserSession.getUserProfile();
			// Without a stored user profile no request is made and null is passed on.
			return user == null ? null : ApiClient.searchJobs(user.getId(), user.getToken(), keyword, page);
		}

		@Override
		protected void onPostExecute(JobListContent result) {
			// Cleared first, so the load-more footer can start the next request.
			task = null;
			loading.setVisibility(View.INVISIBLE);
			initRoot.setVisibility(View.VISIBLE);
			pageLoader.hideLoadMore();
			if (UiUtils.checkResult(result, activity, false)) {
				// Page 1 starts a fresh list and later pages append to it; a failed page leaves
				// items unchanged.
				if (page == 1) {
					items = new ArrayList<JobItemContent>();
				}
				// Missing data counts as an empty page.
				ArrayList<JobItemContent> found = result.getData() == null ? new ArrayList<JobItemContent>() : result.getData();
				items.addAll(found);
				pageNumber = page + 1;
				// Only a full page of 20 shows the footer again; a page of 7 leaves it hidden,
				// since it was hidden above.
				if (found.size() == PAGE_SIZE) {
					pageLoader.showLoadMore();
				}
			}
			// Runs on failure too, so the hint and rows always match the current items.
			updateEmptyHint();
			adapter.notifyDataSetChanged();
		}
	}

	private class TaskAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.listarray_search_task, null);
			}
			JobItemContent job = items.get(position);
			((TextView) convertView.findViewById(R.id.search_task_title)).setText(job.getContent());
			((TextView) convertView.findViewById(R.id.search_task_info)).setText(job.getNickname() + " " + job.getCreated());
			return convertView;
		}
	}
}
