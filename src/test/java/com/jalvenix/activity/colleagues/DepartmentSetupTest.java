/*
 * Drives department management through the real screens and checks both the DataService cache and
 * the server. The flow rejects an empty name, creates a department and a sub-department, adds
 * `bob` by account, renames the department, moves the sub-department under another department, and
 * dissolves it. Each step waits for the activity to finish or for the cache to change before
 * checking, because the requests complete asynchronously. Later steps rely on what earlier ones
 * left behind, so the order cannot change.
 */
package com.jalvenix.activity.colleagues;

import com.jalvenix.activity.PhoneScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvenix.activity.AddMemberActivity;
import com.jalvenix.activity.ChooseOrganizationActivity;
import com.jalvenix.activity.CreateGroupActivity;
import com.jalvenix.activity.GroupOptionsActivity;
import com.jalvenix.activity.OrganizationActivity;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Create a department and a sub-department, add a member, rename, move under another and dissolve. */
@RunWith(RobolectricTestRunner.class)
public class DepartmentSetupTest extends ColleaguesTestBase {

	/**
	 * Every screen opened here takes its group id under INTENT_GROUP_ID_KEY; an empty string is
	 * used for the top level.
	 */
	private <T extends android.app.Activity> T open(Class<T> type, String groupId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("INTENT_GROUP_ID_KEY", groupId);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * The screen finishing is taken as the sign that creation succeeded, so the caller can read
	 * the cache right after.
	 */
	private void createGroup(String parentId, String name) throws Exception {
		CreateGroupActivity create = open(CreateGroupActivity.class, parentId);
		((EditText) create.findViewById(R.id.create_group_name)).setText(name);
		PhoneScreen.tap(create.findViewById(R.id.create_group_go));
		waitFor(create::isFinishing);
	}

	@Test
	public void createsAddsRenamesAndDissolves() throws Exception {
		// Tapping go with the name left blank shows the toast and leaves the group count
		// unchanged.
		CreateGroupActivity empty = open(CreateGroupActivity.class, "");
		PhoneScreen.tap(empty.findViewById(R.id.create_group_go));
		assertEquals("请输入部门名称", ShadowToast.getTextOfLatestToast());
		assertTrue(DataService.getInstance().getAllGroups().size() == 1); // only "no_group"

		createGroup("", "研发");
		GroupInfoContent.GroupInfo dev = department("研发");
		assertNotNull(dev);
		// The creator is made a member of the department it creates.
		assertNotNull(dev.getUser(me.getId()));
		createGroup(dev.getGroup_id(), "前端");
		// A new sub-department shows up as the first entry in its parent's getGroup_subs.
		assertEquals("前端", department("研发").getGroup_subs().get(0).getGroup_name());

		AddMemberActivity add = open(AddMemberActivity.class, dev.getGroup_id());
		((EditText) add.findViewById(R.id.add_member_account)).setText("13900000022");
		PhoneScreen.tap(add.findViewById(R.id.add_member_go));
		waitFor(add::isFinishing);
		assertNotNull(department("研发").getUser(bob.getId()));
		// The added member can also be found at organization level, not only inside the
		// department.
		assertNotNull(DataService.getInstance().getGroupUser(bob.getId()));

		GroupOptionsActivity options = open(GroupOptionsActivity.class, dev.getGroup_id());
		PhoneScreen.tap(options.findViewById(R.id.group_options_rename));
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(rename)).getView()).setText("研发部");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> department("研发部") != null);
		// After the cache shows the new name, a reload checks that the rename also holds on the
		// server.
		DataService.getInstance().reloadOrganization();
		assertNotNull(department("研发部"));

		PhoneScreen.tap(options.findViewById(R.id.group_options_sub));
		assertEquals(dev.getGroup_id(), org.robolectric.Shadows.shadowOf(options).getNextStartedActivity().getStringExtra("INTENT_GROUP_ID_KEY"));
		// The sub-department's id is read before it moves, so it can still be found after its
		// parent changes.
		String frontId = department("前端").getGroup_id();
		createGroup("", "销售");
		GroupOptionsActivity move = open(GroupOptionsActivity.class, frontId);
		PhoneScreen.tap(move.findViewById(R.id.group_options_parent));
		ChooseOrganizationActivity chooser = Robolectric.buildActivity(ChooseOrganizationActivity.class,
				org.robolectric.Shadows.shadowOf(move).getNextStartedActivity()).setup().get();
		ListView tree = PhoneScreen.shown((ListView) chooser.findViewById(R.id.tree));
		org.robolectric.Shadows.shadowOf(tree).populateItems();
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			Object item = tree.getAdapter().getItem(i);
			if (item instanceof GroupInfoContent.GroupInfo && ((GroupInfoContent.GroupInfo) item).getGroup_name().equals("销售")) {
				// Clicking 销售 in the chooser is enough to move the department; no confirm button
				// is tapped.
				org.robolectric.Shadows.shadowOf(tree).performItemClick(i);
			}
		}
		waitFor(() -> !department("销售").getGroup_subs().isEmpty());
		assertEquals(frontId, department("销售").getGroup_subs().get(0).getGroup_id());
		// The server's parent_id must match too, not just the cached tree.
		assertEquals(department("销售").getGroup_id(), server.table("groups").get(frontId).getString("parent_id"));
		// 组件 is created under 前端 so that dissolving 前端 shows what happens to its sub-department.
		createGroup(frontId, "组件");
		GroupOptionsActivity quit = open(GroupOptionsActivity.class, frontId);
		PhoneScreen.tap(quit.findViewById(R.id.group_options_quit));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(quit::isFinishing);
		// The dissolved department's sub-department moves up to its parent in the colleagues tab's tree.
		ListView shown = (ListView) Robolectric.buildActivity(OrganizationActivity.class).setup().get().findViewById(R.id.organization_list);
		java.util.List<String> names = new java.util.ArrayList<String>();
		// Footer rows are excluded, and each name is read from a view built by the adapter itself.
		for (int i = 0; i < shown.getAdapter().getCount() - shown.getFooterViewsCount(); i++) {
			names.add(((android.widget.TextView) shown.getAdapter().getView(i, null, shown).findViewById(R.id.tree_item_name)).getText().toString());
		}
		// 前端 is gone, and 组件 now follows 销售, which was 前端's parent.
		assertEquals("[Acme, 未分组, 研发部, 销售, 组件]", names.toString());
		DataService.getInstance().reloadOrganization();
		assertNull(department("前端"));
		// Runs callbacks still pending on the main looper before teardown stops the server.
		ShadowLooper.idleMainLooper();
	}
}
