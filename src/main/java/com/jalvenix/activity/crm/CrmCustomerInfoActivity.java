/*
 * Reads the customer id in onCreate and rebuilds the whole screen in onResume, so changes made in
 * the edit screen show on return. The customer comes from DataService first and from the intent
 * only when the local store has none. With neither, it shows a toast and finishes. Each field
 * becomes one inflated label and value row, appended to a container that is emptied first.
 */
package com.jalvenix.activity.crm;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.service.DataService;

/**
 * All of a customer's fields (INTENT_CUSTOMER_ID_KEY, with INTENT_CUSTOMER_CONTENT_KEY when the
 * caller holds it): name, company, position, birthday, phones, emails, status, owners, followers,
 * remark. Its owners (and, for a customer without owners, the company's managers) edit it from
 * here.
 */
public class CrmCustomerInfoActivity extends CrmSimpleScreen {

	private String customerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_customer_info);
		customerId = getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume();
		CustomerItemContent customer = DataService.getInstance().getCustomer(customerId);
		if (customer == null) {
			customer = (CustomerItemContent) getIntent().getSerializableExtra("INTENT_CUSTOMER_CONTENT_KEY");
		}
		if (customer == null) {
			UiUtils.showToast("无权限查看此客户", 10);
			finish();
			return;
		}
		// The screen is editable when the user manages this customer, or when the customer has no
		// owners and the user is a customer admin. For example, a customer with an empty owner
		// list, viewed by an admin, gets the "编辑" button.
		boolean editable = customer.isCustomerManager(currentUser.getId()) || ((customer.getOwner_uids() == null
				|| customer.getOwner_uids().isEmpty()) && DataService.getInstance().isCustomerAdmin(currentUser.getId()));
		setupTitle("客户资料", editable ? "编辑" : null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The edit screen gets the id only; onResume reloads the customer on return.
				ActivityNavigator.openCustomerEdit(CrmCustomerInfoActivity.this, customerId);
			}
		});
		LinearLayout root = (LinearLayout) findViewById(R.id.info_root);
		// onResume runs on every return, so old rows are removed to avoid adding them twice.
		root.removeAllViews();
		row(root, "姓名", customer.getName());
		row(root, "公司", customer.getShowCompanyname());
		row(root, "职位", customer.getPosition());
		row(root, "生日", customer.getBirthday());
		row(root, "电话", TextUtils.join(", ", customer.getPhones()));
		row(root, "邮箱", TextUtils.join(", ", customer.getEmails()));
		row(root, "状态", customer.getStatus_str());
		row(root, "负责人", UiUtils.getUserNames(customer.getOwner_uids()));
		row(root, "关注人", UiUtils.getUserNames(customer.getFollower_uids()));
		row(root, "备注", customer.getRemark());
	}

	private void row(LinearLayout root, String title, String value) {
		View row = getLayoutInflater().inflate(R.layout.listarray_crm_customer_info_contact_item, root, false);
		((TextView) row.findViewById(R.id.contact_name)).setText(title);
		((TextView) row.findViewById(R.id.contact_text)).setText(value == null ? "" : value);
		root.addView(row);
	}
}
