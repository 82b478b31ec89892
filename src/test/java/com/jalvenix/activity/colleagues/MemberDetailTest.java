package com.jalvenix.activity.colleagues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.activity.ChooseOrganizationActivity;
import com.jalvenix.activity.SettingUserDetailActivity;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** Job 5: a manager edits a member's details and departments, then removes the member with a work handover. */
@RunWith(RobolectricTestRunner.class)
public class MemberDetailTest extends ColleaguesTestBase {

	@Test
	public void editsThenRemovesWithHandover() throws Exception {
		String companyId = me.getCom_info().getId();
		String devId = ApiClient.createGroup(me.getId(), me.getToken(), companyId, "", "研发").getData().getGroup_id();
		ApiClient.addCompanyMember(me.getId(), me.getToken(), companyId, "13900000022", "", "");
		DataService.getInstance().reloadOrganization();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingUserDetailActivity.class)
				.putExtra("INTENT_USER_INFO_KEY", (Parcelable) DataService.getInstance().getGroupUser(bob.getId()));
		SettingUserDetailActivity detail = Robolectric.buildActivity(SettingUserDetailActivity.class, intent).setup().get();
		TextView phone = (TextView) detail.findViewById(R.id.setting_user_phone);
		waitFor(() -> phone.getText().toString().equals("13900000022"));

		detail.findViewById(R.id.setting_user_title_root).performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.dialog_edit)).setText("工程师");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView title = (TextView) detail.findViewById(R.id.setting_user_title);
		waitFor(() -> title.getText().toString().equals("工程师"));
		assertEquals("工程师", ApiClient.getMemberInfo(me.getId(), me.getToken(), companyId, bob.getId()).getData().getTitle());

		java.io.File cropped = new java.io.File(com.jalvenix.base.UiUtils.getTempFilePath("tmpUpload.jpg"));
		cropped.getParentFile().mkdirs();
		java.nio.file.Files.write(cropped.toPath(), new byte[] {1, 2, 3});
		detail.onActivityResult(12, android.app.Activity.RESULT_OK, new Intent());
		waitFor(() -> server.table("users").get(bob.getId()).getString("avatar").startsWith("http")
				&& server.table("users").get(bob.getId()).getString("avatar").equals(DataService.getInstance().getGroupUser(bob.getId()).getAvatar()));

		detail.findViewById(R.id.setting_user_belong_dep_root).performClick();
		ChooseOrganizationActivity chooser = Robolectric.buildActivity(ChooseOrganizationActivity.class,
				Shadows.shadowOf(detail).getNextStartedActivity()).setup().get();
		ListView tree = (ListView) chooser.findViewById(R.id.tree);
		Shadows.shadowOf(tree).populateItems();
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			Object item = tree.getAdapter().getItem(i);
			if (item instanceof GroupInfo && ((GroupInfo) item).getGroup_name().equals("研发")) {
				Shadows.shadowOf(tree).performItemClick(i);
			}
		}
		chooser.findViewById(R.id.groups_titlebar_right_btn).performClick();
		waitFor(() -> department("研发").getUser(bob.getId()) != null);
		assertTrue(server.table("groups").get(devId).getJSONObject("members").containsKey(bob.getId()));

		Intent handover = new Intent().putStringArrayListExtra("INTENT_TRANFER_USER_ID_KEY", new ArrayList<String>(Arrays.asList(me.getId())));
		detail.onActivityResult(36, 71, handover);
		waitFor(() -> DataService.getInstance().getGroupUser(bob.getId()) == null);
		assertFalse(ApiClient.getMemberInfo(me.getId(), me.getToken(), companyId, bob.getId()).isSuccess());
		DataService.getInstance().reloadOrganization();
		assertNull(DataService.getInstance().getGroupUser(bob.getId()));
	}
}
