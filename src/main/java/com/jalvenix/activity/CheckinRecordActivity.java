/*
 * Shows the one punch passed in the intent as its time, its note and its photo; when no punch
 * arrives, the screen closes at once.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvenix.content.CheckinListContent.CheckinItemContent;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

/**
 * One punch made with a photo and no position: its time, note and photo.
 */
public class CheckinRecordActivity extends GroupsBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkin_record);
		CheckinItemContent item = (CheckinItemContent) getIntent().getSerializableExtra("INTENT_CHECK_IN_ITEM_KEY");
		if (item == null) {
			// Closing before any view is filled means the text and photo lookups below never run
			// on a null item.
			finish();
			return;
		}
		((TextView) findViewById(R.id.checkin_record_time)).setText(item.getTime());
		((TextView) findViewById(R.id.checkin_record_remark)).setText(item.getRemark());
		// Without a file path the photo view is left untouched.
		if (item.getFile() != null) {
			ImageLoader.getInstance().display(item.getFile(), (ImageView) findViewById(R.id.checkin_record_photo), null, null);
		}
	}
}
