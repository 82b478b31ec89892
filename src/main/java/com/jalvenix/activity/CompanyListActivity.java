/*
 * Shows company names, taken either from the parcelable list in the intent or, without one, from a
 * server call made behind a progress dialog. The companies list and the adapter rows share
 * positions, and the tap handler relies on that. A tap starts an enter request for that company,
 * and only one such request can run at a time. On success, the returned info is stored on the
 * current user and saved to the session, the application's sign-in step runs, and the main screen
 * opens before this one closes.
 */
package com.jalvenix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.OrganizationListContent;
import com.jalvenix.content.OrganizationResultContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * The companies of the signed-in user, after sign-in or registration (openMainPage, enterCompany,
 * openChooseOrganization, openCompanySetup, startOrganizationList, openSwitchCompany). A tap
 * enters the company: it becomes the user's com_info and the main host opens. Create opens
 * openCreateCompany. Without a list in the extras, the list is read from the server.
 */
public class CompanyListActivity extends GroupsBaseActivity {
	/**
	 * The key's value is the chooser's string rather than the constant's own name, so senders
	 * using either this constant or that literal fill the same extra.
	 */
	public static final String INTENT_COMPANY_LIST_KEY = "INTENT_CHOOSE_ORGANIZATION_LIST_KEY";

	private ListView companyList;
	private TextView emptyText;
	/**
	 * Replaced whole by showCompanies; row positions index into it.
	 */
	private ArrayList<OrganizationInfoContent> companies = new ArrayList<OrganizationInfoContent>();
	private ArrayAdapter<String> adapter;
	/**
	 * Non-null while an enter request runs, so a second tap cannot start another.
	 */
	private EnterCompanyTask enterTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_list);
		LinearLayout titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText(getString(R.string.start_companies));
		emptyText = (TextView) findViewById(R.id.company_list_empty);
		companyList = (ListView) findViewById(R.id.company_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		companyList.setAdapter(adapter);
		companyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (enterTask == null) {
					enterTask = new EnterCompanyTask(companies.get(position));
					enterTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
				}
			}
		});
		Button createButton = (Button) findViewById(R.id.company_list_create);
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openCreateCompany(CompanyListActivity.this);
			}
		});

		ArrayList<OrganizationInfoContent> list = getIntent().getParcelableArrayListExtra(INTENT_COMPANY_LIST_KEY);
		if (list != null) {
			showCompanies(list);
		} else {
			new LoadCompaniesTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
		}
	}

	private void showCompanies(ArrayList<OrganizationInfoContent> list) {
		companies = list;
		adapter.clear();
		for (OrganizationInfoContent company : list) {
			adapter.add(company.getCompany_name());
		}
		adapter.notifyDataSetChanged();
		// The empty message shows only when the list holds no companies.
		emptyText.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private class LoadCompaniesTask extends AsyncTask<Void, Void, Void> {
		private OrganizationListContent result;

		@Override
		protected void onPreExecute() {
			showProgressWithMessage("请稍候...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Without a signed-in user no request is made, result stays null, and onPostExecute
			// treats that as a failure.
			if (currentUser != null) {
				result = ApiClient.getMyCompanies(currentUser.getId(), currentUser.getToken());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			dismissProgressDialog();
			if (UiUtils.checkResult(result, CompanyListActivity.this, false) && result.getData() != null) {
				showCompanies(result.getData());
			} else {
				UiUtils.showToast("获取组织失败，请重试", 10);
			}
		}
	}

	private class EnterCompanyTask extends AsyncTask<Void, Void, Void> {
		private final OrganizationInfoContent company;
		private OrganizationResultContent result;

		EnterCompanyTask(OrganizationInfoContent company) {
			this.company = company;
		}

		@Override
		protected void onPreExecute() {
			showProgressWithMessage("请稍候...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = ApiClient.enterCompany(currentUser.getId(), currentUser.getToken(), company.getId());
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			dismissProgressDialog();
			// Cleared before the result check, so the user can tap again after a failure.
			enterTask = null;
			if (UiUtils.checkResult(result, CompanyListActivity.this, false) && result.getData() != null) {
				// The company info is set and saved before the sign-in step and the main screen,
				// so the saved session already holds the chosen company when they run.
				currentUser.setCom_info(result.getData());
				UserSession.saveUser(currentUser, true);
				IKanApplication.onLoginSuccess(CompanyListActivity.this);
				ActivityNavigator.openMain(CompanyListActivity.this);
				// Finished after the main screen opens, so back from the main screen does not
				// return to this list.
				finish();
			} else {
				UiUtils.showToast("进入组织失败，请重试", 10);
			}
		}
	}
}
