/*
 * Builds a multi-choice list of colleagues from DataService's full user list, filtered by the
 * range extra, and returns the ones that are checked. The users list is filled once in onCreate
 * and shares its index with the ListView rows. So row i is users.get(i), both when preset checks
 * are applied and when the result is collected. The item-click listener enforces the maximum by
 * undoing the check that went over it.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.UiUtils;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * The general colleague picker (openUserPicker, openUserChooser, openUserSelect,
 * openGroupMemberPicker): the colleagues of INTENT_USER_RANGE_KEY (everyone when empty), those of
 * INTENT_USER_PRESET_KEY checked, at most INTENT_USER_MAX_KEY of them (no limit when 0 or less).
 * "确定" answers result 3 with the picked colleagues in INTENT_JOB_OWNERS_KEY.
 */
public class UserPickerActivity extends GroupsBaseActivity {
	/**
	 * Index-aligned with the list rows; the ListView's check state is the only record of which
	 * users are selected.
	 */
	private final ArrayList<GroupUser> users = new ArrayList<GroupUser>();
	private ListView listView;
	private int maxCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_picker);
		ArrayList<String> range = getIntent().getStringArrayListExtra("INTENT_USER_RANGE_KEY");
		ArrayList<String> preset = getIntent().getStringArrayListExtra("INTENT_USER_PRESET_KEY");
		// When the extra is missing this is 0, which means no limit.
		maxCount = getIntent().getIntExtra("INTENT_USER_MAX_KEY", 0);
		for (GroupUser user : DataService.getInstance().getAllUsers()) {
			// A null or empty range keeps every user; otherwise only users whose id is in the
			// range are kept.
			if (range == null || range.isEmpty() || range.contains(user.getUser_id())) {
				users.add(user);
			}
		}
		((LinearLayout) findViewById(R.id.groups_titlebar_left_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("选择同事");
		ArrayList<String> names = new ArrayList<String>();
		for (GroupUser user : users) {
			names.add(user.getNickname());
		}
		listView = (ListView) findViewById(R.id.user_picker_list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		for (int i = 0; i < users.size(); i++) {
			// Preset ids are matched only against users that have a row, so a preset id outside
			// the range is dropped.
			listView.setItemChecked(i, preset != null && preset.contains(users.get(i).getUser_id()));
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The ListView has already toggled the row when this runs. With a maximum of 3,
				// checking a fourth row makes the count 4 > 3, so that row is unchecked again and
				// the toast shows. Unchecking a row never triggers this, because isItemChecked is
				// then false.
				if (maxCount > 0 && listView.isItemChecked(position) && listView.getCheckedItemCount() > maxCount) {
					listView.setItemChecked(position, false);
					UiUtils.showToast("最多选择" + maxCount + "人", 10);
				}
			}
		});
		((LinearLayout) findViewById(R.id.groups_titlebar_right_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<GroupUser> picked = new ArrayList<GroupUser>();
				for (int i = 0; i < users.size(); i++) {
					if (listView.isItemChecked(i)) {
						// Picked users keep list order, not the order in which they were ticked.
						picked.add(users.get(i));
					}
				}
				Intent data = new Intent();
				data.putExtra("INTENT_JOB_OWNERS_KEY", picked);
				// The result code is 3, not RESULT_OK, so a caller has to test for 3.
				setResult(3, data);
				finish();
			}
		});
	}
}
