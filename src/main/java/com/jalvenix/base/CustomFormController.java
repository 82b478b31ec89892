/*
 * Builds one vertical row per form field inside contentRoot and keeps each field's value in step
 * with its widget. build appends rows in the order of items. A text box copies every edit into the
 * field's value and value_name. A user field records itself in pickingItem before opening the
 * picker, so onActivityResult knows which field to fill. After a pick the whole layout is cleared
 * and rebuilt from items, so the row shows names taken from the updated values.
 */
package com.jalvenix.base;

import java.util.ArrayList;
import java.util.HashMap;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ShenpiCustomItemContent;

/**
 * Draws form fields into a LinearLayout, one row per field tagged with its field: a label and,
 * for an editable field, a text box that writes into the field's value, or for a user field
 * (type "24") a row that opens the colleague picker. Read-only fields show their value.
 */
public class CustomFormController {

	/**
	 * Only results that carry this request code are treated as the colleague picker's answer.
	 */
	private static final int REQUEST_USERS = 36;

	private final Activity activity;
	private final ArrayList<ShenpiCustomItemContent> items;
	private final LinearLayout contentRoot;
	/**
	 * The user field whose picker is open, set on tap and read when the result arrives; it is
	 * never cleared, so a later result with the same request code fills the same field again.
	 */
	private ShenpiCustomItemContent pickingItem;

	public CustomFormController(Activity activity, ApplicationConfigItem appConfig, ArrayList<ShenpiCustomItemContent> items,
			HashMap<String, Object> formContext, LinearLayout contentRoot, ScrollView scrollView) {
		this.activity = activity;
		this.items = items;
		this.contentRoot = contentRoot;
	}

	/** A field holding the rows of a sub-table (type "26"). */
	public static boolean isArrayItem(ShenpiCustomItemContent item) {
		return item.getValue() != null && "26".equals(item.getValue().getType());
	}

	/** A field holding files or pictures (type "4" or "19"). */
	public static boolean isFileItem(ShenpiCustomItemContent item) {
		return item.getValue() != null && ("4".equals(item.getValue().getType()) || "19".equals(item.getValue().getType()));
	}

	/**
	 * Appends rows without clearing first, so calling build twice duplicates them;
	 * onActivityResult clears contentRoot before it rebuilds.
	 */
	public void build() {
		for (ShenpiCustomItemContent item : items) {
			contentRoot.addView(buildRow(item));
		}
	}

	private View buildRow(final ShenpiCustomItemContent item) {
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setTag(item);
		TextView label = new TextView(activity);
		label.setText(item.getName());
		row.addView(label);
		// The read-only check comes first, so a user field that can't be edited shows getShowValue
		// instead of opening the picker.
		if (!item.isCan_edit()) {
			TextView value = new TextView(activity);
			value.setText(item.getShowValue());
			row.addView(value);
		} else if ("24".equals(item.getValue().getType())) {
			final TextView picked = new TextView(activity);
			picked.setHint(item.getHint());
			picked.setText(UiUtils.getUserNames(item.getValue().getValues()));
			picked.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickingItem = item;
					ActivityNavigator.openUserPicker(activity, 0, null, item.getValue().getValues());
				}
			});
			row.addView(picked);
		} else {
			EditText edit = new EditText(activity);
			edit.setHint(item.getHint());
			edit.setText(item.getValue().getValue());
			edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Each change writes the whole text into both value and value_name, so the
					// model is current without a separate save step.
					item.getValue().setValue(s.toString());
					item.getValue().setValue_name(s.toString());
				}
			});
			row.addView(edit);
		}
		return row;
	}

	public void onTouchEvent(MotionEvent event) {
	}

	/** The colleague picker's answer fills the field that opened it. */
	@SuppressWarnings("unchecked")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_USERS || data == null || pickingItem == null) {
			return;
		}
		// The picker's selection arrives under this key as a serialized list of GroupUser.
		ArrayList<GroupUser> users = (ArrayList<GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
		if (users == null) {
			return;
		}
		ArrayList<String> ids = new ArrayList<String>();
		for (GroupUser user : users) {
			ids.add(user.getUser_id());
		}
		pickingItem.getValue().setValues(ids);
		// The first picked id also becomes the plain value: picking users 7 and 9 gives values [7,
		// 9] and value 7, while picking nobody leaves value as "".
		pickingItem.getValue().setValue(ids.isEmpty() ? "" : ids.get(0));
		// The rows are rebuilt to show the picked names; text typed in other boxes survives
		// because it was already written into items.
		contentRoot.removeAllViews();
		build();
	}
}
