/*
 * Feeds an ExpandableListView from a list of department boards, one group each. A group's children
 * are its works first and its free users after them. A child position below the work count indexes
 * works, and the rest index users once that count is subtracted. Group and child rows are plain
 * padded TextViews built in code. Member names come from DataService, with the raw user id shown
 * when no user is found.
 */
package com.jalvenix.base.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.content.DepartmentWorkBoardContent.WorkBoardContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.WorksInOneDayContent;
import com.jalvenix.service.DataService;

import java.util.ArrayList;

/**
 * The work board by department: each group row names the department with how many of its
 * members work now; under it, the members at work (their task and minutes left), then the free
 * ones.
 */
public class WorkBoardAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener {
	private final Activity activity;
	private final ExpandableListView listView;
	/**
	 * Never null, because setData swaps in an empty list for null. setData only replaces the
	 * reference and does not call notifyDataSetChanged.
	 */
	private ArrayList<WorkBoardContent> groups = new ArrayList<WorkBoardContent>();

	public WorkBoardAdapter(Activity activity, ExpandableListView listView, ArrayList<WorkBoardContent> groups) {
		this.activity = activity;
		this.listView = listView;
		setData(groups);
	}

	public void setData(ArrayList<WorkBoardContent> groups) {
		this.groups = groups == null ? new ArrayList<WorkBoardContent>() : groups;
	}

	/** Where the work was started from (web, PC or a phone); hidden when unknown. */
	public static void bindFromView(Activity activity, LinearLayout fromRoot, ImageView fromIcon, TextView fromText,
			WorksInOneDayContent work) {
		String from = work == null ? "" : work.getFrom();
		fromRoot.setVisibility(from.equals("") ? View.GONE : View.VISIBLE);
		// WEB and PC get their own labels, and any other non-empty value shows 来自手机.
		fromText.setText(from.equals("WEB") ? "来自网页" : from.equals("PC") ? "来自电脑" : "来自手机");
	}

	/**
	 * A null list counts as 0, so a department with no works or no users still gives a valid child
	 * count.
	 */
	private static int works(WorkBoardContent group) {
		return group.getWorks() == null ? 0 : group.getWorks().size();
	}

	private static int users(WorkBoardContent group) {
		return group.getUsers() == null ? 0 : group.getUsers().size();
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		WorkBoardContent group = groups.get(groupPosition);
		// 2 members working and 3 free give 5 children.
		return works(group) + users(group);
	}

	@Override
	public WorkBoardContent getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	/** A WorksInOneDayContent for a member at work, a UserInfo for a free one. */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		WorkBoardContent group = groups.get(groupPosition);
		int working = works(group);
		// With 2 works, child 1 is works[1] and child 3 is users[1].
		return childPosition < working ? group.getWorks().get(childPosition) : group.getUsers().get(childPosition - working);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView, as this adapter builds; anything
		// else gets a new row.
		TextView view = convertView instanceof TextView ? (TextView) convertView : row();
		WorkBoardContent group = groups.get(groupPosition);
		String name = group.getGroup() == null ? "" : group.getGroup().getGroup_name();
		// Shows working members over all members: a department with 2 working and 3 free reads
		// "Sales (2/5)".
		view.setText(name + " (" + works(group) + "/" + (works(group) + users(group)) + ")");
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : row();
		Object child = getChild(groupPosition, childPosition);
		if (child instanceof WorksInOneDayContent) {
			WorksInOneDayContent work = (WorksInOneDayContent) child;
			view.setText(name(work.getUser_id()) + ": " + work.getContent() + " (" + work.getLastMinute() + "分钟)");
		} else {
			view.setText(name(((WorkBoardContent.UserInfo) child).getUser_id()) + ": 空闲");
		}
		return view;
	}

	private String name(String userId) {
		GroupInfoContent.GroupUser user = DataService.getInstance().getGroupUser(userId);
		// Falls back to the raw id when DataService has no group user for it.
		return user == null ? userId : user.getNickname();
	}

	private TextView row() {
		TextView view = new TextView(activity);
		// 12dp turned into pixels by the screen density, so 36 px at density 3.
		int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding);
		return view;
	}

	/** A tap on a department opens or closes it (the list's own handling). */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child reports selectable, so the list delivers child clicks.
		return true;
	}
}
