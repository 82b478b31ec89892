/*
 * Builds a tree with one sub-department under a top-level department plus a second top-level
 * department. It then opens the group picker through ActivityNavigator with mode 21 and checks
 * that it is started for a result with request code 36. The chooser is built from that same
 * intent. After two rows are clicked and confirmed, the result list holds only the department
 * clicked last.
 */
package com.jalvenix.activity.colleagues;

import com.jalvenix.activity.PhoneScreen;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.jalvenix.activity.ChooseOrganizationActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/** One department is chosen in the organization tree (mode 21) and returned. */
@RunWith(RobolectricTestRunner.class)
public class DepartmentChooseTest extends ColleaguesTestBase {

	/**
	 * Returns the adapter position of the first GroupInfo item whose name equals name exactly,
	 * skipping rows of other types; a missing name fails the test instead of returning a sentinel.
	 */
	private static int row(ListView tree, String name) {
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			Object item = tree.getAdapter().getItem(i);
			if (item instanceof GroupInfo && ((GroupInfo) item).getGroup_name().equals(name)) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void choosesOneDepartmentInTheTree() throws Exception {
		String companyId = me.getCom_info().getId();
		// An empty parent id makes 研发 a top-level department, and its returned id becomes the
		// parent of 前端.
		String devId = ApiClient.createGroup(me.getId(), me.getToken(), companyId, "", "研发").getData().getGroup_id();
		ApiClient.createGroup(me.getId(), me.getToken(), companyId, devId, "前端");
		ApiClient.createGroup(me.getId(), me.getToken(), companyId, "", "销售");
		// The groups were created straight through the API, so the cache is reloaded before the
		// picker reads it.
		DataService.getInstance().reloadOrganization();
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityNavigator.openGroupPicker(caller, 21, "", null);
		ShadowActivity.IntentForResult request = Shadows.shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(36, request.requestCode);
		ChooseOrganizationActivity chooser = Robolectric.buildActivity(ChooseOrganizationActivity.class, request.intent).setup().get();

		ListView tree = PhoneScreen.shown((ListView) chooser.findViewById(R.id.tree));
		Shadows.shadowOf(tree).populateItems();
		// The sub-department's row comes right after its parent's: if 研发 is at position p, 前端 must
		// be at p + 1.
		assertEquals(row(tree, "研发") + 1, row(tree, "前端"));
		Shadows.shadowOf(tree).performItemClick(row(tree, "前端"));
		// The second click replaces the first, which is why the result holds only 销售 and not 前端.
		Shadows.shadowOf(tree).performItemClick(row(tree, "销售"));
		PhoneScreen.tap(chooser.findViewById(R.id.groups_titlebar_right_btn));

		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultCode());
		@SuppressWarnings("unchecked")
		ArrayList<GroupInfo> chosen = (ArrayList<GroupInfo>) Shadows.shadowOf(chooser).getResultIntent().getSerializableExtra("INTENT_GROUP_LIST_KEY");
		assertEquals(1, chosen.size());
		assertEquals("销售", chosen.get(0).getGroup_name());
	}
}
