/*
 * Opens OrganizationActivity with two colleagues, one of them placed in a new department "研发".
 * texts builds each adapter row afresh and collects the visible TextViews with the given id. row
 * only searches attached children, and throws when no row has that text. The test checks the A-Z
 * list and its section letters, and the filter box. It also checks the title-bar search, which
 * finds the support account, and the department tree. Each ends by checking the intent that a tap
 * starts.
 */
package com.jalvenix.activity.colleagues;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.activity.OrganizationActivity;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.activity.UserInfoActivity;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** The colleagues tab lists members A-Z with a filter and the department tree; each opens its page. */
@RunWith(RobolectricTestRunner.class)
public class ColleaguesTabTest extends ColleaguesTestBase {

	/** The texts of view id in each row of list, in order; the list has room on a phone. */
	private static List<String> texts(ListView list, int id) {
		PhoneScreen.shown(list);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing a null convert view builds a new row for each position, so rows outside the
			// screen are counted too.
			View text = list.getAdapter().getView(i, null, list).findViewById(id);
			if (text instanceof TextView && text.getVisibility() == View.VISIBLE) {
				texts.add(((TextView) text).getText().toString());
			}
		}
		return texts;
	}

	private static View row(ListView list, int id, String text) {
		PhoneScreen.shown(list);
		// Only laid-out children are searched, so the wanted row must be on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			View name = row.findViewById(id);
			if (name instanceof TextView && ((TextView) name).getText().toString().equals(text)) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void listsFiltersAndOpensMembersAndDepartments() throws Exception {
		// The department id comes from createGroup's response, and the new member is added
		// straight into it.
		String devId = ApiClient.createGroup(me.getId(), me.getToken(), me.getCom_info().getId(), "", "研发").getData().getGroup_id();
		ApiClient.addCompanyMember(me.getId(), me.getToken(), me.getCom_info().getId(), "13900000022", "", devId);
		// The organization is reloaded so the tab sees the new member.
		DataService.getInstance().reloadOrganization();
		OrganizationActivity tab = Robolectric.buildActivity(OrganizationActivity.class).setup().get();

		ListView members = (ListView) tab.findViewById(R.id.member_list);
		waitFor(() -> texts(members, R.id.contact_name).size() == 2);
		assertEquals("[Amy, Bob]", texts(members, R.id.contact_name).toString());
		// Each row here shows its section letter, since the two names begin with different
		// initials.
		assertEquals("[A, B]", texts(members, R.id.section_text).toString());
		// "bo" still keeps "Bob", so the filter ignores case.
		PhoneScreen.shown((EditText) tab.findViewById(R.id.group_name_edit)).setText("bo");
		assertEquals("[Bob]", texts(members, R.id.contact_name).toString());
		PhoneScreen.tap(row(members, R.id.contact_name, "Bob").findViewById(R.id.info_root));
		// Tapping the member starts UserInfoActivity with the member as a GroupUser extra.
		Intent card = Shadows.shadowOf(tab).getNextStartedActivity();
		assertEquals("com.jalvenix.activity.UserInfoActivity", card.getComponent().getClassName());
		assertEquals(bob.getId(), ((GroupUser) card.getParcelableExtra("INTENT_USER_INFO_KEY")).getUser_id());

		// The title-bar search also finds the support account, which is no member.
		((EditText) tab.findViewById(R.id.search_title_bar_search_edit)).setText("客服");
		// Title-bar search results appear in a separate list.
		ListView found = (ListView) tab.findViewById(R.id.search_list);
		assertEquals("[客服小梦]", texts(found, R.id.organization_name).toString());
		PhoneScreen.tap(row(found, R.id.organization_name, "客服小梦").findViewById(R.id.organization_root));
		card = Shadows.shadowOf(tab).getNextStartedActivity();
		// The support account's card carries its fixed user id, and its page shows its name.
		assertEquals("52396ae0f5b787a72000000c", ((GroupUser) card.getParcelableExtra("INTENT_USER_INFO_KEY")).getUser_id());
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, card).setup().get();
		assertEquals("客服小梦", PhoneScreen.shown((TextView) info.findViewById(R.id.user_name_hint)).getText().toString());
		((EditText) tab.findViewById(R.id.search_title_bar_search_edit)).setText("");

		// The search text has been cleared, so the tree is used as the tab normally shows it.
		ListView tree = (ListView) tab.findViewById(R.id.organization_list);
		row(tree, R.id.tree_item_name, "研发").findViewById(R.id.tree_content_root).performClick();
		Intent page = Shadows.shadowOf(tab).getNextStartedActivity();
		// A department row opens SettingGroupsActivity with that department's group id.
		assertEquals("com.jalvenix.activity.SettingGroupsActivity", page.getComponent().getClassName());
		assertEquals(devId, page.getStringExtra("INTENT_GROUP_ID_KEY"));
	}
}
