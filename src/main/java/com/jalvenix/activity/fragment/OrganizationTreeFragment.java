/*
 * Shows either the organization's group tree or the "crm" special group in a list, using
 * OrganizationTreeAdapter. setupData reads two flags from the argument map and must run before
 * onCreateView, which picks the group and builds the adapter with them. refreshData later fetches
 * the same group again from DataService and passes it to the adapter.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalvenix.base.AppConstants;
import com.jalvenix.base.OrganizationTreeAdapter;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.HashMap;

public class OrganizationTreeFragment extends SmartCoverBaseFragment {

	private ListView organizationList;
	OrganizationTreeAdapter adapter;
	private LayoutInflater inflater = null;
	private HashMap<String, Object> arguments =	new HashMap<String, Object>();
	private boolean isCrm = false;
	private boolean isEmbedded = false;

	@Override
	public void setupData(GroupsBaseActivity activity, Object value, int position, TabPagerAdapter adapter) {
		super.bindActivity(activity, position, adapter);
		// The value replaces the default map; a missing key leaves that flag false.
		arguments = (HashMap) value;
		if(arguments.containsKey(AppConstants.IS_SHOW_CRM_FLAG_KEY))
		{
			// When true, both onCreateView and refreshData load the "crm" special group instead of
			// the organization group.
			isCrm = (Boolean) arguments.get(AppConstants.IS_SHOW_CRM_FLAG_KEY);
		}

		if(arguments.containsKey(AppConstants.IS_SHOW_PROJECT_FLAG_KEY))
		{
			// Passed to the adapter with the group data on creation and on every refresh.
			isEmbedded = (Boolean) arguments.get(AppConstants.IS_SHOW_PROJECT_FLAG_KEY);
		}
	}

	@Override
	public void refreshData(final boolean refresh) {
		GroupInfo groupInfo = null;
		if(isCrm)
		{
			groupInfo = DataService.getInstance().getSpecialGroup("crm");
		}
		else {
			groupInfo = DataService.getInstance().getOrganizationGroup();
		}
		// Uses the adapter built in onCreateView, so the view must exist before a refresh.
		adapter.setGroupData(groupInfo, isEmbedded);
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View innerView = this.inflater.inflate(R.layout.page_organization_tree, container, false);
		organizationList = (ListView) innerView.findViewById(R.id.organization_list);

		View footViewLayout = this.inflater.inflate(R.layout.listarray_organization_tree_footview, null);
		// Added before setAdapter.
		organizationList.addFooterView(footViewLayout);
		GroupInfo groupInfo = null;
		if(isCrm)
		{
			groupInfo = DataService.getInstance().getSpecialGroup("crm");
		}
		else {
			groupInfo = DataService.getInstance().getOrganizationGroup();
		}
		adapter = new OrganizationTreeAdapter(activity, groupInfo, isEmbedded);
		organizationList.setAdapter(adapter);
		return innerView;
	}
}
