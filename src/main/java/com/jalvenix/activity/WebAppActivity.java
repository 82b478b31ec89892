package com.jalvenix.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.gardatra.groups.GroupsBaseActivity;

/**
 * A web app of the company, shown in a web view (the intent's data is its address). The member
 * picker answers this screen differently from the others, by its class name.
 */
public class WebAppActivity extends GroupsBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		setContentView(web);
		if (getIntent().getData() != null) {
			web.loadUrl(getIntent().getData().toString());
		}
	}
}
