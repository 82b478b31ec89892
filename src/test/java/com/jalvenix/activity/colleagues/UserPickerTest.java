/*
 * Opens the general user picker through ActivityNavigator.openUserChooser in mode 6, with me
 * already selected and a limit of one. It then replays the request into UserPickerActivity. The
 * test checks the limit toast, checks that deselecting me frees the slot for bob, and checks that
 * the result carries a serialized list holding only bob.
 */
package com.jalvenix.activity.colleagues;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.activity.UserPickerActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Colleagues are picked for a task (general picker, mode 6) and returned with result 3. */
@RunWith(RobolectricTestRunner.class)
public class UserPickerTest extends ColleaguesTestBase {

	@Test
	public void picksUpToTheLimitAndReturnsThem() throws Exception {
		ApiClient.addCompanyMember(me.getId(), me.getToken(), me.getCom_info().getId(), "13900000022", "", "");
		DataService.getInstance().reloadOrganization();
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// me is passed as already selected and the cap is 1, so the picker starts full.
		ActivityNavigator.openUserChooser(caller, 6, null, new ArrayList<String>(Arrays.asList(me.getId())), 1);
		ShadowActivity.IntentForResult request = Shadows.shadowOf(caller).getNextStartedActivityForResult();
		// The picker must be started with request code 97.
		assertEquals(97, request.requestCode);

		UserPickerActivity picker = Robolectric.buildActivity(UserPickerActivity.class, request.intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.user_picker_list);
		Shadows.shadowOf(list).populateItems();
		// The two users appear in no fixed order, so bob's row is found by its text.
		int bobRow = list.getAdapter().getItem(0).equals("Bob") ? 0 : 1;
		Shadows.shadowOf(list).performItemClick(bobRow);
		// With me already chosen, the cap of one refuses bob and shows this toast.
		assertEquals("最多选择1人", ShadowToast.getTextOfLatestToast());
		// Tapping me's row deselects me, and the next tap on bob's row then selects him.
		Shadows.shadowOf(list).performItemClick(1 - bobRow);
		Shadows.shadowOf(list).performItemClick(bobRow);
		PhoneScreen.tap(picker.findViewById(R.id.groups_titlebar_right_btn));

		assertEquals(3, Shadows.shadowOf(picker).getResultCode());
		// The extra comes back as a Serializable, so the cast to ArrayList<GroupUser> is
		// unchecked.
		@SuppressWarnings("unchecked")
		ArrayList<GroupUser> picked = (ArrayList<GroupUser>) Shadows.shadowOf(picker).getResultIntent().getSerializableExtra("INTENT_JOB_OWNERS_KEY");
		assertEquals(1, picked.size());
		assertEquals(bob.getId(), picked.get(0).getUser_id());
	}
}
