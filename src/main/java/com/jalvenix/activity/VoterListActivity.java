/*
 * Reads the serialized vote wrapper and flattens its three voter lists into two parallel lists:
 * one of users and one of row labels. The labels are shown in a plain list. Because add appends to
 * both lists together, a row's position picks the matching user whose card opens on tap.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.ChatOperateContent;
import com.jalvenix.content.GroupInfoContent;

import java.util.ArrayList;

/**
 * Who voted on a chat message (extra INTENT_VOTE_DATA_KEY): each voter with the vote, the likes
 * first; a tap opens the voter's card.
 */
public class VoterListActivity extends GroupsBaseActivity {

	private final ArrayList<GroupInfoContent.GroupUser> voters = new ArrayList<GroupInfoContent.GroupUser>();
	private final ArrayList<String> rows = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voter_list);
		ChatOperateContent.ChatOperateDataWrapper votes =
				(ChatOperateContent.ChatOperateDataWrapper) getIntent().getSerializableExtra("INTENT_VOTE_DATA_KEY");
		// Without the extra both lists stay empty and the list shows no rows.
		if (votes != null) {
			// The order of these calls sets the row order: likes, then dislikes ("踩"), then
			// questions ("疑问").
			add(votes.getVoters(), "赞");
			add(votes.getDowners(), "踩");
			add(votes.getMiddlers(), "疑问");
		}
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView list = (ListView) findViewById(R.id.voter_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ActivityNavigator.openUserInfo(VoterListActivity.this, voters.get(position));
			}
		});
	}

	private void add(ArrayList<GroupInfoContent.GroupUser> users, String vote) {
		// A null group is skipped. A user who appears in two groups gets one row for each.
		if (users == null) {
			return;
		}
		for (GroupInfoContent.GroupUser user : users) {
			voters.add(user);
			// For example, nickname "A" with "赞" gives the row "A  赞", with two spaces between.
			rows.add(user.getNickname() + "  " + vote);
		}
	}
}
