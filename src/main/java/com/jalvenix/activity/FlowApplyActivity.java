/*
 * Offers the types of a new application: six built-in flow types followed by the company's
 * templates from AppConfigs. A tap opens the form through ActivityNavigator, with either a flow
 * type or a template's app id and name. When that form reports result 53, this screen answers 53
 * to its own caller and closes.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

/**
 * The chooser of a new application's type: leave, overtime, trip, field work, reimbursement or
 * procurement (each row tagged with its flow type), then the company's templates (tagged with their
 * ids). The chosen type's form opens; a submitted application answers result 53 here too.
 */
public class FlowApplyActivity extends GroupsBaseActivity {

	/**
	 * The built-in flow type codes, shown in this order; UiUtils.getFlowTypeName supplies each
	 * label.
	 */
	private static final String[] FLOW_TYPES = {"1", "2", "3", "4", "5", "6"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flow_apply);
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("新申请");
		LinearLayout root = (LinearLayout) findViewById(R.id.flow_apply_root);
		for (final String flowType : FLOW_TYPES) {
			TextView row = new TextView(this);
			row.setText(UiUtils.getFlowTypeName(flowType));
			row.setTag(flowType);
			row.setPadding(UiUtils.dip2px(this, 16), UiUtils.dip2px(this, 12), 0, UiUtils.dip2px(this, 12));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.openCreateApplication(FlowApplyActivity.this, flowType);
				}
			});
			root.addView(row);
		}
		// Templates are listed after the built-in types, so the built-in rows always come first.
		for (final ApplicationConfigItem template : AppConfigs.getFlowTemplates()) {
			TextView row = new TextView(this);
			row.setText(template.getName());
			row.setTag(template.getApp_id());
			row.setPadding(UiUtils.dip2px(this, 16), UiUtils.dip2px(this, 12), 0, UiUtils.dip2px(this, 12));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.openCreateApplication(FlowApplyActivity.this, template.getApp_id(), template.getName());
				}
			});
			root.addView(row);
		}
	}

	@Override
	public void onStateChanged(boolean newState) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passing 53 on tells this screen's caller that an application was submitted, and finish
		// removes the chooser from the back stack.
		if (resultCode == 53) {
			setResult(53);
			finish();
		}
	}
}
