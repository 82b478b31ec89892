/*
 * Shows a loading layout while it fetches a company's details in the background on the shared
 * request executor. On success it opens the company card. It finishes in onPostExecute whatever
 * the result, so on a rejected result the user is back on the previous screen.
 */
package com.jalvenix.activity.crm;

import android.os.AsyncTask;
import android.os.Bundle;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.CrmCompanyDetailContent;
import com.jalvenix.net.ApiClient;

/**
 * A CRM company by id (INTENT_CRM_COMPANY_ID_KEY): loads it, then shows its card
 * (CrmCompanyInfoActivity) in its place.
 */
public class CrmCompanyLoadActivity extends GroupsBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_loading);
		final String companyId = getIntent().getStringExtra("INTENT_CRM_COMPANY_ID_KEY");
		new AsyncTask<Void, Void, CrmCompanyDetailContent>() {
			@Override
			protected CrmCompanyDetailContent doInBackground(Void... params) {
				return ApiClient.getCrmCompanyDetail(currentUser.getId(), currentUser.getToken(), companyId);
			}

			@Override
			protected void onPostExecute(CrmCompanyDetailContent company) {
				if (UiUtils.checkResult(company, CrmCompanyLoadActivity.this, true)) {
					ActivityNavigator.openCompanyInfo(CrmCompanyLoadActivity.this, company);
				}
				// Finishing after opening the card makes the card take this screen's place in the
				// back stack.
				finish();
			}
		}.executeOnExecutor(com.jalvenix.request.BaseRequestTask.EXECUTOR);
	}
}
