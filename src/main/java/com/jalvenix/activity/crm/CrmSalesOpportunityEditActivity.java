/*
 * Creates or edits one sales opportunity. onCreate builds a working copy, fills the text fields
 * and binds the three choice labels. Customer, phase and source come from picker screens;
 * onActivityResult writes their results into the copy and rebinds the labels. save requires name,
 * customer and phase, copies the text fields in, and sends the copy with SalesOpportunitySaveTask
 * in create or full-update mode. The server's copy returns with RESULT_OK.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gardatra.groups.R;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.SaleStepContent.SaleStep;
import com.jalvenix.content.SalesOpportunityDetailContent;
import com.jalvenix.content.SalesOpportunityDetailContent.SalesOpportunityContent;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.SalesOpportunitySaveTask;
import com.jalvenix.service.DataService;

/**
 * Creates (INTENT_CUSTOMER_ID_KEY: its customer, or "" to pick one) or edits
 * (INTENT_SALES_OPPORTUNITY_CONTENT_KEY) a sales opportunity: name, customer, estimated sum and
 * deal date, phase, source and description. The saved opportunity goes back as the result.
 */
public class CrmSalesOpportunityEditActivity extends CrmSimpleScreen {

	/**
	 * The working copy that picker results and save write into.
	 */
	private SalesOpportunityContent opportunity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_sales_opportunity_edit);
		opportunity = (SalesOpportunityContent) getIntent().getSerializableExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY");
		// Whether an opportunity came in decides create or edit mode, the title and the save mode.
		// It is final so the save click handler can capture it.
		final boolean create = opportunity == null;
		if (create) {
			opportunity = new SalesOpportunityContent();
			String customerId = getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
			// A missing customer id becomes "", which save treats as not chosen and which prompts
			// a pick.
			opportunity.setCustomer_id(customerId == null ? "" : customerId);
		} else {
			// In edit mode the incoming object is cloned and its comments set to null before any
			// save sends it.
			opportunity = (SalesOpportunityContent) opportunity.clone();
			opportunity.setComments(null);
		}
		setupTitle(create ? "新建销售机会" : "编辑销售机会", "保存", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(create);
			}
		});
		setText(R.id.opportunity_name_edit, opportunity.getName());
		setText(R.id.opportunity_sum_edit, opportunity.getEstimated_deal_sum());
		setText(R.id.opportunity_date_edit, opportunity.getEstimated_deal_date());
		setText(R.id.opportunity_desc_edit, opportunity.getDesc());
		bindChoices();
		findViewById(R.id.opportunity_customer_root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openCustomerPicker(CrmSalesOpportunityEditActivity.this, currentUser.getId(), 1);
			}
		});
		findViewById(R.id.opportunity_phase_root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openPhaseSelect(CrmSalesOpportunityEditActivity.this);
			}
		});
		findViewById(R.id.opportunity_source_root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openSourceSelect(CrmSalesOpportunityEditActivity.this);
			}
		});
	}

	private void bindChoices() {
		// Looks the customer up by id in DataService; an id not found there shows an empty name.
		CustomerItemContent customer = DataService.getInstance().getCustomer(opportunity.getCustomer_id());
		setText(R.id.opportunity_customer_text, customer == null ? "" : customer.getName());
		// The phase label uses the phase picker's form, key, space, value and "%"; an empty key
		// shows nothing.
		setText(R.id.opportunity_phase_text, opportunity.getSale_phase_key().equals("") ? ""
				: opportunity.getSale_phase_key() + " " + opportunity.getSale_phase_value() + "%");
		setText(R.id.opportunity_source_text, opportunity.getSale_source());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or a result without data, leaves the opportunity as it was.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		// This branch reads INTENT_CUSTOMER_ID_KEY and copies both the customer id and its company
		// id. An id that DataService does not know keeps the previous customer.
		if (requestCode == 61) {
			CustomerItemContent customer = DataService.getInstance().getCustomer(data.getStringExtra("INTENT_CUSTOMER_ID_KEY"));
			if (customer != null) {
				opportunity.setCustomer_id(customer.getId());
				opportunity.setCustomer_com_id(customer.getCustomer_com_id());
			}
		} else if (requestCode == 69) {
			// The picked SaleStep's key and value are stored as two separate fields.
			SaleStep step = (SaleStep) data.getSerializableExtra("INTENT_PHASE_NAME_KEY");
			opportunity.setSale_phase_key(step.getKey());
			opportunity.setSale_phase_value(step.getValue());
		} else if (requestCode == 68) {
			// The source is the free text typed on the source screen.
			opportunity.setSale_source(data.getStringExtra("INTENT_SOURCE_NAME_KEY"));
		}
		// Rebinds all three labels, not just the one that changed.
		bindChoices();
	}

	private void save(boolean create) {
		// Only name, customer and phase are required. Sum, date and description are sent as typed,
		// even when empty.
		if (text(R.id.opportunity_name_edit).equals("")) {
			UiUtils.showToast("请输入销售机会名称", 10);
			return;
		}
		if (opportunity.getCustomer_id().equals("")) {
			UiUtils.showToast("请选择客户", 10);
			return;
		}
		if (opportunity.getSale_phase_key().equals("")) {
			UiUtils.showToast("请选择销售阶段", 10);
			return;
		}
		// The text fields are read only after validation passes, so a failed check leaves the copy
		// holding its earlier values.
		opportunity.setName(text(R.id.opportunity_name_edit));
		opportunity.setEstimated_deal_sum(text(R.id.opportunity_sum_edit));
		opportunity.setEstimated_deal_date(text(R.id.opportunity_date_edit));
		opportunity.setDesc(text(R.id.opportunity_desc_edit));
		SalesOpportunitySaveTask task = new SalesOpportunitySaveTask(opportunity,
				create ? SalesOpportunitySaveTask.CREATE : SalesOpportunitySaveTask.UPDATE_ALL);
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
				showProgressDialog();
			}

			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				if (UiUtils.checkResult(result, CrmSalesOpportunityEditActivity.this, true)) {
					Intent data = new Intent();
					// Returns the opportunity from the server's reply, not the local copy.
					data.putExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY", ((SalesOpportunityDetailContent) result).getData());
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		task.execute();
	}
}
