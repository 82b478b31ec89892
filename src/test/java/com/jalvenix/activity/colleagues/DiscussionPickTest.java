/*
 * Sets up a company with `bob` and a third user, both added with no department, then starts the
 * discussion flow through ActivityNavigator with mode 3, which opens SelectGroupUserActivity.
 * Confirming with nothing chosen shows a toast. Tapping each department row that contains `bob`
 * and then confirming creates a temporary group on the server with three members, the third user
 * included because both share that row. The picker then opens ChatActivity for the new group,
 * which is also in the DataService cache.
 */
package com.jalvenix.activity.colleagues;

import com.jalvenix.activity.PhoneScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.activity.SelectGroupUserActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Members picked from the organization's departments start a discussion, whose chat opens. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionPickTest extends ColleaguesTestBase {

	@Test
	public void picksADepartmentsMembersAndStartsTheirDiscussion() throws Exception {
		UserProfile carol = ApiClient.register("13900000023", "Carol", "secret1", "", null).getData();
		String companyId = me.getCom_info().getId();
		ApiClient.addCompanyMember(me.getId(), me.getToken(), companyId, "13900000022", "", "");
		ApiClient.addCompanyMember(me.getId(), me.getToken(), companyId, "13900000023", "", "");
		DataService.getInstance().reloadOrganization();
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityNavigator.startChatActivity(caller, 3, "", null);
		Intent request = Shadows.shadowOf(caller).getNextStartedActivity();
		SelectGroupUserActivity picker = Robolectric.buildActivity(SelectGroupUserActivity.class, request).setup().get();

		PhoneScreen.tap(picker.findViewById(R.id.groups_titlebar_right_btn));
		assertEquals("请添加成员", ShadowToast.getTextOfLatestToast());

		ListView list = PhoneScreen.shown((ListView) picker.findViewById(R.id.member_list));
		// Every adapter item is cast to GroupInfo, so this list is expected to hold only
		// departments.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			GroupInfo group = (GroupInfo) list.getAdapter().getItem(i);
			if (group.getUser(bob.getId()) != null) {
				// getChildAt counts only attached rows, so the position is offset by the first
				// visible one: position 3 with first visible 1 is child 2.
				PhoneScreen.tap(list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.group_name_root));
			}
		}
		PhoneScreen.tap(picker.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(picker::isFinishing);

		JSONObject discussion = null;
		// The discussion is found by is_temp "1"; if several match, the last one seen wins.
		for (JSONObject group : server.table("groups").values()) {
			if ("1".equals(group.getString("is_temp"))) {
				discussion = group;
			}
		}
		assertNotNull(discussion);
		// The three members are the signed-in user, `bob` and the third user.
		assertEquals(3, discussion.getJSONObject("members").size());
		assertTrue(discussion.getJSONObject("members").containsKey(carol.getId()));
		String chatId = discussion.getString("group_id");
		assertNotNull(DataService.getInstance().getGroup(chatId));
		Intent chat = Shadows.shadowOf(picker).getNextStartedActivity();
		assertEquals("com.jalvenix.activity.ChatActivity", chat.getComponent().getClassName());
		assertEquals(chatId, chat.getStringExtra("INTENT_GROUP_ID_KEY"));
	}
}
