/*
 * Shows a group's projects in a pull-to-refresh list, filling it first from projects cached by
 * DataService and then replacing them with the result of a ProjectListLoader. setupData must run
 * before onCreateView, because the view code uses the bound activity and loading uses groupId. The
 * refresh listener calls loadProjects: onStart fills the list from the cache only while projects
 * is null, and onLoaded replaces the rows, sorts them, and saves the loaded items back to
 * DataService. setFilter changes which cache and loader mode the next load uses, and loadTask
 * stays non-null while a load is running.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenix.base.ProjectListAdapter;
import com.jalvenix.base.ProjectListLoader;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.service.DataService;
import com.ikan.utility.PullToRefreshListView;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProjectListFragment extends SmartCoverBaseFragment {

    private String groupId;
    private PullToRefreshListView listView;
    private TextView emptyHint;
    //项目数据
    private ArrayList<ProjectItemContent> projects = null;
    private ProjectListAdapter adapter = null;
    /**
     * Non-null only between creating a loader in loadProjects and its onLoaded callback; other
     * methods read it to tell whether a load is in progress.
     */
    private ProjectListLoader loadTask = null;
    /**
     * Both flags are read only when a load starts, so changing them through setFilter has no
     * effect until the next refresh.
     */
    private boolean showFinished = false;
    private boolean showUrgent = false;

    public ProjectListFragment() {
    }

    @Override
    public void setupData(GroupsBaseActivity activity, Object param, int tabIndex, TabPagerAdapter tabAdapter) {
        super.bindActivity(activity, tabIndex, tabAdapter);
        // The param must be a String; an empty groupId, together with both filters off, makes
        // loadProjects request allMode and makes onStart filter the cached list.
        this.groupId = (String)param;
    }

	@Override
	public void refreshData(boolean skip) {
		// A skip of true does nothing; otherwise the first display starts the list's refresh, and
		// later displays just rebind the rows already held.
		if (!skip) {
			if (projects == null) {
				listView.startRefresh();
			} else {
				adapter.setData(projects);
				// The hint is updated only when no load is running, so the empty text does not
				// flash over a list that is about to be filled.
				if (loadTask == null) {
					updateEmptyHint();
				}
			}
		}
	}
    
    private void updateEmptyHint() {
        // Needs projects to be non-null; every caller sets or checks it first.
        if (projects.isEmpty()) {
            emptyHint.setVisibility(View.VISIBLE);
        } else {
            emptyHint.setVisibility(View.INVISIBLE);       
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arguments) {
        View view = inflater.inflate(R.layout.page_group_project_list, null);
        listView = (PullToRefreshListView) view.findViewById(R.id.project_list);
        emptyHint = (TextView) view.findViewById(R.id.empty_hint);
        emptyHint.setText("没有进行中的项目");
        // The activity field comes from bindActivity in setupData, which is why setupData has to
        // run before the view is built.
        adapter = new ProjectListAdapter(activity, false);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            
            @Override
            public void onRefresh() {
                loadProjects();
            }
        });
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Only the page that the activity marks as pending or initial reloads on resume; clearing
        // the mark first keeps other pages from also treating the refresh as theirs.
        if (activity.getPendingRefreshPage() == pageIndex || activity.getInitialPage() == pageIndex) {
        	activity.clearPendingRefresh();
        	refreshData(false);
        }
    }
    
    private void loadProjects() {
        if (loadTask == null) {
            // For example, with groupId "" and both filters off, allMode is true; setting either
            // filter or giving a real group id makes it false.
            boolean allMode = groupId.equals("") && !showFinished && !showUrgent;
            loadTask = new ProjectListLoader(groupId, 1, false, allMode, showFinished, showUrgent, new ProjectListLoader.ProjectListListener() {
                     
                @Override
                public void onStart() {
                    emptyHint.setVisibility(View.INVISIBLE);
                    // The cache fills the list only on the very first load, so later pulls keep
                    // the current rows on screen until the server answers.
                    if (projects == null) {
                        projects = new ArrayList<ProjectItemContent>();
                        if (showUrgent) {
                            projects.addAll(DataService.getInstance().getUrgentProjects());//紧急项目
                        } else if (showFinished) {
                            projects.addAll(DataService.getInstance().getFinishedProjects());
                        } else if (groupId.equals("")) {
                            List<ProjectItemContent> all = DataService.getInstance().getProjects(groupId);
                            for (ProjectItemContent project : all) {
                                // In this branch, cached projects whose is_archive value equals
                                // "1" are left out of the first display.
                                if (!project.getIs_archive().equals("1")) {
                                    projects.add(project);
                                }
                            }
                        } else {
                            projects.addAll(DataService.getInstance().getProjects(groupId));
                        }
                        Collections.sort(projects, new ProjectListContent.ProjectComparator());
                        adapter.setData(projects);
                    }
                }

                @Override
                public void onLoaded(boolean success, ArrayList<ProjectItemContent> items) {
                    // Cleared before checking success so that a failed load still lets the next
                    // pull start a new loader.
                    loadTask = null;
                    if (success) {
                        listView.onRefreshComplete();
                        // The same list instance is cleared and refilled, so the adapter and
                        // addProject keep working on one shared list.
                        projects.clear();
                        projects.addAll(items);
                        Collections.sort(projects, new ProjectListContent.ProjectComparator());
                        adapter.setData(projects);
                        updateEmptyHint();
                        // Saves the loaded items to the cache; the next first-time onStart reads
                        // from that cache.
                        DataService.getInstance().saveProjects(items);
                    } else {
                        listView.onRefreshFailed();
                    }
                }
            });
        }
        loadTask.start();
    }
    
    public void addProject(ProjectItemContent project) {
        if (projects == null) {
            projects = new ArrayList<ProjectItemContent>();
        }
        // Inserted at the top without sorting, so the new project stays first until the next load
        // re-sorts the list.
        projects.add(0, project);
        adapter.setData(projects);
        updateEmptyHint();
    }
    
    public void refresh() {
    	listView.startRefresh();
    }
    
    public void setFilter(boolean finished, boolean urgent) {
        showFinished = finished;
        showUrgent = urgent;
    }
}
