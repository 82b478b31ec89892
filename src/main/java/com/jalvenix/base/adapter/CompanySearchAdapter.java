/*
 * Filters the CRM company list from DataService against the typed text and shows the matches as
 * one-line drop-down rows. Android's Filter runs performFiltering on a worker thread, which builds
 * a fresh match list there. publishResults then replaces the adapter's list on the UI thread.
 * convertResultToString makes a picked row put the company's title into the text field.
 */
package com.jalvenix.base.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent;
import com.jalvenix.service.DataService;

import java.util.ArrayList;

/**
 * The CRM companies whose name or alias holds what was typed, for the company field's drop-down.
 */
public class CompanySearchAdapter extends BaseAdapter implements Filterable {

	private final Activity activity;
	/**
	 * The matches of the last finished filtering; only publishResults changes it, clearing it and
	 * refilling it as a whole.
	 */
	private final ArrayList<CrmCompanyItemContent> found = new ArrayList<CrmCompanyItemContent>();

	public CompanySearchAdapter(Activity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return found.size();
	}

	@Override
	public Object getItem(int position) {
		return found.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The platform's one-line drop-down layout has a TextView as its root, which is what
			// lets the cast below work.
			convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		}
		((TextView) convertView).setText(found.get(position).getTitle());
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				ArrayList<CrmCompanyItemContent> matches = new ArrayList<CrmCompanyItemContent>();
				// Case is ignored on both sides, so " AB " searches for "ab". An empty or
				// all-space keyword matches nothing, so the drop-down empties instead of listing
				// every company.
				String keyword = constraint == null ? "" : constraint.toString().trim().toLowerCase();
				if (!keyword.equals("")) {
					for (CrmCompanyItemContent company : DataService.getInstance().getCrmCompanies()) {
						if (company.getTitle().toLowerCase().contains(keyword) || company.getAlias().toLowerCase().contains(keyword)) {
							matches.add(company);
						}
					}
				}
				FilterResults results = new FilterResults();
				results.values = matches;
				results.count = matches.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				found.clear();
				if (results.values != null) {
					found.addAll((ArrayList<CrmCompanyItemContent>) results.values);
				}
				notifyDataSetChanged();
			}

			@Override
			public CharSequence convertResultToString(Object result) {
				return ((CrmCompanyItemContent) result).getTitle();
			}
		};
	}
}
