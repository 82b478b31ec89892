/*
 * Tests a department group chat, including a sign-in on a fresh device. The first test has bob
 * send 35 messages and the user read them. Local data is then wiped and the user signs in again:
 * the chat shows the newest 30 first, scrolling up loads the rest, and after the user replies and
 * bob reports his read state, the label says everyone has read it. The second test has bob send 34
 * messages while the user is disconnected, then checks that the Messages tab on a fresh device
 * shows the group with the last message and 34 unread.
 */
package com.jalvenix.activity.chat;

import com.jalvenix.activity.PhoneScreen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.activity.ChatActivity;
import com.jalvenix.activity.home.MainHostTest;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

/** A department's chat: history 30 a page, send and receive, who has read it; what came while signed out is unread. */
@RunWith(RobolectricTestRunner.class)
public class ChatGroupTest extends ChatTestBase {

	@Test
	public void departmentChat() throws Exception {
		DataService.getInstance().disconnect();
		me.setLoginCom_info(ApiClient.createCompany(me.getId(), me.getToken(), "Acme").getData());
		String companyId = me.getCom_info().getId();
		ApiClient.addCompanyMember(me.getId(), me.getToken(), companyId, "13900000012", "Bob", "");
		String dept = ApiClient.createGroup(me.getId(), me.getToken(), companyId, "", "研发").getData().getGroup_id();
		ApiClient.addGroupUsers(me.getId(), me.getToken(), dept, bob.getId(), false);
		for (int i = 1; i <= 35; i++) {
			bobData.sendGroupText(dept, "m" + i);
		}
		ArrayList<GroupChatContent> bobs = bobData.getChatList(dept);
		// Index 34 is the last of the 35 messages, and the wait ends once the server has confirmed
		// it.
		waitFor(() -> !bobs.get(34).isFake());
		openChat(dept); // read on her device: a fresh one pages them as history
		// Read state is stored under a key made of the group id, "|" and the user's id.
		waitFor(() -> server.table("chat_reads").containsKey(dept + "|" + me.getId()));

		// Releasing the service and deleting the data folder leaves no local history, which is how
		// the fresh device is simulated.
		DataService.getInstance().release();
		deleteTree(new java.io.File(com.jalvenix.base.AppConstants.ROOT_DIR + "data/"));
		me.setToken(ApiClient.login("13900000011", "secret1").getData().getToken());
		UserSession.setCurrentUser(me, false);
		DataService.getInstance().reloadOrganization();
		DataService.getInstance().reconnect(false);
		waitFor(() -> DataService.socketState.equals("SOCKET_CONNECT_OK"));
		ChatActivity chat = openChat(dept);
		ArrayList<GroupChatContent> mine = DataService.getInstance().getChatList(dept);
		// With 30 of the 35 messages on the first page, the oldest one shown is m(35 − 30 + 1) =
		// m6.
		waitFor(() -> mine.size() == 30);
		assertEquals("m6", mine.get(0).getContent());
		ListView list = (ListView) chat.findViewById(R.id.page_groups_chat_chat_list);
		waitFor(() -> {
			// Each poll scrolls far upward so the list asks for older history, until all 35
			// messages are loaded.
			list.scrollListBy(-100000);
			return mine.size() == 35;
		});
		assertEquals("m1", mine.get(0).getContent());

		((EditText) chat.findViewById(R.id.groups_chat_edittext)).setText("收到");
		PhoneScreen.tap(chat.findViewById(R.id.groups_chat_send_btn));
		// Bob's list holds 36 messages: his 35 plus the user's reply.
		waitFor(() -> bobs.size() == 36 && bobs.get(35).getContent().equals("收到"));
		bobData.sendReadState(dept, bob.getId(), "Bob", true);
		TextView read = (TextView) chat.findViewById(R.id.chat_readed_text);
		waitFor(() -> {
			// Each poll moves the clock forward one second so the read label can refresh.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return read.getText().toString().equals("全部成员已读");
		});
	}

	@Test
	public void messagesWhileSignedOutAreUnreadInTheMessagesTab() throws Exception {
		// Disconnects first so that bob's messages arrive while the user is offline.
		DataService.getInstance().disconnect();
		me.setLoginCom_info(ApiClient.createCompany(me.getId(), me.getToken(), "Acme").getData());
		ApiClient.addCompanyMember(me.getId(), me.getToken(), me.getCom_info().getId(), "13900000012", "Bob", "");
		String yard = ApiClient.createGroup(me.getId(), me.getToken(), me.getCom_info().getId(), "", "Yard").getData().getGroup_id();
		ApiClient.addGroupUsers(me.getId(), me.getToken(), yard, bob.getId(), false);
		for (int i = 1; i <= 34; i++) {
			bobData.sendGroupText(yard, "y" + i);
		}
		// All 34 messages must be stored on the server before the user signs in.
		waitFor(() -> server.rows("chat_messages").size() == 34);

		// Tab 1 of the main host, after signing in on a fresh device, holds the group list.
		ListView rows = (ListView) MainHostTest.openTab(signInOnAFreshDevice(), 1).findViewById(R.id.group_list);
		waitFor(() -> DataService.getInstance().getUnreadMessageCount() == 34 && rows.getAdapter().getCount() == 1);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Yard", ((TextView) row.findViewById(R.id.group_list_item_name)).getText().toString());
		assertEquals("y34", ((TextView) row.findViewById(R.id.group_list_item_message)).getText().toString());
		assertEquals("34", ((TextView) row.findViewById(R.id.group_list_item_unread)).getText().toString());
	}
}
