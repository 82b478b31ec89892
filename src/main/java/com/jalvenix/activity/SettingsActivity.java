/*
 * Registers itself as the one click listener for the back button and the four rows; onClick sends
 * each id either to finish or to an ActivityNavigator screen.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

/**
 * The settings of the Me tab (openSettings): the company's message setting, the mute hours, the
 * reminder sounds and the password.
 */
public class SettingsActivity extends GroupsBaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(this);
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText(getString(R.string.start_settings));
		findViewById(R.id.settings_message).setOnClickListener(this);
		findViewById(R.id.settings_mute).setOnClickListener(this);
		findViewById(R.id.settings_sound).setOnClickListener(this);
		findViewById(R.id.settings_password).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id, and an id not listed does nothing. The mute row opens
		// openUseHabit and the password row opens openSafetyPrivacy, so row ids and target names
		// do not match one to one.
		int id = v.getId();
		if (id == R.id.groups_titlebar_left_btn) {
			finish();
		} else if (id == R.id.settings_message) {
			ActivityNavigator.openCompanyAdmin(this);
		} else if (id == R.id.settings_mute) {
			ActivityNavigator.openUseHabit(this);
		} else if (id == R.id.settings_sound) {
			ActivityNavigator.openRemind(this);
		} else if (id == R.id.settings_password) {
			ActivityNavigator.openSafetyPrivacy(this);
		}
	}
}
