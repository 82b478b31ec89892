/*
 * Fills the form from the company in the intent, or from a new empty company. On save it copies
 * every field back into that same object and sends it with SaveCrmCompanyTask. The task's listener
 * shows a progress dialog while the request runs. On an accepted result it records the saved
 * company's id, title and alias in DataService and returns the saved object, not the edited one,
 * as RESULT_OK. An empty id marks a new company; it picks the title and is passed to the task.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.gardatra.groups.R;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CrmCompanyDetailContent;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.SaveCrmCompanyTask;
import com.jalvenix.service.DataService;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Creates (no INTENT_CRM_COMPANY_CONTENT_KEY) or edits a CRM company: name, alias, industry,
 * scale, place, site, phones and emails (comma separated) and description. The saved company goes
 * back as the result.
 */
public class CrmCompanyEditActivity extends CrmSimpleScreen {

	/**
	 * The object being edited; save writes the form fields into it in place.
	 */
	private CrmCompanyDetailContent company;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_company_edit);
		company = (CrmCompanyDetailContent) getIntent().getSerializableExtra("INTENT_CRM_COMPANY_CONTENT_KEY");
		if (company == null) {
			company = new CrmCompanyDetailContent();
		}
		// An empty id gives the "新建公司" title, any other id "编辑公司".
		setupTitle(company.getId().equals("") ? "新建公司" : "编辑公司", "保存", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		setText(R.id.company_title_edit, company.getTitle());
		setText(R.id.company_alias_edit, company.getAlias());
		setText(R.id.company_category_edit, company.getCategory());
		setText(R.id.company_level_edit, company.getLevel());
		setText(R.id.company_country_edit, company.getCountry());
		setText(R.id.company_province_edit, company.getProvince());
		setText(R.id.company_city_edit, company.getCity());
		setText(R.id.company_address_edit, company.getAddress());
		setText(R.id.company_website_edit, company.getWebsite());
		// List fields are shown joined by ASCII commas, which split reads back.
		setText(R.id.company_phones_edit, TextUtils.join(",", company.getPhones()));
		setText(R.id.company_emails_edit, TextUtils.join(",", company.getEmails()));
		setText(R.id.company_descr_edit, company.getDescr());
	}

	private static ArrayList<String> split(String text) {
		ArrayList<String> list = new ArrayList<String>();
		for (String part : Arrays.asList(text.split("[,，\\s]+"))) {
			// A leading separator yields an empty first part, which is dropped here; empty text
			// gives an empty list.
			if (!part.equals("")) {
				list.add(part);
			}
		}
		return list;
	}

	private void save() {
		// Only the name is required; every other field may be saved empty.
		if (text(R.id.company_title_edit).equals("")) {
			UiUtils.showToast("请输入公司名称", 10);
			return;
		}
		company.setTitle(text(R.id.company_title_edit));
		company.setAlias(text(R.id.company_alias_edit));
		company.setCategory(text(R.id.company_category_edit));
		company.setLevel(text(R.id.company_level_edit));
		company.setCountry(text(R.id.company_country_edit));
		company.setProvince(text(R.id.company_province_edit));
		company.setCity(text(R.id.company_city_edit));
		company.setAddress(text(R.id.company_address_edit));
		company.setWebsite(text(R.id.company_website_edit));
		company.setPhones(split(text(R.id.company_phones_edit)));
		company.setEmails(split(text(R.id.company_emails_edit)));
		company.setDescr(text(R.id.company_descr_edit));
		// The id is passed as it is, empty for a new company.
		SaveCrmCompanyTask task = new SaveCrmCompanyTask(company.getId(), company);
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
				showProgressDialog();
			}

			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				// On a rejected result the dialog still closes and the form stays open, so the
				// user can save again.
				if (UiUtils.checkResult(result, CrmCompanyEditActivity.this, true)) {
					CrmCompanyDetailContent saved = (CrmCompanyDetailContent) result;
					DataService.getInstance().saveCompany(saved.getId(), saved.getTitle(), saved.getAlias());
					Intent data = new Intent();
					data.putExtra("INTENT_CRM_COMPANY_CONTENT_KEY", saved);
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		task.execute();
	}
}
