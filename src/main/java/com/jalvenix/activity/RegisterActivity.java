/*
 * Checks the three inputs in order. When all pass, it starts the last step by class name with the
 * account and password as extras and closes itself, so Back from the last step does not come back
 * here.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.UiUtils;
import com.ikan.utility.ValidateUtils;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

/**
 * First step of registration (openRegister, openRegisterPage): the account (mobile number or mail
 * address) and the password. The last step, RegisterHeadNameActivity, takes the name and avatar and
 * registers.
 */
public class RegisterActivity extends GroupsBaseActivity {
	/**
	 * Passed to ValidateUtils.isValidPassword; the error toast spells out 6 in its text, so the
	 * two must change together.
	 */
	private final int minPasswordLength = 6;
	private EditText accountEdit;
	private EditText passwordEdit;
	private EditText confirmEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		LinearLayout titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText(getString(R.string.start_register));
		accountEdit = (EditText) findViewById(R.id.register_account);
		passwordEdit = (EditText) findViewById(R.id.register_password);
		confirmEdit = (EditText) findViewById(R.id.register_password_confirm);
		Button nextButton = (Button) findViewById(R.id.register_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
	}

	private void next() {
		String account = accountEdit.getText().toString().trim();
		// Both passwords are trimmed before checking, so spaces at either end are dropped rather
		// than rejected.
		String password = passwordEdit.getText().toString().trim();
		String confirm = confirmEdit.getText().toString().trim();
		// The first failing check shows its toast and stops there; the account passes if it is
		// either a mail address or a mobile number.
		if (!ValidateUtils.isEmail(account) && !ValidateUtils.isPhoneNumber(account)) {
			UiUtils.showToast("请输入手机号码或邮箱", 10);
		} else if (!ValidateUtils.isValidPassword(password, minPasswordLength)) {
			UiUtils.showToast("请输入至少6位密码，密码只允许英文，数字，不能有空格。", 10);
		} else if (!password.equals(confirm)) {
			UiUtils.showToast("两次输入的密码不一致，请重新输入。", 10);
			// Only a mismatch clears an input, and only the confirmation, so the user retypes it
			// against the password that was kept.
			confirmEdit.setText("");
		} else {
			Intent intent = new Intent().setClassName(this, "com.jalvenix.activity.RegisterHeadNameActivity");
			intent.putExtra("REGISTER_LOGINNAME_NAME", account);
			intent.putExtra("REGISTER_PERSON_PASSWORD", password);
			startActivity(intent);
			finish();
		}
	}
}
