/*
 * Builds a small layout in code and starts a LocationBase when created. Each location update
 * stores the position, shows its coordinates and fills the name field with the address, but only
 * while the field is empty. Confirming returns latitude and longitude as strings plus the trimmed
 * name. Updates are stopped in onDestroy.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.LocationBase;
import com.jalvenix.base.UiUtils;
import com.gardatra.groups.GroupsBaseActivity;

/**
 * Adds an office to an attendance rule: where the phone is now, under a name (the address found,
 * which may be edited). "确定" gives back INTENT_LOCATION_LAT_KEY, _LONG_KEY and _NAME_KEY; the
 * latitude is "" while there is no position yet.
 */
public class AddLocationActivity extends GroupsBaseActivity {
	private LocationBase locating;
	private LocationBase.LocationContent position;
	private TextView positionText;
	private EditText nameEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		positionText = new TextView(this);
		positionText.setText("定位中");
		root.addView(positionText);
		nameEdit = new EditText(this);
		nameEdit.setHint("地点名称");
		root.addView(nameEdit);
		Button done = new Button(this);
		done.setText("确定");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until the first location callback, position is null, so confirming only shows a
				// toast and the screen stays open.
				if (position == null) {
					UiUtils.showToast("定位失败，请稍后再试", 10);
					return;
				}
				Intent data = new Intent();
				// The coordinates are made strings by concatenating with "", so callers read them
				// with getStringExtra.
				data.putExtra("INTENT_LOCATION_LAT_KEY", "" + position.getLatitude());
				data.putExtra("INTENT_LOCATION_LONG_KEY", "" + position.getLongitude());
				data.putExtra("INTENT_LOCATION_NAME_KEY", nameEdit.getText().toString().trim());
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
		root.addView(done);
		setContentView(root);
		locating = new LocationBase(this, true, false, false, new LocationBase.LocationListener() {
			@Override
			public void onLocation(LocationBase.LocationContent content, boolean fixed) {
				position = content;
				positionText.setText(content.getLatitude() + ", " + content.getLongitude());
				// The address is filled in only while the field is empty, so a later update does
				// not overwrite a name the user typed.
				if (nameEdit.getText().length() == 0) {
					nameEdit.setText(content.getAddress());
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stops location updates so the listener no longer writes to this screen's views once it
		// is destroyed.
		locating.stop();
		super.onDestroy();
	}
}
