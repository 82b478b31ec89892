/*
 * Shows archived projects in a pull-to-refresh list, filtered by the key given as setupData's data
 * and by the deleted and hidden flags. Pulling reloads page 1 and replaces the list. The load-more
 * footer asks for the page after the items already held and appends it. Pages hold 20 items, and
 * loadTask keeps loads from overlapping.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenix.activity.GroupProjectListActivity;
import com.jalvenix.base.ProjectListAdapter;
import com.jalvenix.base.ProjectListLoader;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.custom.LoadMoreController2;
import com.ikan.utility.PullToRefreshListView;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class ArchivedProjectFragment extends SmartCoverBaseFragment{
	private GroupsBaseActivity activity2;
	private String filterKey;
	
	private PullToRefreshListView listView;
	private TextView emptyHint;
	private LoadMoreController2 refreshHelper;
	
	private ArrayList<ProjectListContent.ProjectItemContent> projects = null;
	private ProjectListAdapter adapter = null;
	private ProjectListLoader loadTask = null;
	
	private boolean includeDeleted = false;
	private boolean includeHidden = false;
	
	@Override
	public void setupData(GroupsBaseActivity activity, Object data,
			int position, TabPagerAdapter adapter) {
		super.bindActivity(activity, position, adapter);
		this.activity2 = activity;
		
		filterKey = (String)data;
	}
	
	@Override
	public void refreshData(boolean show) {
		// Data is loaded the first time through the list's own refresh; after that, only the empty
		// hint is updated.
		if (!show) {
			if (projects == null) {
				listView.startRefresh();
			} else {
				updateEmptyHint();
			}
		}
	}
	
	private void updateEmptyHint() {
		// Needs projects to be non-null; it is only called once a load has succeeded.
		if (projects.isEmpty()) {
			emptyHint.setVisibility(View.VISIBLE);
		} else {
			emptyHint.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.page_group_project_list, null);
		
		listView = (PullToRefreshListView)root.findViewById(R.id.project_list);
		emptyHint = (TextView)root.findViewById(R.id.empty_hint);
		emptyHint.setText("没有已归档的项目");
		
		adapter = new ProjectListAdapter(activity2, true);
		refreshHelper = new LoadMoreController2(activity2, listView, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadProjects(false);
			}
		});
		
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				loadProjects(true);
			}
		});
		
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Reacts to either the refresh mark or the reload mark, but clears only the refresh mark.
		if (activity2.getRefreshPageIndex() == this.pageIndex || activity2.getReloadPageIndex() == pageIndex) {
			activity2.clearRefreshPageIndex();
			refreshData(false);
		}
	}
	
	private void loadProjects(final boolean refresh) {
		// A request made while a load is running is dropped, whether it comes from a pull or from
		// the footer.
		if (loadTask == null) {
			int nextPage = 1;
			if (!refresh) {
				int total = projects.size();
				// Pages are 20 items, so holding 40 asks for page 3.
				nextPage = total/20 + 1;
			}
			// isTag is true only with an empty filter key and both flags off.
			boolean isTag = filterKey.equals("") && !includeDeleted && !includeHidden;
			loadTask = new ProjectListLoader(filterKey, nextPage, true, isTag, includeDeleted, includeHidden,
					new ProjectListLoader.ProjectListListener() {
				
				@Override
				public void onStart() {
					if (!refresh) {
						refreshHelper.showLoading();
					}
					
					emptyHint.setVisibility(View.INVISIBLE);
				}
				
				@Override
				public void onLoaded(boolean ok, ArrayList<ProjectListContent.ProjectItemContent> responseItems) {
					// Cleared before anything else so a new load can start even after a failure.
					loadTask = null;
					listView.onRefreshComplete();
					if (ok) {
						if (projects == null) {
							projects = new ArrayList<ProjectListContent.ProjectItemContent>();
						}
						
						// A refresh replaces the list; load-more appends to it.
						if (refresh) {
							projects.clear();
						}
						
						projects.addAll(responseItems);
						
						// a full page means more may follow
						if (responseItems.size() == 20) {
							refreshHelper.showLoadMore();
						} else {
							refreshHelper.showNoMore();
						}
						
						// The count is reported only for the unfiltered list inside
						// GroupProjectListActivity.
						if (filterKey.equals("") && activity2 instanceof GroupProjectListActivity) {
							((GroupProjectListActivity)activity2).setProjectCount(projects.size());
						}
						
						adapter.setData(projects);
						updateEmptyHint();
					} else {
						// A failed load-more brings the footer back for a retry; a failed refresh
						// leaves the list as it was.
						if (!refresh) {
							refreshHelper.showLoadMore();
						}
					}
				}
			});
			loadTask.start();
		}
	}
	
	public void refresh() {
		listView.startRefresh();
	}
	
	/**
	 * Does not reload by itself. The flags apply to the next loadProjects, for example after
	 * calling refresh().
	 */
	public void setFilters(boolean includeDeleted, boolean includeHidden) {
		this.includeDeleted = includeDeleted;
		this.includeHidden = includeHidden;
	}
}
