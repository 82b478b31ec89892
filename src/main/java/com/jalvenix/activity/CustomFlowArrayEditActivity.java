package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.fragment.ExcelEditFragment;
import com.jalvenix.base.CustomFieldsView;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.content.ShenpiCustomItemContent;

/**
 * Edits one sub-table row of a record (extras as CustomFlowArrayDetailActivity), shown by an
 * ExcelEditFragment. save answers RESULT_OK with the row (INTENT_EXCEL_ITEM_CONTENT), its index and
 * key, whether another row is to be added (INTENT_EXCEL_ITEM_CREATE_KEY) and that it changed.
 */
public class CustomFlowArrayEditActivity extends GroupsBaseActivity {

	private ExcelEditFragment fragment;
	private Bundle args;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_flow_host);
		args = getIntent().getExtras();
		fragment = new ExcelEditFragment();
		fragment.setArguments(args);
		fragment.init(this, getIntent().getSerializableExtra("INTENT_EXCEL_APP_CONTENT"), 0);
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitNow();
	}

	/** Checks the row's required fields, then hands the row back; addAnother asks for a new row. */
	public void save(boolean addAnother) {
		ExcelAppApproverItem row = (ExcelAppApproverItem) args.getSerializable("INTENT_EXCEL_ITEM_CONTENT");
		for (ShenpiCustomItemContent item : row.getExcel_content_list()) {
			if (item.isCan_edit() && !CustomFieldsView.checkValue(item)) {
				return;
			}
		}
		Intent data = new Intent();
		data.putExtra("INTENT_EXCEL_ITEM_INDEX", args.getInt("INTENT_EXCEL_ITEM_INDEX"));
		data.putExtra("INTENT_EXCEL_ITEM_CONTENT", row);
		data.putExtra("INTENT_EXCEL_ITEM_KEY", args.getString("INTENT_EXCEL_ITEM_KEY"));
		data.putExtra("INTENT_EXCEL_ITEM_CREATE_KEY", addAnother);
		data.putExtra("INTENT_EXCEL_ITEM_CHANGED_KEY", true);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		fragment.onActivityResult(requestCode, resultCode, data);
	}
}
