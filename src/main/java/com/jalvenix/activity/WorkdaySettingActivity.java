/*
 * Builds its screen in code: seven check boxes labelled from SettingCheckInActivity.weekdayNames,
 * plus a confirm button. Box index i stands for weekday code i + 1, so box 0 is "1" and box 6 is
 * "7". The rule from the intent, or a new one if there is none, is held in setting. Its workday
 * list is replaced on confirm and the rule is returned.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.jalvenix.content.CheckinSettingContent;
import com.gardatra.groups.GroupsBaseActivity;

import java.util.ArrayList;

/**
 * The workdays of an attendance rule: a box per weekday (Monday "1" ... Sunday "7"); "确定"
 * gives the rule back (INTENT_COMPANY_CHECKIN_TIME_KEY) with the days ticked.
 */
public class WorkdaySettingActivity extends GroupsBaseActivity {
	private CheckinSettingContent setting;
	private final CheckBox[] boxes = new CheckBox[7];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setting = getIntent().getParcelableExtra("INTENT_COMPANY_CHECKIN_TIME_KEY");
		if (setting == null) {
			setting = new CheckinSettingContent();
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < 7; i++) {
			boxes[i] = new CheckBox(this);
			boxes[i].setText(SettingCheckInActivity.weekdayNames[i]);
			// A null workday list leaves every box unticked.
			boxes[i].setChecked(setting.getWorkdays() != null && setting.getWorkdays().contains(String.valueOf(i + 1)));
			root.addView(boxes[i]);
		}
		Button done = new Button(this);
		done.setText("确定");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> workdays = new ArrayList<String>();
				for (int i = 0; i < 7; i++) {
					if (boxes[i].isChecked()) {
						// Ticking boxes 0 and 4 gives ["1", "5"]. Codes always come out in weekday
						// order, whatever order they were ticked in.
						workdays.add(String.valueOf(i + 1));
					}
				}
				setting.setWorkdays(workdays);
				// The cast makes putExtra store the rule as a Parcelable, matching
				// getParcelableExtra in onCreate.
				setResult(Activity.RESULT_OK, new Intent().putExtra("INTENT_COMPANY_CHECKIN_TIME_KEY", (android.os.Parcelable) setting));
				finish();
			}
		});
		root.addView(done);
		setContentView(root);
	}
}
