/*
 * Lists a day's log records, with an optional first row that joins the project names. The projects
 * string decides whether that row exists. offset() is 1 when the string is non-empty, and it
 * shifts every record position by one in getCount, getItem and getView. The setData form without
 * project info clears that row.
 */
package com.jalvenix.base.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.UserLogDetailContent.LogItemContent;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The work records of a day's log, one row each (who, what, when); a department's log starts with
 * a row naming the projects the records belong to. A record opens its detail.
 */
public class LogListAdapter extends BaseAdapter {
	private final Activity activity;
	private final ArrayList<LogItemContent> records = new ArrayList<LogItemContent>();
	/**
	 * Never null, since both setData forms assign a string, so offset() can call equals on it.
	 */
	private String projects = "";

	public LogListAdapter(Activity activity) {
		this.activity = activity;
	}

	public void setData(List<String> projectInfo, List<LogItemContent> list) {
		// ["A","B"] becomes "A, B". An empty list joins to "", which hides the project row just as
		// null does.
		projects = projectInfo == null ? "" : android.text.TextUtils.join(", ", projectInfo);
		setRecords(list);
	}

	public void setData(List<LogItemContent> list) {
		projects = "";
		setRecords(list);
	}

	private void setRecords(List<LogItemContent> list) {
		records.clear();
		if (list != null) {
			records.addAll(list);
		}
		notifyDataSetChanged();
	}

	private int offset() {
		return projects.equals("") ? 0 : 1;
	}

	@Override
	public int getCount() {
		return records.size() + offset();
	}

	@Override
	public Object getItem(int position) {
		// When the project row is shown, position 0 gives the joined project String rather than a
		// record, so callers must check the type.
		return position < offset() ? projects : records.get(position - offset());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.listarray_log_record, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.log_record_name);
		TextView content = (TextView) convertView.findViewById(R.id.log_record_content);
		TextView time = (TextView) convertView.findViewById(R.id.log_record_time);
		if (position < offset()) {
			name.setText("项目");
			content.setText(projects);
			time.setText("");
			// The project row is not clickable; clearing the listener stops a recycled record row
			// from opening its old record.
			convertView.setOnClickListener(null);
			return convertView;
		}
		final LogItemContent record = records.get(position - offset());
		name.setText(record.getNickname());
		content.setText(record.getContent());
		time.setText(UiUtils.formatTime(record.getCreated()));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openRecord(activity, record.getId());
			}
		});
		return convertView;
	}
}
