/*
 * Builds one text condition for each table-visible field of a table app and returns the filled
 * conditions as a FilterListContent. onCreate walks the app's user_list blocks and adds a row for
 * each field whose checkIsShowItemTable is true. buildRow records the field in fields and its
 * EditText in inputs, and the confirm handler relies on those two lists sharing their indexes.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.FilterListContent;
import com.jalvenix.content.ShenpiCustomItemContent;

import java.util.ArrayList;

/**
 * The records filter of a table app (openExcelFilter; extras INTENT_EXCEL_APP_CONFIG and the
 * current INTENT_EXCEL_FILTER_VALUES): one condition for each column the table shows, the text the
 * field must hold. "确定" answers 75 with the filled conditions (null when none is filled), "重置"
 * empties them.
 */
public class ExcelFilterActivity extends GroupsBaseActivity {
	/**
	 * fields and inputs are parallel: inputs.get(i) holds the condition typed for fields.get(i).
	 */
	private final ArrayList<ShenpiCustomItemContent> fields = new ArrayList<ShenpiCustomItemContent>();
	private final ArrayList<EditText> inputs = new ArrayList<EditText>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_excel_filter);
		ApplicationConfigItem appConfig = (ApplicationConfigItem) getIntent().getSerializableExtra("INTENT_EXCEL_APP_CONFIG");
		FilterListContent current = (FilterListContent) getIntent().getSerializableExtra("INTENT_EXCEL_FILTER_VALUES");
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("筛选");
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout root = (LinearLayout) findViewById(R.id.content_root);
		if (appConfig != null && appConfig.getExcel_app() != null && appConfig.getExcel_app().getUser_list() != null) {
			for (ExcelAppModuleContent.ExcelAppApproverItem block : appConfig.getExcel_app().getUser_list()) {
				// Blocks that are null, or have no content list, add no rows.
				if (block == null || block.getExcel_content_list() == null) {
					continue;
				}
				for (ShenpiCustomItemContent item : block.getExcel_content_list()) {
					if (item.checkIsShowItemTable()) {
						root.addView(buildRow(item, current));
					}
				}
			}
		}
		findViewById(R.id.reset_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset only empties the inputs; nothing is answered until "确定" is pressed.
				for (EditText input : inputs) {
					input.setText("");
				}
			}
		});
		findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FilterListContent filter = new FilterListContent();
				for (int i = 0; i < fields.size(); i++) {
					String text = inputs.get(i).getText().toString().trim();
					// Inputs that are blank after trimming add no condition, so a field the user
					// left empty does not filter.
					if (!text.equals("")) {
						FilterListContent.FilterItem condition = new FilterListContent.FilterItem();
						condition.setKey(fields.get(i).getKey());
						condition.setName(fields.get(i).getName());
						condition.setValue(text);
						filter.getList().add(condition);
					}
				}
				// An empty list is answered as a null extra rather than an empty filter. For
				// example, if only one of three inputs holds "abc", the filter carries that single
				// condition.
				setResult(75, new Intent().putExtra("INTENT_EXCEL_FILTER_VALUES", filter.getList().isEmpty() ? null : filter));
				finish();
			}
		});
	}

	/** A field's name and its condition, filled from the current filter. */
	private View buildRow(ShenpiCustomItemContent item, FilterListContent current) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		TextView name = new TextView(this);
		name.setText(item.getName());
		name.setPadding(16, 16, 16, 16);
		row.addView(name);
		EditText input = new EditText(this);
		input.setSingleLine(true);
		if (current != null) {
			// Conditions are matched to the field by key; if several conditions share that key,
			// the last one's value stays in the input.
			for (FilterListContent.FilterItem condition : current.getList()) {
				if (condition.getKey().equals(item.getKey())) {
					input.setText(condition.getValue());
				}
			}
		}
		row.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		fields.add(item);
		inputs.add(input);
		return row;
	}
}
