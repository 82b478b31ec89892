/*
 * Feeds a project list from its own copy of the projects. setData replaces the copy and refreshes
 * the list. getView fills a reused or newly inflated row and binds a tap that opens that project's
 * detail. The archived flag, fixed at construction, makes the count column show the status text
 * instead of "done/total", for example "12/20".
 */
package com.jalvenix.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;

import java.util.ArrayList;

/**
 * The rows of a project list: name, department and done/total tasks (archived lists show the
 * archived state instead of the progress). A tap opens the project.
 */
public class ProjectListAdapter extends BaseAdapter {
	private final GroupsBaseActivity activity;
	private final boolean archived;
	/**
	 * Starts empty, so the list shows no rows before setData.
	 */
	private ArrayList<ProjectItemContent> projects = new ArrayList<ProjectItemContent>();

	public ProjectListAdapter(GroupsBaseActivity activity, boolean archived) {
		this.activity = activity;
		this.archived = archived;
	}

	/** The open projects shown in a table list (not archived). */
	public ProjectListAdapter(GroupsBaseActivity activity, com.jalvenix.custom.UITableView list) {
		// The table list is not used; this is the same as an adapter for open projects.
		this(activity, false);
	}

	public void setData(ArrayList<ProjectItemContent> projects) {
		// A copy, so later changes to the caller's list reach the rows only through another
		// setData.
		this.projects = new ArrayList<ProjectItemContent>(projects);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return projects.size();
	}

	@Override
	public ProjectItemContent getItem(int position) {
		return projects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with no parent.
			convertView = activity.getLayoutInflater().inflate(R.layout.listarray_group_project_list, null);
		}
		final ProjectItemContent project = getItem(position);
		((TextView) convertView.findViewById(R.id.project_name)).setText(project.getTitle());
		((TextView) convertView.findViewById(R.id.group_name)).setText(project.getFrom_group_name());
		((TextView) convertView.findViewById(R.id.project_num_text)).setText(archived ? project.getProjectStatusText()
				: project.getComplete_count() + "/" + project.getTotal_count());
		// Set again on every bind, since a reused row would otherwise open the project it showed
		// before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openProjectDetail(activity, project.getId());
			}
		});
		return convertView;
	}
}
