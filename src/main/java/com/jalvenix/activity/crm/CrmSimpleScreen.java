package com.jalvenix.activity.crm;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

/**
 * What the plain CRM screens written for the router share: the title bar (back on the left, an
 * action on the right) and reading a text field.
 */
abstract class CrmSimpleScreen extends GroupsBaseActivity {

	protected void setupTitle(String title, String action, View.OnClickListener onAction) {
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText(title);
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView actionText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		View actionButton = findViewById(R.id.groups_titlebar_right_btn);
		if (action == null) {
			actionButton.setVisibility(View.GONE);
		} else {
			actionText.setText(action);
			actionButton.setOnClickListener(onAction);
		}
	}

	protected String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	protected void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text == null ? "" : text);
	}
}
