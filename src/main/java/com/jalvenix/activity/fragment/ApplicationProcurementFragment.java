/*
 * Shows a request's total amount and one row per line item, each with a subtype, a sum and a
 * usage, all in setting views whose actions do nothing. init stores the activity and wrapper.
 * onCreateView keeps the inflater and binds the total view and the row container. fillData then
 * writes the total and appends a row for each item before the activity shows its content. init
 * must come first, and rows can only be added once inflater and itemRoot are set.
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
import com.jalvenix.content.ApplicationContent.ItemsData;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.gardatra.groups.R;

public class ApplicationProcurementFragment extends AbstractAppraiseFragment {
	private ApplicationDetailActivity activity;
	
	private int pageIndex = 0;
	private LayoutInflater inflater = null;
	private ApplicationWrapper wrapper = null;
	private ApplicationSettingItemView totalView;
	private LinearLayout itemRoot;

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
		View view = this.inflater.inflate(R.layout.page_detail_application_procurement,	container, false);
		
		bindItemViews(view);
		fillData();
		
		activity.showContent();

		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	private void bindItemViews(View view) {
		totalView = (ApplicationSettingItemView) view.findViewById(R.id.setting_total);
		totalView.setup(0, "", new ApplicationSettingItemView.ItemActionListener() {
			@Override
			public void onAction() {
			}
		});
		totalView.apply();
		
		itemRoot = (LinearLayout) view.findViewById(R.id.setting_item_root);
	}
	
	private void addItemRow(ItemsData item) {
		// Uses the inflater kept from onCreateView; each row is added to itemRoot at full width
		// before its views are configured.
		View view = inflater.inflate(R.layout.listarray_application_procurement, null);
		itemRoot.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		ApplicationSettingItemView subType = (ApplicationSettingItemView) view.findViewById(R.id.setting_1);
		subType.setup(0, "", new ApplicationSettingItemView.ItemActionListener() {
			@Override
			public void onAction() {
			}
		});
		setHalfWidth(subType);
		subType.apply();
		
		ApplicationSettingItemView money = (ApplicationSettingItemView) view.findViewById(R.id.setting_2);
		// The decimal count is set on the money view before its setup and apply calls.
		money.setNumberDecima(2);
		money.setup(0, "", new ApplicationSettingItemView.ItemActionListener() {
			@Override
			public void onAction() {
			}
		});
		setHalfWidth(money);
		money.apply();
		
		ApplicationSettingItemView usage = (ApplicationSettingItemView) view.findViewById(R.id.setting_3);
		usage.setup(0, "", new ApplicationSettingItemView.ItemActionListener() {
			@Override
			public void onAction() {
			}
		});
		usage.apply();
		
		LinearLayout deleter = (LinearLayout) view.findViewById(R.id.setting_3_delete);
		// The per-row delete control is hidden, so rows here cannot be removed.
		deleter.setVisibility(View.GONE);
		
		subType.setTextContent(item.getSubtype());
		Double sum = UiUtils.toDouble(item.getSum(), 0.0);
		if (sum == 0) {
			money.setTextContent("0.00");
		} else {
			money.setTextContent(UiUtils.formatNumber(sum + "", 2));
		}
		usage.setTextContent(item.getUsage());
	}
	
	private void fillData() {
		Double amount = UiUtils.toDouble(wrapper.getAmount(), 0.0);
		if (amount == 0) {
			totalView.setTextContent("0.00");
		} else {
			totalView.setTextContent(UiUtils.formatNumber(amount + "", 2));
		}
		
		// A null item list adds no rows and leaves only the total.
		if (wrapper.getItems() != null) {
			for (ItemsData item : wrapper.getItems()) {
				addItemRow(item);
			}
		}
	}
	
	private void setHalfWidth(View view) {
		// Same halving as the leave page: half of getAvailableWidth for the activity with 0, and
		// the view must sit in a LinearLayout.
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
}
