/*
 * Runs private-chat and Messages-tab flows against the GroupsServer and the two connected users
 * set up by ChatTestBase. In readOnceThenGone, bobData sends a private text and a private picture
 * to "ssl_" plus me's id. The test then opens PrivateChatActivity on "ssl_" plus bob's id and
 * waits for each message to be removed from both sides once it has been read or viewed. The second
 * test uses choose to open the "+" menu and pickBob to tick bob in SelectGroupUserActivity, then
 * checks which chat activity is started next. Socket delivery is asynchronous, so every step that
 * depends on it is polled with waitFor.
 */
package com.jalvenix.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.activity.ChatActivity;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.activity.PrivateChatActivity;
import com.jalvenix.activity.SelectGroupUserActivity;
import com.jalvenix.activity.SmartCoverTabActivity;
import com.jalvenix.activity.home.MainHostTest;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** A private text read on screen goes after its countdown; a private picture opens once; the Messages tab's "+" starts a chat and a private chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatPrivateTest extends ChatTestBase {

	@Test
	public void readOnceThenGone() throws Exception {
		// The company is stored on me before addCompanyMember runs, because that call reads its id
		// from getCom_info. This puts bob into the same company.
		me.setLoginCom_info(ApiClient.createCompany(me.getId(), me.getToken(), "Acme").getData());
		ApiClient.addCompanyMember(me.getId(), me.getToken(), me.getCom_info().getId(), "13900000012", "Bob", "");
		// The session must hold the updated me before reloadOrganization, so the organization it
		// loads includes bob.
		UserSession.setCurrentUser(me, false);
		DataService.getInstance().reloadOrganization();
		// A private conversation is keyed "ssl_" plus the other party's id. Bob writes to "ssl_"
		// plus me's id, while me reads the same conversation under "ssl_" plus bob's id.
		bobData.sendTextMessage("ssl_" + me.getId(), "只看一次");
		// The image directory may not exist yet on a fresh run, and FileOutputStream fails without
		// it.
		new File(AppConstants.IMAGE_DIR).mkdirs();
		String png = AppConstants.IMAGE_DIR + "secret.png";
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The picture message is built by hand as a private ("chat4ssl", ssl "true") picture, with
		// mid "-1" since the server has not assigned one yet. Its file URL comes from the upload
		// on the next lines.
		GroupChatContent picture = new GroupChatContent();
		picture.setFrom(bob.getId());
		picture.setTarget("ssl_" + me.getId());
		picture.setType("chat4ssl");
		picture.setSsl("true");
		picture.setMid("-1");
		picture.getParams().setMsg_type("pic");
		picture.getParams().setFile_url(ApiClient.uploadFile("pic", png, null).getData().getUrl());
		// addSendingMessage places the message in bob's list first, and sendFileMessage then sends
		// it. This is why the wait below checks that the second entry is no longer fake.
		bobData.addSendingMessage(picture);
		bobData.sendFileMessage(picture, false);
		ArrayList<GroupChatContent> bobs = bobData.getChatList("ssl_" + me.getId());
		// Bob's list must hold the text at index 0 and the sent picture at index 1 before me opens
		// the chat.
		waitFor(() -> bobs.size() == 2 && !bobs.get(1).isFake());

		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PrivateChatActivity.class);
		intent.putExtra("INTENT_GROUP_ID_KEY", "ssl_" + bob.getId());
		PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup().get();
		ArrayList<GroupChatContent> mine = DataService.getInstance().getChatList("ssl_" + bob.getId());
		// Opening the screen marks the first message, the text, as read on me's side.
		waitFor(() -> mine.size() == 2 && mine.get(0).isSslRead());
		ListView list = (ListView) chat.findViewById(R.id.page_groups_chat_chat_list);
		// The adapter counts header rows, so position getHeaderViewsCount is the first message
		// row.
		TextView countdown = (TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.chat_score);
		assertTrue(countdown.getText().toString().endsWith("秒后销毁"));
		// The read mark must also reach bob's copy of the text.
		waitFor(() -> bobs.get(0).isSslRead());
		// The wait is 15 s instead of the default 10, to give the countdown time to run out.
		// Afterwards only the picture is left.
		waitFor(15, () -> mine.size() == 1);

		// A long press shows the picture, and the ACTION_UP at (5, 5) ends the viewing. After that
		// the picture must disappear locally and from the server's chat_messages rows.
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.chat_img_watch_btn).performLongClick();
		chat.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		waitFor(() -> mine.isEmpty());
		waitFor(() -> server.rows("chat_messages").isEmpty());
	}

	@Test
	public void messagesTabStartsANewChatAndAPrivateChat() throws Exception {
		me.setLoginCom_info(ApiClient.createCompany(me.getId(), me.getToken(), "Acme").getData());
		ApiClient.addCompanyMember(me.getId(), me.getToken(), me.getCom_info().getId(), "13900000012", "Bob", "");
		// This signs in through the launcher UI. Tab 1 of the host is the Messages tab.
		SmartCoverTabActivity host = signInOnAFreshDevice();
		Activity messages = MainHostTest.openTab(host, 1);

		// After bob is picked and the title-bar button is tapped, the picker finishes and starts a
		// group ChatActivity.
		SelectGroupUserActivity picker = choose(host, messages, R.id.start_new_chat);
		pickBob(picker);
		PhoneScreen.tap(picker.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(picker::isFinishing);
		Intent chat = shadowOf(picker).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The new group holds two users, me and bob.
		assertEquals(2, DataService.getInstance().getGroup(chat.getStringExtra("INTENT_GROUP_ID_KEY")).getGroup_users().size());

		picker = choose(host, messages, R.id.ssl_new_chat);
		// Tapping before any member is picked shows the "请添加成员" toast and starts nothing.
		PhoneScreen.tap(picker.findViewById(R.id.groups_titlebar_right_btn));
		assertEquals("请添加成员", ShadowToast.getTextOfLatestToast());
		pickBob(picker);
		PhoneScreen.tap(picker.findViewById(R.id.groups_titlebar_right_btn));
		chat = shadowOf(picker).getNextStartedActivity();
		assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
		// The private chat is opened on "ssl_" plus bob's id, the same key used in
		// readOnceThenGone.
		assertEquals("ssl_" + bob.getId(), chat.getStringExtra("INTENT_GROUP_ID_KEY"));
	}

	/** The Messages tab's "+", then row rowId of the choice it shows: the colleague picker that opens. */
	private static SelectGroupUserActivity choose(SmartCoverTabActivity host, Activity messages, int rowId) {
		// The tap only posts the menu, so the main looper is idled before the row exists in the
		// host's window. Clicking the row starts the picker, which is then built from that started
		// intent.
		PhoneScreen.tap(messages.findViewById(R.id.right_btn));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		host.findViewById(rowId).performClick();
		return Robolectric.buildActivity(SelectGroupUserActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
	}

	/** Taps Bob's avatar in the picker's first group that lists him. */
	private void pickBob(SelectGroupUserActivity picker) {
		// Each adapter item is a GroupInfo. Its avatar cells in group_root follow the order of
		// getGroup_users, so indexOf gives bob's child index. If no group lists bob, nothing is
		// clicked.
		ListView groups = (ListView) picker.findViewById(R.id.member_list);
		for (int i = 0; i < groups.getAdapter().getCount(); i++) {
			GroupInfo group = (GroupInfo) groups.getAdapter().getItem(i);
			if (group.getUser(bob.getId()) != null) {
				ViewGroup cells = (ViewGroup) groups.getAdapter().getView(i, null, groups).findViewById(R.id.group_root);
				cells.getChildAt(group.getGroup_users().indexOf(group.getUser(bob.getId()))).findViewById(R.id.member_avatar).performClick();
				return;
			}
		}
	}
}
