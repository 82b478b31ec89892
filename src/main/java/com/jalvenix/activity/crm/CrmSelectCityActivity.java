package com.jalvenix.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * Picks a place: country, province and city (INTENT_SELECT_CITY_KEY: the current ones). The
 * result is INTENT_SELECT_COUNTRY_NAME_KEY, INTENT_SELECT_PROVINCE_NAME_KEY and
 * INTENT_SELECT_CITY_NAME_KEY.
 */
public class CrmSelectCityActivity extends CrmSimpleScreen {

	/** The picker of a city (with its province and country). */
	public static final int TYPE_SELECT_CITY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_select_city);
		ArrayList<String> selected = getIntent().getStringArrayListExtra("INTENT_SELECT_CITY_KEY");
		if (selected != null) {
			int[] fields = {R.id.city_country_edit, R.id.city_province_edit, R.id.city_city_edit};
			for (int i = 0; i < fields.length && i < selected.size(); i++) {
				setText(fields[i], selected.get(i));
			}
		}
		setupTitle("所在城市", "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("INTENT_SELECT_COUNTRY_NAME_KEY", text(R.id.city_country_edit));
				data.putExtra("INTENT_SELECT_PROVINCE_NAME_KEY", text(R.id.city_province_edit));
				data.putExtra("INTENT_SELECT_CITY_NAME_KEY", text(R.id.city_city_edit));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
