/*
 * Shows the options of a form option field in a checkable list and answers the same value object,
 * updated with the picks. onCreate fills the parallel lists optionValues and optionNames either
 * from the value's own options or, when a referred app id is given, from loadRecords. showOptions
 * then shows the names and re-checks the values already chosen, and pick copies the checked rows
 * back into the value.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleListContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.RequestListener;

import java.util.ArrayList;

/**
 * The options of a form's option field (openOptionPicker, openReferenceOptionPicker; extras
 * INTENT_APPLICATION_CHOOSE_DATA_KEY, the field's value, INTENT_EXCEL_OPTION_REF and
 * INTENT_EXCEL_ITEM_NAME): the value's own options, or, when the field refers to another app, that
 * app's records named by the referred field. Type 7 takes one option, the others several. "确定"
 * answers RESULT_OK with the value (values, value_names, value_name) in INTENT_APPLICATION_CHOOSE_DATA_KEY.
 */
public class ExcelOptionPickerActivity extends GroupsBaseActivity {
	/**
	 * The caller's value is read from the intent; pick writes the selection into it and sends it
	 * back.
	 */
	private ShenpiCustomValueContent value;
	/**
	 * optionValues and optionNames are parallel lists: row i stores optionValues.get(i) and shows
	 * optionNames.get(i).
	 */
	private final ArrayList<String> optionValues = new ArrayList<String>();
	private final ArrayList<String> optionNames = new ArrayList<String>();
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_excel_option_picker);
		value = (ShenpiCustomValueContent) getIntent().getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
		final ShenpiCustomItemContent.OptionRefContent ref = (ShenpiCustomItemContent.OptionRefContent) getIntent()
				.getSerializableExtra("INTENT_EXCEL_OPTION_REF");
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText(getIntent().getStringExtra("INTENT_EXCEL_ITEM_NAME"));
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.option_picker_list);
		// Type "7" takes one choice and every other type takes several; showOptions picks the
		// matching row layout.
		listView.setChoiceMode(value.getType().equals("7") ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
		findViewById(R.id.groups_titlebar_right_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pick();
			}
		});
		// A reference with an empty app id falls back to the value's own options.
		if (ref != null && !ref.getApp_id().equals("")) {
			loadRecords(ref);
		} else {
			for (String option : value.getOptions()) {
				optionValues.add(option);
				// For the value's own options, the stored value and the shown name are the same
				// text.
				optionNames.add(option);
			}
			showOptions();
		}
	}

	/** The records of the referred app: each one's id, named by the referred field. */
	private void loadRecords(final ShenpiCustomItemContent.OptionRefContent ref) {
		BaseRequestTask task = new BaseRequestTask() {
			@Override
			protected BaseContent request() {
				return ApiClient.getExcelList(profile.getId(), profile.getToken(), ref.getApp_id(), "1", "", false, "", "", "");
			}
		};
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
				showProgressDialog();
			}

			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				if (UiUtils.checkResult(result, ExcelOptionPickerActivity.this, false)) {
					for (ExcelAppModuleContent record : ((ExcelAppModuleListContent) result).getData()) {
						// Each record is stored by its id and shown by its value in the referred
						// field. When the record has no such field, its id is shown instead.
						ShenpiCustomItemContent named = record.getValueInExcelData(ref.getItem_key(), null);
						optionValues.add(record.getId());
						optionNames.add(named == null ? record.getId() : named.getShowValue());
					}
					// On a failed request the list stays empty, and "确定" then answers no values.
					showOptions();
				}
			}
		});
		task.execute();
	}

	private void showOptions() {
		int mode = value.getType().equals("7") ? android.R.layout.simple_list_item_single_choice
				: android.R.layout.simple_list_item_multiple_choice;
		listView.setAdapter(new ArrayAdapter<String>(this, mode, optionNames));
		for (int i = 0; i < optionValues.size(); i++) {
			// A row is checked when its stored value is already among the value's values. When
			// values is null, nothing is checked.
			listView.setItemChecked(i, value.getValues() != null && value.getValues().contains(optionValues.get(i)));
		}
	}

	private void pick() {
		ArrayList<String> values = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < optionValues.size(); i++) {
			if (listView.isItemChecked(i)) {
				values.add(optionValues.get(i));
				names.add(optionNames.get(i));
			}
		}
		value.setValues(values);
		value.setValue_names(names);
		// The names are joined with commas, so picks named "A" and "B" give value_name "A,B".
		value.setValue_name(android.text.TextUtils.join(",", names));
		setResult(RESULT_OK, new Intent().putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", value));
		finish();
	}
}
