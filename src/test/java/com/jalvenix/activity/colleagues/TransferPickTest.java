/*
 * Checks the successor picker used when a removed member's work is handed over. open builds
 * SelectTransferActivity with extras giving the mode, the candidate ids, a member count, the
 * removed member's name and a department label. With no candidates, the list's footer text must
 * mention the removed member. With bob as the only candidate, tapping the first avatar and
 * confirming must return result 71 with bob's id.
 */
package com.jalvenix.activity.colleagues;

import com.jalvenix.activity.PhoneScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.activity.SelectTransferActivity;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

/** Handover: the successor is picked among the removed member's colleagues and returned. */
@RunWith(RobolectricTestRunner.class)
public class TransferPickTest extends ColleaguesTestBase {

	private SelectTransferActivity open(ArrayList<String> candidates) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectTransferActivity.class)
				.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 6).putStringArrayListExtra("INTENT_JOB_OWNERS_KEY", candidates)
				.putExtra("INTENT_GROUP_USER_COUNT_KEY", 1).putExtra("INTENT_GROUP_USER_NAME", "Carl")
				.putExtra("INTENT_GROUP_ARRARY_NAME", "所在部门：研发");
		return Robolectric.buildActivity(SelectTransferActivity.class, intent).setup().get();
	}

	@Test
	public void picksTheSuccessor() throws Exception {
		// Adds the account to the company with an empty department argument and reloads the
		// organization, so the picker can resolve bob's id.
		ApiClient.addCompanyMember(me.getId(), me.getToken(), me.getCom_info().getId(), "13900000022", "", "");
		DataService.getInstance().reloadOrganization();

		SelectTransferActivity none = open(new ArrayList<String>());
		ListView empty = (ListView) none.findViewById(R.id.member_list);
		// The list's children and footer exist only after populateItems, and the findViewById
		// below searches them.
		Shadows.shadowOf(empty).populateItems();
		assertTrue(((TextView) empty.findViewById(R.id.transfer_footview_option)).getText().toString().contains("Carl"));

		SelectTransferActivity pick = open(new ArrayList<String>(Arrays.asList(bob.getId())));
		ListView list = PhoneScreen.shown((ListView) pick.findViewById(R.id.member_list));
		Shadows.shadowOf(list).populateItems();
		// findViewById on the ListView returns the first matching avatar, which is bob's because
		// he is the only candidate.
		list.findViewById(R.id.member_avatar).performClick();
		PhoneScreen.tap(pick.findViewById(R.id.groups_titlebar_right_btn));
		ShadowActivity shadow = Shadows.shadowOf(pick);
		assertEquals(71, shadow.getResultCode());
		// The result's extra key is used as it is spelled, and it must hold exactly bob's id.
		assertEquals(Arrays.asList(bob.getId()), shadow.getResultIntent().getStringArrayListExtra("INTENT_TRANFER_USER_ID_KEY"));
	}
}
