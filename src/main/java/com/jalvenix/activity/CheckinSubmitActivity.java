/*
 * Shows the photo at the path given in the intent and a note field prefilled from the intent. On
 * the button, it writes the path and the trimmed note into the prepared punch and hands that punch
 * to a CheckinSubmitter. If the answer passes the result check, the punch the server returns is
 * cached in the data service and is the object sent back. If the answer fails the check, the
 * screen stays open so the user can try again.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CheckinContent;
import com.jalvenix.content.CheckinListContent.CheckinItemContent;
import com.jalvenix.request.CheckinSubmitter;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

/**
 * A check-in with a photo (taken away from the office): the photo, a note, and the punch the
 * caller prepared. Once the server has it, the stored punch goes back (RESULT_OK, to the caller's
 * request 77) in INTENT_CHECK_IN_SUBMIT_DATA_KEY.
 */
public class CheckinSubmitActivity extends GroupsBaseActivity {
	private CheckinItemContent item;
	private String photoPath;
	private EditText remarkEdit;
	/**
	 * Set only while a send is in flight, so it also acts as the guard against a second tap
	 * sending the punch twice.
	 */
	private CheckinSubmitter submitter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkin_submit);
		item = (CheckinItemContent) getIntent().getSerializableExtra("INTENT_CHECK_IN_ITEM_KEY");
		photoPath = getIntent().getStringExtra("INTENT_CHECK_IN_PHOTO_KEY");
		remarkEdit = (EditText) findViewById(R.id.checkin_submit_remark);
		String remark = getIntent().getStringExtra("INTENT_CHECK_IN_REMARK_KEY");
		if (remark != null) {
			remarkEdit.setText(remark);
		}
		((ImageView) findViewById(R.id.checkin_submit_photo)).setImageBitmap(BitmapFactory.decodeFile(photoPath));
		findViewById(R.id.checkin_submit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		// A tap during a send, or on a screen opened without a punch, does nothing.
		if (submitter != null || item == null) {
			return;
		}
		item.setFile(photoPath);
		// Trimmed, so a note of only spaces goes out as empty.
		item.setRemark(remarkEdit.getText().toString().trim());
		submitter = new CheckinSubmitter(item);
		submitter.setListener(new RequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(BaseContent result) {
				// Cleared before the result check, so the button works again after a failed send.
				submitter = null;
				if (UiUtils.checkResult(result, CheckinSubmitActivity.this, true)) {
					// The cached and returned punch is the server's stored copy, not the local
					// item that was sent.
					CheckinItemContent stored = ((CheckinContent) result).getData();
					DataService.getInstance().cacheCheckin(stored);
					UiUtils.showToast("打卡成功", 10);
					setResult(RESULT_OK, new Intent().putExtra("INTENT_CHECK_IN_SUBMIT_DATA_KEY", stored));
					finish();
				}
			}
		});
		submitter.execute();
	}
}
