/*
 * Lists the nicknames of a department's members, looking the department up in DataService by the
 * id passed in as data. The text is filled when the view is created and on each reloadData call.
 * Date changes are ignored.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenix.base.UiUtils;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

/** The members of the department whose log the host shows (GroupLogActivity). */
public class UserStatusFragment extends BaseDayFragment {
	private TextView text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_day_text, container, false);
		text = (TextView) view.findViewById(R.id.day_text);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		reloadData();
	}

	@Override
	public void reloadData() {
		// The department comes from the local DataService cache by id. If it is not there yet, or
		// the view is not built, the text keeps its old content.
		GroupInfo group = DataService.getInstance().getGroupInfo((String) data);
		if (text != null && group != null) {
			text.setText(UiUtils.joinNicknames(group.getGroup_users()));
		}
	}

	@Override
	public void setDate(DateTime date) {
	}
}
