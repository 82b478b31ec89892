/*
 * Keeps work records in load order and regroups them into day sections through JobSectionConfig
 * whenever the list changes. setRecords starts over, addRecords appends a page and removeRecord
 * drops by id, and all three rebuild the sections. Comment counts that come back from a record's
 * detail are kept in commentCounts. When a row is drawn, they override the count taken from the
 * record's own comment list.
 */
package com.jalvenix.base.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.JobSectionConfig;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.WorkRecordListContent.WorkRecordItemContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Work records in sections by day, newest first: author, text, customer, likes and comments. A row
 * opens the record (request 63, which answers with its likes and comment count, or 57 when it was
 * deleted).
 */
public class WorkRecordListAdapter extends JobSectionConfig {

	private final Activity activity;
	private final ArrayList<WorkRecordItemContent> records = new ArrayList<WorkRecordItemContent>();
	/**
	 * Maps a record id to the comment count text from updateRecord. Only setRecords clears it, so
	 * entries survive addRecords and removeRecord.
	 */
	private final HashMap<String, String> commentCounts = new HashMap<String, String>();

	public WorkRecordListAdapter(Activity activity) {
		this.activity = activity;
	}

	public void setRecords(List<WorkRecordItemContent> list) {
		records.clear();
		commentCounts.clear();
		addRecords(list);
	}

	public void addRecords(List<WorkRecordItemContent> list) {
		if (list != null) {
			records.addAll(list);
		}
		rebuild();
	}

	/** The id of the oldest record shown ("" when none): the next page starts after it. */
	public String getLastRecordId() {
		// Relies on records keeping load order, with each page appended after the last.
		return records.isEmpty() ? "" : records.get(records.size() - 1).getId();
	}

	public void removeRecord(String recordId) {
		// Walks backwards so a removal does not skip the next entry, and every record with that id
		// goes.
		for (int i = records.size() - 1; i >= 0; i--) {
			if (records.get(i).getId().equals(recordId)) {
				records.remove(i);
			}
		}
		rebuild();
	}

	/** The record came back from its detail: its likes, and (when it changed) its comment count. */
	public void updateRecord(String recordId, ArrayList<String> evaluations, String commentCount) {
		for (WorkRecordItemContent record : records) {
			// A null evaluations list leaves the likes as they were.
			if (record.getId().equals(recordId) && evaluations != null) {
				record.setEvaluations(evaluations);
			}
		}
		if (commentCount != null) {
			commentCounts.put(recordId, commentCount);
		}
		// Only redraws without rebuilding, since neither change moves a record to another day.
		notifyDataSetChanged();
	}

	private void rebuild() {
		clearSections();
		String day = null;
		List<Object> items = null;
		for (WorkRecordItemContent record : records) {
			// The first ten characters, the yyyy-MM-dd part, name the day; shorter text is used
			// whole.
			String created = record.getCreated().length() >= 10 ? record.getCreated().substring(0, 10) : record.getCreated();
			// A section starts only when the day differs from the previous record's, so records
			// must arrive grouped by day. A day that comes back after another day gets a second
			// section.
			if (!created.equals(day)) {
				day = created;
				items = new ArrayList<Object>();
				addSection(day, items, day);
			}
			items.add(record);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getHeaderView(int position, View convertView) {
		TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
		header.setText(((JobSection) getItem(position)).getTitle());
		return header;
	}

	@Override
	public View getItemView(int position, View convertView) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.listarray_crm_work_record_item, null);
			convertView.setTag(R.id.record_content);
		}
		// The likes and comments line counts evaluations. It takes the comment count from
		// commentCounts when updateRecord stored one, and otherwise the size of the record's
		// comments list; 3 likes and 2 comments read "3赞 2评论".
		final WorkRecordItemContent record = (WorkRecordItemContent) getItem(position);
		((TextView) convertView.findViewById(R.id.record_title)).setText(record.getNickname());
		((TextView) convertView.findViewById(R.id.record_content)).setText(record.getContent());
		((TextView) convertView.findViewById(R.id.record_time)).setText(UiUtils.formatTime(record.getCreated()));
		((TextView) convertView.findViewById(R.id.record_customer_text)).setText(record.getCustomer_name());
		((TextView) convertView.findViewById(R.id.record_zan_user_text)).setText(
				(record.getEvaluations() == null ? 0 : record.getEvaluations().size()) + "赞 "
						+ (commentCounts.containsKey(record.getId()) ? commentCounts.get(record.getId())
								: String.valueOf(record.getComments() == null ? 0 : record.getComments().size())) + "评论");
		// Set on each bind so a recycled row opens the record it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openRecord(activity, record.getId());
			}
		});
		return convertView;
	}
}
