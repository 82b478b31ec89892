/*
 * Keeps a filtered copy of DataService's history chats in chats and shows it through ChatAdapter.
 * refreshChats rebuilds that copy on every resume and whenever the chat notifier fires, which is
 * why the observer is registered in onCreate and unregistered in onDestroy. Row clicks index into
 * the same filtered list the adapter reads, so a clicked position matches the row shown. Names
 * come from chatName, which falls back from group or user records to the last message's sender.
 */
package com.jalvenix.activity;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.HistoryChatListContentEx;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;

/**
 * The Messages tab of both main hosts: the user's conversations, the latest first, each with its
 * last message and unread count; a row opens the chat. Opened from a search (INTENT_SEARCH_KEY),
 * it shows only the conversations whose name or last message holds the keyword. In
 * SmartCoverTabActivity its title's "+" shows the host's new-chat choice (showChatFragment).
 */
public class GroupListActivity extends GroupsBaseActivity {
	private ListView listView;
	private TextView emptyText;
	/**
	 * Never null: a missing search extra becomes "", which turns filtering off.
	 */
	private String searchKey = "";
	private final ArrayList<HistoryChatListContentEx> chats = new ArrayList<HistoryChatListContentEx>();
	private final ChatAdapter adapter = new ChatAdapter();
	/**
	 * Notifier callbacks are moved to the UI thread, so chats and the adapter are only changed
	 * there.
	 */
	private final DataSetObserver chatObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshChats();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_list);
		String key = getIntent().getStringExtra("INTENT_SEARCH_KEY");
		searchKey = key == null ? "" : key;
		emptyText = (TextView) findViewById(R.id.group_list_empty);
		listView = (ListView) findViewById(R.id.group_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ActivityNavigator.openChatById(GroupListActivity.this, chats.get(position).getChat_id());
			}
		});
		DataService.getInstance().getChatChangeNotifier().registerObserver(chatObserver);
		// The new-chat button is shown and wired only when the host is SmartCoverTabActivity;
		// elsewhere right_btn keeps its layout visibility.
		if (getParent() instanceof SmartCoverTabActivity) {
			View newButton = findViewById(R.id.right_btn);
			newButton.setVisibility(View.VISIBLE);
			newButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((SmartCoverTabActivity) getParent()).showChatFragment();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshChats();
	}

	@Override
	protected void onDestroy() {
		// Unregistering pairs with the registration in onCreate; without it the notifier would
		// keep calling refreshChats on a destroyed activity.
		DataService.getInstance().getChatChangeNotifier().unregisterObserver(chatObserver);
		super.onDestroy();
	}

	private void refreshChats() {
		// Rebuilt from scratch each time, keeping DataService's order. The match is a
		// case-sensitive String.contains: with key "plan", a chat named "Plans" whose last message
		// is "hi" is dropped. A chat without a last message can match only by its name.
		chats.clear();
		for (HistoryChatListContentEx chat : DataService.getInstance().getHistoryChats()) {
			String message = chat.getLast_message() == null ? "" : chat.getLast_message().getContent();
			if (searchKey.equals("") || chatName(chat).contains(searchKey) || message.contains(searchKey)) {
				chats.add(chat);
			}
		}
		adapter.notifyDataSetChanged();
		// The empty text shows both when there are no chats at all and when the search matches
		// none.
		emptyText.setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** A group chat's group name, or the other user's name. */
	private static String chatName(HistoryChatListContentEx chat) {
		if (chat.isGroupChat()) {
			GroupInfo group = DataService.getInstance().getGroup(chat.getChat_id());
			return group == null ? "" : group.getGroup_name();
		}
		// Private chats try the user record first, then the last message's sender name, and end
		// with "" when both are missing.
		GroupUser user = DataService.getInstance().getUser(chat.getUser_id());
		if (user != null) {
			return user.getNickname();
		}
		return chat.getLast_message() == null ? "" : chat.getLast_message().getNickname();
	}

	private class ChatAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return chats.size();
		}

		@Override
		public Object getItem(int position) {
			return chats.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they shift whenever the filtered list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.listarray_group_list_item, parent, false);
			HistoryChatListContentEx chat = chats.get(position);
			((TextView) view.findViewById(R.id.group_list_item_name)).setText(chatName(chat));
			((TextView) view.findViewById(R.id.group_list_item_message))
					.setText(chat.getLast_message() == null ? "" : chat.getLast_message().getContent());
			((TextView) view.findViewById(R.id.group_list_item_unread))
					.setText(chat.getUnread_count() > 0 ? String.valueOf(chat.getUnread_count()) : "");
			return view;
		}
	}
}
