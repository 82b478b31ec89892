/*
 * Tests the action sheet that opens when the user taps a message bob sent in their one-to-one
 * chat, using the me, bob and bobData fixtures from ChatTestBase. On that message the user likes
 * it, opens the voter list, sends a quoted reply and turns it into a task. The results are checked
 * in the user's live chat list, in bob's list and in the server's jobs rows. The sheet is opened
 * again through actions() before each step, so each step works on a new dialog.
 */
package com.jalvenix.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.activity.ChatActivity;
import com.jalvenix.activity.VoterListActivity;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** On a message: vote up, the voter list, a quick reply, and a task made of it. */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest extends ChatTestBase {

	@Test
	public void messageActions() throws Exception {
		// Bob addresses the chat with "p2p_" plus the user's id, while the user's side of the same
		// chat uses bob's id.
		bobData.sendP2pText("p2p_" + me.getId(), "明天交报告");
		// mine is the live list the app updates, so waitFor can poll its size and contents.
		ArrayList<GroupChatContent> mine = DataService.getInstance().getChatList("p2p_" + bob.getId());
		waitFor(() -> mine.size() == 1);
		ChatActivity chat = openChat("p2p_" + bob.getId());

		actions(chat).findViewById(R.id.chat_like_btn).performClick();
		waitFor(() -> mine.get(0).getVote_count().equals("1"));

		// The sheet is reopened so its label shows the vote just cast.
		Dialog dialog = actions(chat);
		waitFor(() -> ((TextView) dialog.findViewById(R.id.person_like_text)).getText().toString().equals("Amy赞了"));
		dialog.findViewById(R.id.vote_person_like_root).performClick();
		Intent voters = shadowOf(chat).getNextStartedActivity();
		ListView list = (ListView) Robolectric.buildActivity(VoterListActivity.class, voters).setup().get()
				.findViewById(R.id.voter_list);
		// A voter-list item is the voter's name and the vote word joined by two spaces.
		assertEquals("Amy  赞", list.getAdapter().getItem(0));

		((EditText) dialog.findViewById(R.id.chat_reply_edit)).setText("好的");
		dialog.findViewById(R.id.chat_reply_btn).performClick();
		ArrayList<GroupChatContent> bobs = bobData.getChatList("p2p_" + me.getId());
		waitFor(() -> bobs.size() == 2 && mine.size() == 2);
		// The reply reaches bob as a "comment" message whose source_msg quotes the original text.
		assertEquals("comment", bobs.get(1).getType());
		assertEquals("明天交报告", bobs.get(1).getParams().getSource_msg().getContent());

		actions(chat).findViewById(R.id.chat_responsible_text).performClick();
		// Tapping chat_responsible_text makes one jobs row, whose content is the message text.
		waitFor(() -> server.rows("jobs").size() == 1);
		assertEquals("明天交报告", server.rows("jobs").get(0).getString("content"));
	}

	/** Taps bob's first message: its action sheet. */
	private static Dialog actions(ChatActivity chat) {
		// Builds the first data row after the headers, taps its chat_root and returns the dialog
		// Robolectric last recorded.
		ListView list = (ListView) chat.findViewById(R.id.page_groups_chat_chat_list);
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.chat_root).performClick();
		return ShadowDialog.getLatestDialog();
	}
}
