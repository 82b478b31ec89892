/*
 * First screen of mail setup. Each of the five provider rows opens a provider-specific setup
 * screen tagged with its key. The OTHER row goes straight to the advanced form in create mode with
 * empty name and password. When a later screen returns RESULT_OK, onActivityResult opens a search
 * on the inbox of the account from f.a(this).d() and closes this screen.
 */
package com.jalvenix.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fsck.k9.Account;
import com.fsck.k9.f;
import com.fsck.k9.search.LocalSearch;
import com.jalvenix.base.ActivityNavigator;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class MailChooseProviderActivity extends GroupsBaseActivity {

	// titlebar views
	private TextView titleLeftText;
	private LinearLayout titleLeftButton;

	private RelativeLayout providerQqExmailRoot;
	private RelativeLayout providerQqRoot;
	private RelativeLayout provider163Root;
	private RelativeLayout provider126Root;
	private RelativeLayout providerExchangeRoot;
	private RelativeLayout providerOtherRoot;

	@Override
	public void onRefresh(boolean forceUpdate) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_choose_provider);
		initViews();
	}

	private void initViews() {
		this.titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		this.titleLeftText.setText("设置邮箱账号");

		this.titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		this.titleLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The keys passed here are the same strings that MailAdvancedSetupActivity compares in
		// fillCreateDefaults to pick the server host names.
		this.providerQqExmailRoot = (RelativeLayout) findViewById(R.id.mail_provider_qq_exmail);
		this.providerQqExmailRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openProviderSetup(
						MailChooseProviderActivity.this, "MAIL_PROVIDER_QQ_EXMAIL");
			}
		});

		this.providerQqRoot = (RelativeLayout) findViewById(R.id.mail_provider_qq);
		this.providerQqRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openProviderSetup(
						MailChooseProviderActivity.this, "MAIL_PROVIDER_QQ");
			}
		});

		this.provider163Root = (RelativeLayout) findViewById(R.id.mail_provider_163);
		this.provider163Root.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openProviderSetup(
						MailChooseProviderActivity.this, "MAIL_PROVIDER_163");
			}
		});

		this.provider126Root = (RelativeLayout) findViewById(R.id.mail_provider_126);
		this.provider126Root.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openProviderSetup(
						MailChooseProviderActivity.this, "MAIL_PROVIDER_126");
			}
		});

		this.providerExchangeRoot = (RelativeLayout) findViewById(R.id.mail_provider_exchange);
		this.providerExchangeRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.openProviderSetup(
						MailChooseProviderActivity.this,
						"MAIL_PROVIDER_EXCHANGE");
			}
		});

		this.providerOtherRoot = (RelativeLayout) findViewById(R.id.mail_provider_other);
		this.providerOtherRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Skips the provider screen. Empty name and password become the form's starting
				// values, and true selects create mode.
				ActivityNavigator.openAdvancedSetup(MailChooseProviderActivity.this, "MAIL_PROVIDER_OTHER", "", "" , true);
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK acts. Any other code, including a cancel, leaves this screen open.
		if(resultCode == RESULT_OK){
			Account defAccount = f.a(this).d();
			// The search is built the same way as in MailAdvancedSetupActivity.a: the inbox folder
			// name is both the search name and the folder added through d.
			LocalSearch tmpSearch = new LocalSearch(defAccount
					.getInboxFolderName());
			tmpSearch.d(defAccount.getInboxFolderName());
			tmpSearch.b(defAccount.d());
			ActivityNavigator.openSearch(this, tmpSearch, true);
			this.finish();
		}
	}
}
