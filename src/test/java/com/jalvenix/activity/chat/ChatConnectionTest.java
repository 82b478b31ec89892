/*
 * Tests the chat while the server is down and after it comes back. Once the server stops, the
 * input hint reports the failure, and two sends stay in the local list with mid "-2". After a
 * restart on the same port and a reconnect for both users, a tap on the cover brings back the
 * normal hint. The first failed message is then resent and the second deleted, so one message
 * remains and bob receives it.
 */
package com.jalvenix.activity.chat;

import com.jalvenix.activity.PhoneScreen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.gardatra.groups.R;
import com.jalvenix.activity.ChatActivity;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

/** The connection bar follows the live connection; sends fail; reconnect, resend, delete. */
@RunWith(RobolectricTestRunner.class)
public class ChatConnectionTest extends ChatTestBase {

	@Test
	public void failedSendsAfterRestart() throws Exception {
		ChatActivity chat = openChat("p2p_" + bob.getId());
		EditText edit = (EditText) chat.findViewById(R.id.groups_chat_edittext);
		// The port is kept so the server can restart at the same address the clients already use.
		int port = server.getPort();
		server.stop();
		// tick() moves the clock forward on each poll so timed connection work can run. It always
		// returns true, so only the hint decides when waiting ends.
		waitFor(() -> tick() && edit.getHint().toString().equals("连接失败,点击重连"));

		edit.setText("hi");
		PhoneScreen.tap(chat.findViewById(R.id.groups_chat_send_btn));
		edit.setText("bye");
		PhoneScreen.tap(chat.findViewById(R.id.groups_chat_send_btn));
		ArrayList<GroupChatContent> mine = DataService.getInstance().getChatList("p2p_" + bob.getId());
		waitFor(() -> mine.size() == 2 && mine.get(1).getMid().equals("-2"));
		assertEquals("-2", mine.get(0).getMid());

		server.start(port);
		// Bob's reconnect is done with bob as the current user, and the user is made current again
		// before touching the chat.
		com.jalvenix.base.UserSession.setCurrentUser(bob, false);
		bobData.reconnect(false);
		com.jalvenix.base.UserSession.setCurrentUser(me, false);
		PhoneScreen.tap(chat.findViewById(R.id.bottom_cover));
		// The cover disappearing means the reconnect that the tap started has succeeded.
		waitFor(() -> tick() && chat.findViewById(R.id.bottom_cover).getVisibility() == View.GONE);
		assertEquals("请输入...", edit.getHint().toString());

		// Resend uses the row at index 0 and delete the row at index 1. By the end, only the
		// resent message is left.
		clickRow(chat, 0, "重新发送");
		clickRow(chat, 1, "删除");
		ArrayList<GroupChatContent> bobs = bobData.getChatList("p2p_" + me.getId());
		// isFake() turns false once the server has confirmed the resent message.
		waitFor(() -> bobs.size() == 1 && !mine.get(0).isFake());
		assertEquals("hi", bobs.get(0).getContent());
		assertEquals(1, mine.size());
	}

	/**
	 * Advances the main looper by 500 ms so posted and delayed tasks run.
	 */
	private static boolean tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return true;
	}

	/** Taps message index's bubble and picks item in the resend/delete menu. */
	private static void clickRow(ChatActivity chat, int index, String item) {
		// Any label other than the resend text picks menu position 1, which is delete.
		ListView list = (ListView) chat.findViewById(R.id.page_groups_chat_chat_list);
		View row = list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
		row.findViewById(R.id.chat_root).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		dialog.clickOnItem(item.equals("重新发送") ? 0 : 1);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
