/*
 * Opens UserInfoActivity for `bob` after the company adds him and sets his email on the server.
 * The test waits for the phone number and task count to load, then checks the intents each row
 * starts: a call, a chat, a task list and files, all keyed by "p2p_" plus his id. With the
 * built-in mail declined, a chooser wraps a mail intent to his address. A title changed on the
 * member detail page shows on the card once the result comes back. The controller is kept so that
 * result can be delivered while the card is paused.
 */
package com.jalvenix.activity.colleagues;

import com.jalvenix.activity.PhoneScreen;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.TextView;

import com.jalvenix.activity.UserInfoActivity;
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

/** A colleague's card shows the phone and mail from the server; it calls, mails, and opens chat, tasks, files and the detail. */
@RunWith(RobolectricTestRunner.class)
public class MemberProfileTest extends ColleaguesTestBase {

	@Test
	public void showsPhoneCallsAndOpensRows() throws Exception {
		ApiClient.addCompanyMember(me.getId(), me.getToken(), me.getCom_info().getId(), "13900000022", "", "");
		ApiClient.updateMemberInfo(me.getId(), me.getToken(), bob.getId(), "email", "bob@acme.cn");
		DataService.getInstance().reloadOrganization();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class)
				.putExtra("INTENT_USER_INFO_KEY", (Parcelable) DataService.getInstance().getGroupUser(bob.getId()));
		org.robolectric.android.controller.ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class, intent).setup();
		UserInfoActivity card = controller.get();
		TextView phone = (TextView) card.findViewById(R.id.user_phone_text);
		TextView taskNum = (TextView) card.findViewById(R.id.setting_groups_task_num);
		// `bob` has no tasks, so the count must read "(0)" once loaded.
		waitFor(() -> phone.getText().toString().equals("13900000022") && taskNum.getText().toString().equals("(0)"));

		PhoneScreen.tap(card.findViewById(R.id.user_phone_root));
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		// The first choice in the phone dialog starts ACTION_CALL with a tel: URI for the number.
		Shadows.shadowOf(choices).clickOnItem(0);
		Intent call = Shadows.shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000022", call.getDataString());

		PhoneScreen.tap(card.findViewById(R.id.user_send_msg_root));
		assertEquals("p2p_" + bob.getId(), Shadows.shadowOf(card).getNextStartedActivity().getStringExtra("INTENT_GROUP_ID_KEY"));
		PhoneScreen.tap(card.findViewById(R.id.user_task_root));
		Intent taskList = Shadows.shadowOf(card).getNextStartedActivity();
		assertEquals("p2p_" + bob.getId(), taskList.getStringExtra("INTENT_TASK_FILTER_KEY"));
		android.app.Activity tasks = Robolectric.buildActivity(com.jalvenix.activity.GroupTaskListActivity.class, taskList).setup().visible().get();
		waitFor(() -> Shadows.shadowOf(tasks).getResultIntent() != null);
		tasks.finish();
		// Blanking the count before delivering the result shows that "(0)" is written again from
		// the task list's result.
		taskNum.setText("");
		Shadows.shadowOf(card).receiveResult(taskList, Shadows.shadowOf(tasks).getResultCode(), Shadows.shadowOf(tasks).getResultIntent());
		assertEquals("(0)", PhoneScreen.shown(taskNum).getText().toString());
		PhoneScreen.tap(card.findViewById(R.id.user_file_root));
		assertEquals("p2p_" + bob.getId(), Shadows.shadowOf(card).getNextStartedActivity().getStringExtra("INTENT_GROUP_ID_KEY"));

		// Mail, with no mail account set up: declining the built-in mail opens the system chooser.
		assertEquals("bob@acme.cn", PhoneScreen.shown((TextView) card.findViewById(R.id.user_mail_text)).getText().toString());
		PhoneScreen.tap(card.findViewById(R.id.user_mail_root));
		// Declining the built-in mail and idling the looper lets the system chooser start; its
		// EXTRA_INTENT holds the mail intent checked next.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		Intent mail = Shadows.shadowOf(card).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("bob@acme.cn", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// The card opens the member detail (request 39); a title changed there shows on the card when back.
		PhoneScreen.tap(card.findViewById(R.id.user_info_view));
		Intent detailIntent = Shadows.shadowOf(card).getNextStartedActivity();
		android.app.Activity detail = Robolectric.buildActivity(com.jalvenix.activity.SettingUserDetailActivity.class, detailIntent).setup().get();
		PhoneScreen.tap(detail.findViewById(R.id.setting_user_title_root));
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) edit.findViewById(R.id.dialog_edit)).setText("工程师");
		edit.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TextView title = (TextView) detail.findViewById(R.id.setting_user_title);
		waitFor(() -> title.getText().toString().equals("工程师"));
		detail.finish();
		// The card is paused while the detail result is delivered and resumed after, as when
		// returning from another activity; the new title is read only after resume.
		controller.pause();
		Shadows.shadowOf(card).receiveResult(detailIntent, Shadows.shadowOf(detail).getResultCode(), Shadows.shadowOf(detail).getResultIntent());
		controller.resume();
		assertEquals("工程师", ((TextView) card.findViewById(R.id.user_position)).getText().toString());
	}
}
