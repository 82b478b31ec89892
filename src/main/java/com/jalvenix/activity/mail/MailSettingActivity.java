/*
 * Mail settings menu. It shows the current account's address and signature and links to the
 * account form in edit mode and to the signature editor. The account is read once from
 * f.a(this).d() in onCreate. onRefresh refills the two texts and styles a fixed word in the
 * signature. The result codes RESULT_OK and 61 from child screens are forwarded to this screen's
 * caller, which closes it.
 */
package com.jalvenix.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fsck.k9.Account;
import com.fsck.k9.f;
import com.jalvenix.base.ActivityNavigator;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class MailSettingActivity extends GroupsBaseActivity {

	/**
	 * The word styled in the signature. It is the same text that MailAdvancedSetupActivity appends
	 * to the default signature.
	 */
	private static final String highlightText = "推事本";
	// titlebar views
	private TextView titleLeftText;
	private LinearLayout titleLeftButton;

	private RelativeLayout accountButton;
	private RelativeLayout signatureButton;

	private TextView accountText;
	private TextView signatureText;

	private Account account;

	@Override
	public void onRefresh(boolean forceUpdate) {
		// With no account the views keep their current text, and the styling below still runs on
		// it.
		if (this.account != null) {
			this.signatureText.setText(this.account.i());
			this.accountText.setText(this.account.j());
		}
		
		// Only the first occurrence is styled. Example: in "Tom 发送自推事本" the index is 7 and the end
		// is 10, so exactly three characters get the spans.
		int index = this.signatureText.getText().toString()
				.indexOf(highlightText);
		if (index != -1) {
			String text = this.signatureText.getText().toString();
			int hightlightIndexEnd = index + highlightText.length();
			SpannableStringBuilder spannable = new SpannableStringBuilder(text);
			spannable.setSpan(new UnderlineSpan(), index, hightlightIndexEnd,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The colour is a fully opaque ARGB literal. The EXCLUSIVE_EXCLUSIVE flags keep text
			// typed at either edge outside the spans.
			spannable.setSpan(new ForegroundColorSpan(0xFF3FA9F5), index,
					hightlightIndexEnd,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			this.signatureText.setText(spannable);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_setting);

		this.account = f.a(this).d();

		initViews();
	}

	private void initViews() {
		this.titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		this.titleLeftText.setText("设置");

		this.titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		this.titleLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.accountButton = (RelativeLayout) findViewById(R.id.mail_setting_account_btn);
		this.accountButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty strings with false open the form in edit mode. The empty provider becomes
				// MAIL_PROVIDER_OTHER there, but edit mode never reads it.
				ActivityNavigator.openAdvancedSetup(MailSettingActivity.this, "", "", "" , false);
			}
		});

		this.signatureButton = (RelativeLayout) findViewById(R.id.mail_setting_signature_btn);
		this.signatureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openSignatureSetting(
						MailSettingActivity.this);
			}
		});

		this.accountText = (TextView) findViewById(R.id.mail_setting_account_text);
		this.signatureText = (TextView) findViewById(R.id.mail_setting_signature_text);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes are passed up and close this screen. 61 is what MailAdvancedSetupActivity
		// returns after a reset, and any other code keeps this screen open.
		if(resultCode == RESULT_OK){
			this.setResult(RESULT_OK);
			this.finish();
		}else if(resultCode == 61){
			this.setResult(61);
			this.finish();
		}
	}

}
