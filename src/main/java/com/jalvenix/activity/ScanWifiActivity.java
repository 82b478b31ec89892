/*
 * Lists the results of the last scan the system holds in a ListView built in code, with no new
 * scan started here, and returns the tapped network to the caller.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gardatra.groups.GroupsBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi networks the phone sees; the one tapped goes back as INTENT_WIFI_KEY (a ScanResult).
 */
public class ScanWifiActivity extends GroupsBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A null scan list becomes an empty one, so the loop and adapter still work and the screen
		// shows an empty list.
		final List<ScanResult> results = manager.getScanResults() == null ? new ArrayList<ScanResult>() : manager.getScanResults();
		ArrayList<String> names = new ArrayList<String>();
		for (ScanResult result : results) {
			names.add(result.SSID + "\n" + result.BSSID);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows were added in the order of results, so the row position picks the same
				// ScanResult.
				setResult(Activity.RESULT_OK, new Intent().putExtra("INTENT_WIFI_KEY", results.get(position)));
				finish();
			}
		});
		setContentView(list);
	}
}
