/*
 * Runs saveCheckRules off the main thread and hands its reply to the listener on the main thread.
 * checkResult with showToast false decides success, so a refused save shows no server message
 * here, while an expired token still signs the user out.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.os.AsyncTask;

import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.SelectCheckRuleListContent;
import com.jalvenix.content.SelectCheckRuleListContent.SelectCheckRuleContent;
import com.jalvenix.net.ApiClient;

/**
 * Saves the company's whole attendance rule set; the listener hears whether it worked and the
 * rule that now applies to the signed-in user.
 */
public class SubmitCheckRuleTask extends AsyncTask<Void, Void, SelectCheckRuleListContent.AppliedRuleContent> {

	public interface OnSubmitListener {
		void onSubmitResult(boolean success, CheckinSettingContent checkinSettingContent);
	}

	private final Activity activity;
	private final SelectCheckRuleContent rules;
	private final OnSubmitListener listener;

	public SubmitCheckRuleTask(Activity activity, SelectCheckRuleContent rules, OnSubmitListener listener) {
		this.activity = activity;
		this.rules = rules;
		this.listener = listener;
	}

	@Override
	protected SelectCheckRuleListContent.AppliedRuleContent doInBackground(Void... params) {
		return ApiClient.saveCheckRules(rules);
	}

	@Override
	protected void onPostExecute(SelectCheckRuleListContent.AppliedRuleContent result) {
		// A null reply counts as failed.
		boolean ok = UiUtils.checkResult(result, activity, false);
		// The data is read only on success, so a null reply is never touched; the listener must
		// not be null.
		listener.onSubmitResult(ok, ok ? result.getData() : null);
	}
}
