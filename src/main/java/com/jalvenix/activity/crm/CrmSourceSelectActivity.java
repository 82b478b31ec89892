/*
 * Lets the user type a source channel and returns it trimmed as INTENT_SOURCE_NAME_KEY. An empty
 * field shows a toast and keeps the screen open.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gardatra.groups.R;
import com.jalvenix.base.UiUtils;

/**
 * The source channel of an opportunity, as the user names it; the result is
 * INTENT_SOURCE_NAME_KEY.
 */
public class CrmSourceSelectActivity extends CrmSimpleScreen {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_source_select);
		setupTitle("来源渠道", "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// text() trims, so a field of only spaces counts as empty.
				if (text(R.id.source_edit).equals("")) {
					UiUtils.showToast("请输入来源渠道", 10);
					return;
				}
				Intent data = new Intent();
				data.putExtra("INTENT_SOURCE_NAME_KEY", text(R.id.source_edit));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
