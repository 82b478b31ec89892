/*
 * Hosts a CustomFlowEditFragment for one action on a record. The record comes from
 * INTENT_EXCEL_APP_CONTENT and the action from INTENT_EXCEL_ACTION, and results of screens opened
 * from the form are handed to the fragment.
 */
package com.jalvenix.activity;

import java.util.HashMap;

import android.content.Intent;
import android.os.Bundle;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.fragment.CustomFlowEditFragment;
import com.jalvenix.content.ExcelAppModuleContent;

/**
 * One action at a custom flow record's current step (extras INTENT_EXCEL_APP_CONTENT,
 * INTENT_EXCEL_ACTION), shown by a CustomFlowEditFragment; answers 63 with the changed record.
 */
public class CustomFlowEditActivity extends GroupsBaseActivity {

	/** Shared by the form's fields while it is open. */
	public HashMap<String, Object> formContext = new HashMap<String, Object>();

	private CustomFlowEditFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_flow_host);
		ExcelAppModuleContent module = (ExcelAppModuleContent) getIntent().getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
		// When the activity is recreated the fragment manager already holds the fragment, so it is
		// only given the record again; adding a new one would put a second form in the container.
		fragment = (CustomFlowEditFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (fragment != null) {
			fragment.init(this, module, 0);
			return;
		}
		fragment = new CustomFlowEditFragment();
		Bundle args = new Bundle();
		// Only the action goes into the fragment's arguments; the record reaches the fragment
		// through init.
		args.putString("INTENT_EXCEL_ACTION", getIntent().getStringExtra("INTENT_EXCEL_ACTION"));
		fragment.setArguments(args);
		fragment.init(this, module, 0);
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitNow();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		fragment.onActivityResult(requestCode, resultCode, data);
	}
}
