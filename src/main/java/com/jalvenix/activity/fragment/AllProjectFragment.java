/*
 * Shows the projects held by DataService in a list that cannot be pulled to refresh. onCreateView
 * builds the list, its empty hint and a ProjectListAdapter. Each refreshData call then copies the
 * current projects into a new list and hands it to that adapter, so refreshData must run only
 * after the view exists.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenix.base.ProjectListAdapter;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.service.DataService;
import com.ikan.utility.PullToRefreshListView;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

public class AllProjectFragment extends SmartCoverBaseFragment {
	
	private PullToRefreshListView projectList;
	private TextView emptyHint;
	private ProjectListAdapter adapter = null;
	
	@Override
	public void setupData(GroupsBaseActivity activity, Object content, int pageIndex, TabPagerAdapter tabPagerAdapter) {
		super.bindActivity(activity, pageIndex, tabPagerAdapter);
	}

	@Override
	public void refreshData(boolean isPullRefresh) {
		loadProjects();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_all_project, container, false);
		projectList = (PullToRefreshListView) view.findViewById(R.id.project_list);
		emptyHint = (TextView) view.findViewById(R.id.empty_hint);
		emptyHint.setText("没有进行中的项目");
		
		adapter = new ProjectListAdapter(activity, false);
		projectList.setAdapter(adapter);
		projectList.setEnableRefresh(false);
		return view;
	}
	
    private void loadProjects() {
    	ArrayList<ProjectItemContent> projects = new ArrayList<ProjectItemContent>();
    	// The adapter gets a new ArrayList holding the service's current items rather than the
    	// service's own collection.
    	projects.addAll(DataService.getInstance().getProjects());
		adapter.setData(projects);
    }
}
