/*
 * Shows a request's destination location and its start and end dates in three setting views whose
 * actions do nothing. init stores the activity and wrapper. onCreateView inflates the layout, sets
 * up and sizes the views, fills them from the wrapper's item and shows the activity's content, so
 * init must run before the view is created.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalvenix.activity.ApplicationDetailActivity;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicationContent.ApplicationWrapper;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.gardatra.groups.R;

public class ApplicationOutworkFragment extends AbstractAppraiseFragment {
	private ApplicationDetailActivity activity;
	
	private int pageIndex = 0;
	private LayoutInflater inflater = null;
	private ApplicationWrapper wrapper = null;
	
	/**
	 * Bound in bindItemViews, which onCreateView calls before fillData writes to them.
	 */
	private ApplicationSettingItemView daysView, startDateView, endDateView;

	@Override
	public void init(Activity activity, Object content, int pageIndex) {
		this.activity = (ApplicationDetailActivity) activity;
		this.wrapper = (ApplicationWrapper) content;
		this.pageIndex = pageIndex;
	}
	
	@Override
	public void onVisible(boolean visible) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = this.inflater.inflate(R.layout.page_detail_application_outwork,	container, false);
		
		bindItemViews(view);
		fillData();
		
		activity.showContent();

		return view;
	}
	
	private void bindItemViews(View view) {
		daysView = (ApplicationSettingItemView) view.findViewById(R.id.setting_days);
		daysView.setup(0, "", new ApplicationSettingItemView.ItemActionListener() {
			@Override
			public void onAction() {
			}
		});
		daysView.apply();
		// The view bound to setting_days holds the destination text here, so it is allowed two
		// lines and given the wide width.
		daysView.setTextLines(2);
		setItemWidth(daysView, true);
		
		startDateView = (ApplicationSettingItemView) view.findViewById(R.id.setting_start_date);
		startDateView.setup(0, "", new ApplicationSettingItemView.ItemActionListener() {
			@Override
			public void onAction() {
			}
		});
		startDateView.apply();
		setItemWidth(startDateView, false);
		
		endDateView = (ApplicationSettingItemView) view.findViewById(R.id.setting_end_date);
		endDateView.setup(0, "", new ApplicationSettingItemView.ItemActionListener() {
			@Override
			public void onAction() {
			}
		});
		endDateView.apply();
		setItemWidth(endDateView, false);
	}

	private void fillData() {
	    daysView.setTextContent(wrapper.getItem().getDstloc());
		// Dates go through UiUtils.formatDate, whereas the leave page uses formatDateTime.
		startDateView.setTextContent(UiUtils.formatDate(wrapper.getItem().getStime()));
		endDateView.setTextContent(UiUtils.formatDate(wrapper.getItem().getEtime()));
	}
	
    /**
     * When isBig is true, the width is what UiUtils.getAvailableWidth returns for the activity
     * with 188 as its second argument; otherwise it is UiUtils.dp(94.0F). The cast requires a
     * LinearLayout parent.
     */
    private void setItemWidth(View view, boolean isBig) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		if (isBig) {
		    layoutParams.width = UiUtils.getAvailableWidth((Context) activity, 188);
		} else {
		    layoutParams.width = UiUtils.dp(94.0F);
		}
		view.setLayoutParams(layoutParams);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
