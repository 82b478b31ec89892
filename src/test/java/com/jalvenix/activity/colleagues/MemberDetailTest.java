/*
 * A manager edits `bob`'s title, avatar and department on SettingUserDetailActivity, then removes
 * him through the handover picker. Before that, `bob` is given a task he creates himself and a
 * customer whose owner_uids holds his id. After removal, both are checked to belong to the
 * signed-in user. Each edit is checked against the server tables or through ApiClient, not only
 * the screen.
 */
package com.jalvenix.activity.colleagues;

import com.jalvenix.activity.PhoneScreen;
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

/** A manager edits a member's details and departments, then removes the member with a work handover. */
@RunWith(RobolectricTestRunner.class)
public class MemberDetailTest extends ColleaguesTestBase {

	@Test
	public void editsThenRemovesWithHandover() throws Exception {
		String companyId = me.getCom_info().getId();
		String devId = ApiClient.createGroup(me.getId(), me.getToken(), companyId, "", "研发").getData().getGroup_id();
		ApiClient.addCompanyMember(me.getId(), me.getToken(), companyId, "13900000022", "", "");
		DataService.getInstance().reloadOrganization();
		// Bob's work, handed over when he is removed: a task he owns and a customer he owns
		com.jalvenix.content.JobDetailResultContent.JobDetailContent job = new com.jalvenix.content.JobDetailResultContent.JobDetailContent();
		job.setContent("写周报");
		// The task is created with `bob`'s own token, so he owns it.
		String jobId = ApiClient.createJob(bob.getId(), bob.getToken(), job, "").getData().getId();
		ApiClient.enterCompany(me.getId(), me.getToken(), companyId);
		String customerId = ApiClient.updateCustomers(me.getId(), me.getToken(), "[{\"name\":\"王五\",\"owner_uids\":[\"" + bob.getId() + "\"]}]").getData().get(0).getId();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingUserDetailActivity.class)
				.putExtra("INTENT_USER_INFO_KEY", (Parcelable) DataService.getInstance().getGroupUser(bob.getId()));
		SettingUserDetailActivity detail = Robolectric.buildActivity(SettingUserDetailActivity.class, intent).setup().get();
		TextView phone = (TextView) detail.findViewById(R.id.setting_user_phone);
		// The phone number arrives after a background load, so the test waits before editing.
		waitFor(() -> phone.getText().toString().equals("13900000022"));

		PhoneScreen.tap(detail.findViewById(R.id.setting_user_title_root));
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.dialog_edit)).setText("工程师");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView title = (TextView) detail.findViewById(R.id.setting_user_title);
		waitFor(() -> title.getText().toString().equals("工程师"));
		// getMemberInfo reads the title back from the server, showing the dialog's value was saved
		// there and not only shown.
		assertEquals("工程师", ApiClient.getMemberInfo(me.getId(), me.getToken(), companyId, bob.getId()).getData().getTitle());

		// Avatar: the row's (blank-labelled) choice starts the camera (request 8); the photo is cropped (12) and uploaded.
		PhoneScreen.tap(detail.findViewById(R.id.setting_user_avatar_root));
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = Shadows.shadowOf(detail).getNextStartedActivity();
		// The camera intent names its output file in EXTRA_OUTPUT. A 40x30 bitmap is written there
		// before RESULT_OK is returned with null data, so the page has to read the photo from that
		// file.
		android.net.Uri shot = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		com.jalvenix.base.UiUtils.saveBitmap(shot.getPath(), android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888));
		Shadows.shadowOf(detail).receiveResult(camera, android.app.Activity.RESULT_OK, null);
		Intent crop = Shadows.shadowOf(detail).getNextStartedActivity();
		// The crop request is copied into a new Intent before the cropper is built from it, and
		// the cropper's code and data are then handed back to the detail page.
		android.app.Activity cropper = Robolectric.buildActivity(com.jalvenix.activity.ImageCropActivity.class, new Intent(crop)).setup().get();
		Shadows.shadowOf(detail).receiveResult(crop, Shadows.shadowOf(cropper).getResultCode(), Shadows.shadowOf(cropper).getResultIntent());
		// The wait needs the server avatar to be an http URL and the cached user's avatar to equal
		// it.
		waitFor(() -> server.table("users").get(bob.getId()).getString("avatar").startsWith("http")
				&& server.table("users").get(bob.getId()).getString("avatar").equals(DataService.getInstance().getGroupUser(bob.getId()).getAvatar()));

		PhoneScreen.tap(detail.findViewById(R.id.setting_user_belong_dep_root));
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
		PhoneScreen.tap(chooser.findViewById(R.id.groups_titlebar_right_btn));
		// Choosing 研发 and confirming adds `bob` to that department, seen first in the cache and
		// then in the server's members.
		waitFor(() -> department("研发").getUser(bob.getId()) != null);
		assertTrue(server.table("groups").get(devId).getJSONObject("members").containsKey(bob.getId()));

		// Handover: the button's action labels are blanked, so the picker is opened by the route its branch calls;
		// the successor picked there (result 71 on request 36) removes the member.
		com.jalvenix.base.ActivityNavigator.toSelectTransferUser(detail, 6, new ArrayList<String>(Arrays.asList(me.getId())), null, 1, "Bob", "");
		Intent pick = Shadows.shadowOf(detail).getNextStartedActivity();
		android.app.Activity picker = Robolectric.buildActivity(com.jalvenix.activity.SelectTransferActivity.class, pick).setup().get();
		ListView candidates = PhoneScreen.shown((ListView) picker.findViewById(R.id.member_list));
		Shadows.shadowOf(candidates).populateItems();
		// findViewById on the list returns the first member_avatar, so the first candidate is
		// picked; the checks below show that this is the signed-in user.
		candidates.findViewById(R.id.member_avatar).performClick();
		PhoneScreen.tap(picker.findViewById(R.id.groups_titlebar_right_btn));
		Shadows.shadowOf(detail).receiveResult(pick, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
		// Removal is confirmed four ways: the cache drops him, the server lookup fails, a reload
		// still lacks him, and both the task and the customer now name the signed-in user as
		// owner.
		waitFor(() -> DataService.getInstance().getGroupUser(bob.getId()) == null);
		assertFalse(ApiClient.getMemberInfo(me.getId(), me.getToken(), companyId, bob.getId()).isSuccess());
		DataService.getInstance().reloadOrganization();
		assertNull(DataService.getInstance().getGroupUser(bob.getId()));
		assertEquals(me.getId(), server.table("jobs").get(jobId).getJSONArray("owners").getJSONObject(0).getString("user_id"));
		assertEquals(Arrays.asList(me.getId()), server.table("crm_customers").get(customerId).getJSONArray("owner_uids"));
	}
}
