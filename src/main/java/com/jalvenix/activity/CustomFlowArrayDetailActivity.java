/*
 * Hosts an ExcelDetailFragment that shows one sub-table row from the intent extras. The edit
 * button is shown only when INTENT_EXCEL_CAN_EDIT is true, which defaults to false when absent.
 * Edit results come back through onActivityResult, which hands them to the fragment and passes
 * them on to this screen's caller.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.fragment.ExcelDetailFragment;
import com.jalvenix.base.ActivityHelper;

/**
 * One sub-table row of a record, read-only (extras INTENT_EXCEL_APP_ID, INTENT_EXCEL_APP_CONTENT,
 * INTENT_EXCEL_ITEM_CONTENT, INTENT_EXCEL_ITEM_INDEX, INTENT_EXCEL_ITEM_KEY), shown by an
 * ExcelDetailFragment; the edit button opens the row's editor.
 */
public class CustomFlowArrayDetailActivity extends GroupsBaseActivity {

	public ActivityHelper activityHelper;

	private ExcelDetailFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_flow_array_detail);
		activityHelper = new ActivityHelper(this);
		fragment = new ExcelDetailFragment();
		fragment.setArguments(getIntent().getExtras());
		fragment.init(this, getIntent().getSerializableExtra("INTENT_EXCEL_APP_CONTENT"), 0);
		// commitNow attaches the fragment synchronously, so it is ready before the edit button can
		// call openEditor.
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitNow();
		View edit = findViewById(R.id.edit_btn);
		edit.setVisibility(getIntent().getBooleanExtra("INTENT_EXCEL_CAN_EDIT", false) ? View.VISIBLE : View.GONE);
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.openEditor();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		fragment.onActivityResult(requestCode, resultCode, data);
		// Only a result that carries data replaces this screen's result; an editor that returns
		// null data leaves any earlier result in place.
		if (data != null) {
			setResult(resultCode, data);
		}
	}
}
