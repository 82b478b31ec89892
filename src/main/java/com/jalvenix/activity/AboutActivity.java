/*
 * Shows a fixed about screen: the title bar's back button closes it, the title is the about
 * string, and the version view shows "V" followed by the build's version name.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gardatra.groups.BuildConfig;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

/**
 * About the app (openAbout): its name and version.
 */
public class AboutActivity extends GroupsBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Back in the title bar only finishes this screen and returns to whatever opened it.
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText(getString(R.string.start_about));
		((TextView) findViewById(R.id.about_version)).setText("V" + BuildConfig.VERSION_NAME);
	}
}
