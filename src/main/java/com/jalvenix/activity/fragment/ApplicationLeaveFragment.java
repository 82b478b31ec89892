/*
 * Shows a request's type, duration in days, and start and end times in four setting views whose
 * actions do nothing. init stores the activity and wrapper. onCreateView inflates the layout, sets
 * up and sizes the views, fills them from the wrapper's item and then tells the activity to show
 * its content, so init must come first or fillData has no wrapper to read.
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

public class ApplicationLeaveFragment extends AbstractAppraiseFragment {
	private ApplicationDetailActivity activity;
	
	private int pageIndex = 0;
	private LayoutInflater inflater = null;
	private ApplicationWrapper wrapper = null;

	private ApplicationSettingItemView typeView, daysView, startDateView, endDateView;
	
    /**
     * fillData looks this up by a 1-based subtype index, and its length limits which subtypes get
     * a label.
     */
    private static final String[] subtypeNames = new String[]{"", "", "", "", "", "", "", ""
    	};
	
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
		View view = this.inflater.inflate(R.layout.page_detail_application_leave,	container, false);
		
		bindItemViews(view);
		fillData();
		
		activity.showContent();

		return view;
	}
	
	private void bindItemViews(View view) {
		typeView = (ApplicationSettingItemView) view.findViewById(R.id.setting_type);
		typeView.setup(0, "", new ApplicationSettingItemView.ItemActionListener() {
			@Override
			public void onAction() {
			}
		});
		setHalfWidth(typeView);
		typeView.apply();
		
		daysView = (ApplicationSettingItemView) view.findViewById(R.id.setting_days);
		daysView.setup(0, "", new ApplicationSettingItemView.ItemActionListener() {
			@Override
			public void onAction() {
			}
		});
		daysView.setSingleLine(true);
		daysView.apply();
		setHalfWidth(daysView);
		
		startDateView = (ApplicationSettingItemView) view.findViewById(R.id.setting_start_date);
		startDateView.setup(0, "", new ApplicationSettingItemView.ItemActionListener() {
			@Override
			public void onAction() {
			}
		});
		setHalfWidth(startDateView);
		startDateView.apply();
		
		endDateView = (ApplicationSettingItemView) view.findViewById(R.id.setting_end_date);
		endDateView.setup(0, "", new ApplicationSettingItemView.ItemActionListener() {
			@Override
			public void onAction() {
			}
		});
		setHalfWidth(endDateView);
		endDateView.apply();
	}

	private void fillData() {
		Double days = UiUtils.toDouble(wrapper.getItem().getDuration(), 0.0);
		if (days == 0) {
			daysView.setTextContent("0.0");
		} else {
			daysView.setTextContent(UiUtils.formatNumber(days + "", 1));
		}
		
		// Example: subtype "3" gives index 3 and the label subtypeNames[2]. A subtype parsed to 0,
		// including the fallback, or anything above the array length leaves the type view
		// untouched.
		int index = UiUtils.parseInt(wrapper.getItem().getSubtype(), 0);
		if (index >= 1 && index <= subtypeNames.length) {
			typeView.setTextContent(subtypeNames[index - 1]);
		}
		
		startDateView.setTextContent(UiUtils.formatDateTime(wrapper.getItem().getStime()));
		endDateView.setTextContent(UiUtils.formatDateTime(wrapper.getItem().getEtime()));
	}
	
	private void setHalfWidth(View view) {
		// The cast requires the view to sit in a LinearLayout. The width becomes half of what
		// UiUtils.getAvailableWidth returns for the activity with 0 as its second argument.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		layoutParams.width = UiUtils.getAvailableWidth((Context) activity, 0) / 2;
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
