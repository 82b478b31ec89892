/*
 * A single text editor used two ways. With an INTENT_EDIT_TYPE_KEY extra, it edits the text passed
 * in INTENT_EDIT_CONTENT and returns it to the caller together with the type. Without that extra,
 * it edits the signature of the account from f.a(this).d() and stores it through account.e. An
 * optional INTENT_WORK_PLAN_TITLE extra replaces the default title.
 */
package com.jalvenix.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fsck.k9.Account;
import com.fsck.k9.f;
import com.jalvenix.base.UiUtils;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class MailSettingSignatureActivity extends GroupsBaseActivity {

	// titlebar views
	private TextView titleLeftText;
	private TextView titleRightText;

	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;

	private Account account;
	private EditText contentEdit;

	/**
	 * Replaced in onCreate by the extra, which may be null.
	 */
	private String editContent = "";
	private String editType;
	private String planTitle;

	@Override
	public void onRefresh(boolean forceUpdate) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_setting_signature);
		this.editContent = getIntent().getStringExtra("INTENT_EDIT_CONTENT");
		this.editType = getIntent().getStringExtra("INTENT_EDIT_TYPE_KEY");
		this.planTitle = getIntent().getStringExtra("INTENT_WORK_PLAN_TITLE");

		this.account = f.a(this).d();
		initViews();
	}

	private void initViews() {
		this.titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		this.titleLeftText.setText("签名");
		// The plan title overrides the default title only when it is non-empty.
		if (!TextUtils.isEmpty(this.planTitle)) {
			this.titleLeftText.setText(this.planTitle);
		}
		this.titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		this.titleRightText.setText("确定");

		this.titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		this.titleLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		this.titleRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The trimmed text is returned or stored even when empty.
				String content = contentEdit.getText().toString().trim();

				// if edit signature for something
				if (!TextUtils.isEmpty(editType)) {
					Intent intent = new Intent();
					intent.putExtra("INTENT_EDIT_CONTENT", content);
					intent.putExtra("INTENT_PROJECT_TYPE", editType);
					setResult(RESULT_OK, intent);
				} else{
					if(account != null){
						account.e(content);
					}
				}
				finish();
			}
		});

		// The editor reuses the view id setup_mail_incoming_account_name from this screen's
		// layout.
		this.contentEdit = (EditText) findViewById(R.id.setup_mail_incoming_account_name);
		// Any non-null type, even an empty one, gets the 180 dp box and the passed text. Otherwise
		// the account's current signature is loaded.
		if (this.editType != null) {
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)contentEdit.getLayoutParams();
			param.height = UiUtils.dpToPx(180.0F);
			
			contentEdit.setText(editContent);
			// Places the cursor after the loaded text.
			contentEdit.setSelection(contentEdit.getText().toString().length());
		}else if(this.account != null){
			this.contentEdit.setText(account.i());
			contentEdit.setSelection(contentEdit.getText().toString().length());
		}

	}
}
