/*
 * Binds a replaceable list of sales opportunities to rows and opens an opportunity's detail on
 * tap. setData swaps the whole list and redraws, and a null list just empties it.
 */
package com.jalvenix.base.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.SalesOpportunityDetailContent.SalesOpportunityContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of sales opportunities: name, customer, phase with its percent (or 已流失), and the
 * estimated or real deal sum. A row opens the opportunity.
 */
public class OpportunityListAdapter extends BaseAdapter {

	private final Activity activity;
	private final ArrayList<SalesOpportunityContent> items = new ArrayList<SalesOpportunityContent>();

	public OpportunityListAdapter(Activity activity) {
		this.activity = activity;
	}

	public void setData(List<SalesOpportunityContent> data) {
		items.clear();
		if (data != null) {
			items.addAll(data);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.listarray_crm_sales_opportunity_item, null);
		}
		final SalesOpportunityContent item = items.get(position);
		((TextView) convertView.findViewById(R.id.opportunity_name)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.opportunity_customer)).setText(item.getCustomer_name());
		// An is_miss of "1" shows 已流失 instead of the phase. Otherwise the row shows the key and
		// the percent, so key "B" with value "60" shows "B 60%".
		String phase = "1".equals(item.getIs_miss()) ? "已流失" : item.getSale_phase_key() + " " + item.getSale_phase_value() + "%";
		((TextView) convertView.findViewById(R.id.opportunity_phase)).setText(phase);
		// The real deal sum shows only when the phase value is exactly "100" and the opportunity
		// is not lost. Every other case, lost ones included, shows the estimated sum.
		boolean won = "100".equals(item.getSale_phase_value()) && !"1".equals(item.getIs_miss());
		((TextView) convertView.findViewById(R.id.opportunity_money)).setText(won ? item.getReal_deal_sum() : item.getEstimated_deal_sum());
		// Set on each bind so a recycled row opens the opportunity it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openSaleChance(activity, item.getId());
			}
		});
		return convertView;
	}
}
