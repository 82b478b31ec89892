/*
 * Lists the sale steps loaded through CrmConfigCache and returns the tapped SaleStep object itself
 * as the INTENT_PHASE_NAME_KEY extra. steps and labels are filled together in the load callback,
 * so row i shows step i. A failed load adds nothing, which leaves the empty hint showing.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gardatra.groups.R;
import com.jalvenix.content.SaleStepContent.SaleStep;
import com.jalvenix.custom.EmptyListHintView;
import com.jalvenix.task.CrmConfigCache;

import java.util.ArrayList;

/**
 * Picks one of the company's sale phases; the result is INTENT_PHASE_NAME_KEY (the SaleStep).
 */
public class CrmPhaseSelectActivity extends CrmSimpleScreen {

	private final ArrayList<SaleStep> steps = new ArrayList<SaleStep>();
	private final ArrayList<String> labels = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_phase_select);
		setupTitle("销售阶段", null, null);
		ListView list = (ListView) findViewById(R.id.phase_list);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The whole step goes into the extra, not just its name; the opportunity editor
				// reads both its key and its value.
				data.putExtra("INTENT_PHASE_NAME_KEY", steps.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		CrmConfigCache.load(CrmConfigCache.SALE_STEP, new CrmConfigCache.Callback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(boolean success, Object data) {
				if (success) {
					// Each step is labelled key, space, value, "%". Example: key "A" with value 30
					// shows "A 30%", the same form the opportunity editor uses for its phase
					// label.
					for (Object step : (ArrayList<Object>) data) {
						steps.add((SaleStep) step);
						labels.add(((SaleStep) step).getKey() + " " + ((SaleStep) step).getValue() + "%");
					}
					adapter.notifyDataSetChanged();
				}
				EmptyListHintView hint = (EmptyListHintView) findViewById(R.id.empty_hint);
				if (steps.isEmpty()) {
					hint.showHint();
				} else {
					hint.hideHint();
				}
			}
		});
	}
}
