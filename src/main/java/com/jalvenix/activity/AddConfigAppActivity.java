/*
 * Lists the apps bound to one project or customer and lets an editor replace that set. The
 * starting list comes from the intent. Tapping a row opens that app's template. The add button
 * loads the company's apps, drops those without an app id and shows them in a multi-choice dialog,
 * with the already bound ones checked. On confirm, the picks go straight to onSaved while the
 * target is still being created. Otherwise their ids are posted to bindTableApps and onSaved runs
 * after the server's answer. boundApps is the one list of record: names mirrors it for the
 * adapter, and onSaved replaces it, redraws the list and sets the result.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.DataService;

import java.util.ArrayList;

/**
 * The table apps bound to a project or a customer. A tap opens the app's records. Who may edit the
 * project or customer picks the bound apps among the company's own apps ("添加"); the new set is
 * saved on the server and answered to REQUEST_CONFIG_APP with RESULT_CONFIG_APP and the bound
 * list under PROJECT_CONFIG_RESULT_TO_DETAIL.
 */
public class AddConfigAppActivity extends GroupsBaseActivity {

	public static final int REQUEST_CONFIG_APP = 92;
	public static final int RESULT_CONFIG_APP = 69;
	/**
	 * These values are for the target-type extra, which is passed unchanged to bindTableApps.
	 */
	public static final String TARGET_PROJECT = "project";
	public static final String TARGET_CUSTOMER = "customer";

	/**
	 * List positions index straight into this list, so names must be rebuilt from it by showApps
	 * after every change.
	 */
	private final ArrayList<ApplicationConfigItem> boundApps = new ArrayList<ApplicationConfigItem>();
	/**
	 * Display labels backing the adapter; only showApps fills it, from boundApps in the same
	 * order.
	 */
	private final ArrayList<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView emptyText;
	private String targetType;
	private String targetId;
	/** The project or customer is still being made (no id yet): the picks are only answered. */
	private boolean creating;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_config_app);
		Intent intent = getIntent();
		targetType = intent.getStringExtra("INTENT_CONFIG_APP_TARGET_TYPE_KEY");
		targetId = intent.getStringExtra("INTENT_CONFIG_APP_TARGET_ID_KEY");
		creating = intent.getBooleanExtra("INTENT_CONFIG_APP_CREATE_KEY", false);
		// The extra is cast to a list of items; without it boundApps stays empty and the empty
		// text shows.
		ArrayList<ApplicationConfigItem> apps = (ArrayList<ApplicationConfigItem>) intent.getSerializableExtra("INTENT_CONFIG_APP_LIST_KEY");
		if (apps != null) {
			boundApps.addAll(apps);
		}
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("应用");
		View addButton = findViewById(R.id.groups_titlebar_right_btn);
		((TextView) findViewById(R.id.groups_titlebar_right_text)).setText("添加");
		// The add button shows only when the caller passes the edit flag as true; without it the
		// screen is read-only.
		addButton.setVisibility(intent.getBooleanExtra("INTENT_CONFIG_APP_EDIT_KEY", false) ? View.VISIBLE : View.GONE);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadCompanyApps();
			}
		});
		emptyText = (TextView) findViewById(R.id.config_app_empty);
		ListView list = (ListView) findViewById(R.id.config_app_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position maps to boundApps directly, because names is built from it in the same
				// order.
				ActivityNavigator.openAppTemplate(AddConfigAppActivity.this, boundApps.get(position).getApp_id(), null);
			}
		});
		showApps();
	}

	private void showApps() {
		names.clear();
		for (ApplicationConfigItem app : boundApps) {
			names.add(app.getName());
		}
		adapter.notifyDataSetChanged();
		emptyText.setVisibility(boundApps.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** The company's own apps (those with an app id), then the pick. */
	private void loadCompanyApps() {
		// The session id is read on the UI thread and captured, so the background request uses the
		// value current at the tap.
		final String sessionId = DataService.getInstance().getSessionId();
		BaseRequestTask task = new BaseRequestTask() {
			@Override
			protected BaseContent request() {
				return ApiClient.getAppConfig(sessionId);
			}
		};
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
				showProgress();
			}

			@Override
			public void onResult(BaseContent result) {
				hideProgress();
				// On a failed result nothing more happens here and no dialog opens.
				if (UiUtils.isResultSuccess(result, AddConfigAppActivity.this, true)) {
					ArrayList<ApplicationConfigItem> apps = new ArrayList<ApplicationConfigItem>();
					ApplicationConfigContent config = (ApplicationConfigContent) result;
					if (config.getData() != null && config.getData().getApp_list() != null) {
						for (ApplicationConfigItem app : config.getData().getApp_list()) {
							// Apps with a null or empty id are left out, because the pre-check and
							// the save both work on app ids.
							if (app.getApp_id() != null && !app.getApp_id().equals("")) {
								apps.add(app);
							}
						}
					}
					pickApps(apps);
				}
			}
		});
		task.execute();
	}

	private void pickApps(final ArrayList<ApplicationConfigItem> apps) {
		// With nothing to offer, a toast replaces the dialog and the bound set stays as it was.
		if (apps.isEmpty()) {
			UiUtils.showToast("暂无可添加的应用", 10);
			return;
		}
		String[] labels = new String[apps.size()];
		final boolean[] checked = new boolean[apps.size()];
		for (int i = 0; i < apps.size(); i++) {
			labels[i] = apps.get(i).getName();
			for (ApplicationConfigItem bound : boundApps) {
				// An item starts checked if any bound app has the same id: bound ids {a, c}
				// against offered {a, b, c} give {true, false, true}. A bound app that is not
				// offered cannot be picked, since picked is built only from apps.
				checked[i] |= apps.get(i).getApp_id().equals(bound.getApp_id());
			}
		}
		new AlertDialog.Builder(this).setTitle("添加应用")
				.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// The same array given to setMultiChoiceItems is kept in step here, so the
						// confirm handler reads the user's final choices.
						checked[which] = isChecked;
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<ApplicationConfigItem> picked = new ArrayList<ApplicationConfigItem>();
						for (int i = 0; i < apps.size(); i++) {
							if (checked[i]) {
								picked.add(apps.get(i));
							}
						}
						savePicked(picked);
					}
				}).setNegativeButton("取消", null).create().show();
	}

	private void savePicked(final ArrayList<ApplicationConfigItem> picked) {
		// While creating there is no target id to save against, so the picks go straight to the
		// result.
		if (creating) {
			onSaved(picked);
			return;
		}
		final ArrayList<String> ids = new ArrayList<String>();
		for (ApplicationConfigItem app : picked) {
			// Only the ids are sent, serialised by fastjson as a JSON array, e.g. ["a","c"].
			ids.add(app.getApp_id());
		}
		BaseRequestTask task = new BaseRequestTask() {
			@Override
			protected BaseContent request() {
				return ApiClient.bindTableApps(profile.getId(), profile.getToken(), targetType, targetId, JSON.toJSONString(ids));
			}
		};
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
				showProgress();
			}

			@Override
			public void onResult(BaseContent result) {
				hideProgress();
				if (UiUtils.isResultSuccess(result, AddConfigAppActivity.this, true)) {
					ApplicationConfigContent saved = (ApplicationConfigContent) result;
					// The server's list is used when its data is present; otherwise the local
					// picks become the saved set.
					onSaved(saved.getData() == null ? picked : saved.getData().getApp_list());
				}
			}
		});
		task.execute();
	}

	private void onSaved(ArrayList<ApplicationConfigItem> apps) {
		// The list is replaced, not merged, because the dialog returns the whole wanted set and
		// unchecked apps must drop out.
		boundApps.clear();
		boundApps.addAll(apps);
		showApps();
		Intent data = new Intent();
		// A copy goes into the result. setResult runs on each save, so the last save is what the
		// caller receives, and the screen stays open.
		data.putExtra("PROJECT_CONFIG_RESULT_TO_DETAIL", new ArrayList<ApplicationConfigItem>(boundApps));
		setResult(RESULT_CONFIG_APP, data);
	}
}
