/*
 * Shows one CRM company's details, taken from the serialized "INTENT_CRM_COMPANY_CONTENT_KEY"
 * extra, and lets a customer manager of that company open its edit screen. onCreate binds every
 * view and then fills the views from the company object. refreshView shows or hides the edit
 * button by scanning the shared customer list from DataService. When the edit screen returns
 * RESULT_OK, the updated company replaces the field, the views are filled again, and the same
 * extra is set as this screen's own result, so the screen that opened it also gets the edited
 * company.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AttachmentManager;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.content.CrmCompanyDetailContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.service.DataService;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class CrmCompanyInfoActivity extends GroupsBaseActivity {


    // intent data
    private CrmCompanyDetailContent company = null;

    // head
    private CircleAvatar avatar;
    private TextView nameView;
    private TextView nicknameView;
    private TextView industryView;
    private TextView locationView;
    private TextView webView;
    private TextView scaleView;
    private TextView describeView;

    private LinearLayout phoneRoot;
    private LinearLayout emailRoot;

    private HorizontalScrollView picScrollView;
    private LinearLayout picRoot;
    private LinearLayout fileRoot;

    // tool bar
    private TextView rightTitleText;
    private LinearLayout editButton;

    /**
     * Built in bindViews around the picture strip and file list; fillCompanyData only hands it the
     * company's files to render.
     */
    private AttachmentManager filesHelper;

    // only customer managers of this company may edit it
    @Override
    public void refreshView(boolean changed) {
        // isCurrentUserManager walks the whole customer list each time, so the button always
        // follows the list's current state.
        if (isCurrentUserManager() == true) {
            editButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_company_info);

        // The same key is read again in onActivityResult and written into the result intent, so
        // all three must stay in step.
        this.company = (CrmCompanyDetailContent) getIntent().getSerializableExtra(
                "INTENT_CRM_COMPANY_CONTENT_KEY");

        // bindViews must run first: fillCompanyData writes into the bound views and into
        // filesHelper, which only exists after binding.
        this.bindViews();
        this.fillCompanyData();
    }


    private void bindViews() {

        this.avatar = (CircleAvatar) this.findViewById(R.id.company_avatar);
        this.nameView = (TextView) this.findViewById(R.id.company_name);
        this.nicknameView = (TextView) this.findViewById(R.id.company_nickname);
        this.industryView = (TextView) this.findViewById(R.id.company_industry);
        this.locationView = (TextView) this.findViewById(R.id.company_location);
        this.webView = (TextView) this.findViewById(R.id.company_web);
        this.scaleView = (TextView) this.findViewById(R.id.company_scale);
        this.describeView = (TextView) this.findViewById(R.id.company_describe);

        this.phoneRoot = (LinearLayout) this.findViewById(R.id.company_phone_root);
        this.emailRoot = (LinearLayout) this.findViewById(R.id.company_email_root);

        // titlebar left
        LinearLayout leftButtonLayout = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
        leftButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrmCompanyInfoActivity.this.finish();
            }
        });

        TextView leftTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        leftTitleText.setText("公司");


        this.picScrollView = (HorizontalScrollView) this.findViewById(R.id.pic_scrollview);
        this.picRoot = (LinearLayout) this.findViewById(R.id.pic_root);
        this.fileRoot = (LinearLayout) this.findViewById(R.id.file_root);

        // Both listener callbacks are empty, so attachment changes and upload results have no
        // effect on this screen.
        this.filesHelper = new AttachmentManager(this, false, this.picScrollView, this.picRoot, this.fileRoot, null, new AttachmentManager.AttachmentListener() {
            @Override
            public void onAttachmentChanged(Object obj) {
            }
            @Override
            public void onUploadResult(Object obj, UploadFileResultContent result, String filepath) {
            }
        });


        // titlebar
        this.rightTitleText = (TextView) this.findViewById(R.id.groups_titlebar_right_text);
        this.rightTitleText.setText("编辑");


        this.editButton = (LinearLayout) this.findViewById(R.id.groups_titlebar_right_btn);
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The edited company comes back through onActivityResult, which refreshes this
                // screen from it.
                ActivityNavigator.openCrmCompanyEdit(CrmCompanyInfoActivity.this, CrmCompanyInfoActivity.this.company);
            }
        });
    }


    private void fillCompanyData() {

        ImageLoader.getInstance().displayImage(this.company.getLogo(),
                this.avatar, ImageOptions.getAvatarOptions(), imageLoadListener);

        this.nameView.setText(this.company.getTitle());
        this.nicknameView.setText(this.company.getAlias());
        this.industryView.setText(this.company.getCategory());

        // A non-empty country other than "中国" shows country and address, e.g. "France" and "12
        // Rue" give "France 12 Rue". Otherwise province, city and address are joined; with an
        // empty city, province and address are joined by two spaces.
        if (!this.company.getCountry().equals("") && !this.company.getCountry().equals("中国")) {
            this.locationView.setText(this.company.getCountry() + " " + this.company.getAddress());
        } else {
            if (this.company.getCity().equals("")) {
                this.locationView.setText(this.company.getProvince() + "  " + this.company.getAddress());
            } else {
                this.locationView.setText(this.company.getProvince() + " " + this.company.getCity() + " " + this.company.getAddress());
            }
        }

        this.webView.setText(this.company.getWebsite());
        // Linkify scans the text already set, so it must come after setText to make the website
        // clickable.
        Linkify.addLinks(this.webView, Linkify.WEB_URLS);

        this.scaleView.setText(this.company.getLevel());
        this.describeView.setText(this.company.getDescr());

        // The helper receives the list as it is, so files are refreshed each time the company is
        // filled.
        this.filesHelper.setFiles(this.company.getFiles());

        this.fillPhones();

        this.fillEmails();
    }

    private boolean isCurrentUserManager() {

        // Returns true at the first customer whose company id matches this company and who lists
        // the current user as a manager; an empty list or no match gives false.
        for (CustomerListContent.CustomerItemContent customer : DataService.getInstance().getCustomerList()) {
            if (customer.getCustomer_com_id().equals(this.company.getId()) && customer.isCustomerManager(this.currentUser.getId()) == true) {
                return true;
            }
        }

        return false;
    }

    private void fillPhones() {

        // A null or empty phone list hides the whole section. removeAllViews is needed because
        // fillCompanyData runs again after an edit, and without it the old rows would stay next to
        // the new ones.
        if (this.company.getPhones() != null && !this.company.getPhones().isEmpty()) {

            this.phoneRoot.setVisibility(View.VISIBLE);
            this.phoneRoot.removeAllViews();

            for (String phone : this.company.getPhones()) {
                // Each number gets its own row from the shared contact-item layout, labelled and
                // linkified so it can be tapped to dial.
                View phoneView = this.getLayoutInflater().inflate(R.layout.listarray_crm_customer_info_contact_item, null);

                ((TextView) phoneView.findViewById(R.id.contact_name)).setText("电话");
                TextView contactText = (TextView) phoneView.findViewById(R.id.contact_text);
                contactText.setText(phone);
                Linkify.addLinks(contactText, Linkify.PHONE_NUMBERS);

                this.phoneRoot.addView(phoneView);
            }
        } else {
            this.phoneRoot.setVisibility(View.GONE);
        }
    }

    private void fillEmails() {

        // Same rule as the phones: a null or empty list hides the section, and old rows are
        // cleared before a refill.
        if (this.company.getEmails() != null && !this.company.getEmails().isEmpty()) {

            this.emailRoot.setVisibility(View.VISIBLE);
            this.emailRoot.removeAllViews();

            for (String email : this.company.getEmails()) {
                // Each address gets its own row from the same contact-item layout, linkified for
                // email addresses.
                View emailView = this.getLayoutInflater().inflate(R.layout.listarray_crm_customer_info_contact_item, null);

                ((TextView) emailView.findViewById(R.id.contact_name)).setText("Email");
                TextView contactText = (TextView) emailView.findViewById(R.id.contact_text);
                contactText.setText(email);
                Linkify.addLinks(contactText, Linkify.EMAIL_ADDRESSES);

                this.emailRoot.addView(emailView);
            }
        } else {
            this.emailRoot.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 66: returning from the company edit screen
        if (requestCode == 66 && resultCode == RESULT_OK) {
            // Replaces the shown company with the edited one and fills every view again from it.
            this.company = (CrmCompanyDetailContent) data.getSerializableExtra("INTENT_CRM_COMPANY_CONTENT_KEY");
            this.fillCompanyData();

            // Sends the updated company back to the screen that opened this one, so it can show
            // the edit without reloading.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("INTENT_CRM_COMPANY_CONTENT_KEY", CrmCompanyInfoActivity.this.company);
            setResult(RESULT_OK, resultIntent);
        }
    }
}
