/*
 * Shows each form field of items in root, one block per field. A field whose value carries files
 * gets a title plus a read-only attachment strip; any other field gets a setting cell whose text
 * comes from valueText. render rebuilds root from scratch on each call, so it can be called again
 * after items change.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.jalvenix.service.DataService;

import java.util.ArrayList;

/**
 * Renders the fields of a configured form (a template application, a table-app record) into root:
 * one cell per field with its value, its picked names or colleagues, or its files.
 */
public class ApplicationCustomItemsManager {

	private final Activity activity;
	private final String appId;
	private final Object appContent;
	private final ArrayList<ShenpiCustomItemContent> items;
	private final ActivityHelper helper;
	private final LinearLayout root;

	public ApplicationCustomItemsManager(Activity activity, String appId, Object appContent,
			ArrayList<ShenpiCustomItemContent> items, ActivityHelper helper, LinearLayout root) {
		this.activity = activity;
		this.appId = appId;
		this.appContent = appContent;
		this.items = items;
		this.helper = helper;
		this.root = root;
	}

	/**
	 * Root is cleared before the null check, so a null list leaves root empty rather than showing
	 * stale cells.
	 */
	public void render() {
		root.removeAllViews();
		if (items == null) {
			return;
		}
		for (ShenpiCustomItemContent item : items) {
			ShenpiCustomValueContent value = item.getValue();
			// A field with a non-empty file list is shown as attachments instead of text; a null
			// or empty list falls through to a plain cell.
			if (value != null && value.getFiles() != null && !value.getFiles().isEmpty()) {
				TextView title = new TextView(activity);
				title.setText(item.getName());
				root.addView(title);
				HorizontalScrollView scroll = new HorizontalScrollView(activity);
				LinearLayout pictures = new LinearLayout(activity);
				scroll.addView(pictures);
				LinearLayout files = new LinearLayout(activity);
				files.setOrientation(LinearLayout.VERTICAL);
				root.addView(scroll);
				root.addView(files);
				// The strip is read-only (editable false, no listener), so a tap opens a picture
				// or file, or plays a voice recording, instead of reporting a removal.
				new AttachmentManager(activity, false, scroll, pictures, files, helper, null).setFiles(value.getFiles());
			} else {
				ApplicationCustomerSettingItemView cell = new ApplicationCustomerSettingItemView(activity);
				cell.setup(0, item.getName(), item.getHint(), "");
				cell.setTextContent(valueText(value));
				// The tag lets code that walks root's children get back the field that a cell
				// shows.
				cell.setTag(item);
				root.addView(cell);
			}
		}
	}

	/** What a value shows: its name, its plain value, or its list (colleagues by nickname). */
	private String valueText(ShenpiCustomValueContent value) {
		if (value == null) {
			return "";
		}
		if (!value.getValue_name().equals("")) {
			return value.getValue_name();
		}
		if (!value.getValue().equals("")) {
			return value.getValue();
		}
		// With no name and no plain value, the list is joined with ", " and each entry is looked
		// up as a colleague id: known ids show their nickname and unknown ones show the raw entry.
		// For example, two ids where only the first is known give "nickname1, id2".
		StringBuilder text = new StringBuilder();
		if (value.getValues() != null) {
			for (String one : value.getValues()) {
				GroupUser user = DataService.getInstance().getGroupUser(one);
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(user == null ? one : user.getNickname());
			}
		}
		return text.toString();
	}
}
