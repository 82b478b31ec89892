/*
 * The user opens a one-to-one chat with bob, types text, adds an emoji from the face grid and
 * sends it. Bob's data then holds the message with one unread, and the user's copy gets a positive
 * mid once the server confirms it. The Messages screen is set up before bob replies, so its list
 * has to update live. The reply must show there with one unread, and clicking the row must start
 * the chat.
 */
package com.jalvenix.activity.chat;

import com.jalvenix.activity.PhoneScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.GridView;

import com.gardatra.groups.R;
import com.jalvenix.activity.ChatActivity;
import com.jalvenix.activity.GroupListActivity;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** A chat with a colleague; the text with an emoji reaches bob live, unread in his list. */
@RunWith(RobolectricTestRunner.class)
public class ChatP2pTest extends ChatTestBase {

	@Test
	public void textReachesColleagueLive() throws Exception {
		ChatActivity chat = openChat("p2p_" + bob.getId());
		EditText edit = (EditText) chat.findViewById(R.id.groups_chat_edittext);
		edit.setText("你好");
		// The test waits until the face grid is in the layout before using it.
		waitFor(() -> chat.findViewById(R.id.face_gridView) != null);
		GridView faces = (GridView) chat.findViewById(R.id.face_gridView);
		// The face at position 1 appends "[OK]" to the text already typed.
		faces.getAdapter().getView(1, null, faces).findViewById(R.id.face_img).performClick();
		assertEquals("你好[OK]", edit.getText().toString());
		PhoneScreen.tap(chat.findViewById(R.id.groups_chat_send_btn));

		final String myChat = "p2p_" + me.getId();
		// Bob's history entry for the chat appears once the message reaches him.
		waitFor(() -> bobData.getHistoryChat(myChat) != null);
		assertEquals(1, bobData.getHistoryChat(myChat).getUnread_count());
		ArrayList<GroupChatContent> received = bobData.getChatList(myChat);
		assertEquals("你好[OK]", received.get(0).getContent());
		assertEquals(me.getId(), received.get(0).getFrom());

		GroupChatContent mine = DataService.getInstance().getChatList("p2p_" + bob.getId()).get(0);
		waitFor(() -> !mine.isFake());
		// A message still marked fake has not been confirmed. After confirmation its mid is a
		// positive server number.
		assertTrue(Long.parseLong(mine.getMid()) > 0);

		// bob answers; it shows in the user's Messages tab, unread, and opens the chat
		GroupListActivity messages = Robolectric.setupActivity(GroupListActivity.class);
		bobData.sendP2pText(myChat, "收到");
		ListView list = (ListView) messages.findViewById(R.id.group_list);
		waitFor(() -> list.getAdapter().getCount() == 1
				&& DataService.getInstance().getHistoryChat("p2p_" + bob.getId()).getUnread_count() == 1);
		// The row is built from the adapter because the list has not been laid out. Clicking it
		// must start ChatActivity.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("收到", ((TextView) row.findViewById(R.id.group_list_item_message)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.group_list_item_unread)).getText().toString());
		list.performItemClick(row, 0, 0);
		assertEquals(ChatActivity.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
	}
}
