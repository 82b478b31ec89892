package com.jalvenix.activity.colleagues;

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

/** Job 5: a colleague's card shows the phone from the server; it calls, and opens chat, tasks and files. */
@RunWith(RobolectricTestRunner.class)
public class MemberProfileTest extends ColleaguesTestBase {

	@Test
	public void showsPhoneCallsAndOpensRows() throws Exception {
		ApiClient.addCompanyMember(me.getId(), me.getToken(), me.getCom_info().getId(), "13900000022", "", "");
		DataService.getInstance().reloadOrganization();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class)
				.putExtra("INTENT_USER_INFO_KEY", (Parcelable) DataService.getInstance().getGroupUser(bob.getId()));
		UserInfoActivity card = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
		TextView phone = (TextView) card.findViewById(R.id.user_phone_text);
		waitFor(() -> phone.getText().toString().equals("13900000022"));

		card.findViewById(R.id.user_phone_root).performClick();
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		Shadows.shadowOf(choices).clickOnItem(0);
		Intent call = Shadows.shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000022", call.getDataString());

		card.findViewById(R.id.user_send_msg_root).performClick();
		assertEquals("p2p_" + bob.getId(), Shadows.shadowOf(card).getNextStartedActivity().getStringExtra("INTENT_GROUP_ID_KEY"));
		card.findViewById(R.id.user_task_root).performClick();
		assertEquals("p2p_" + bob.getId(), Shadows.shadowOf(card).getNextStartedActivity().getStringExtra("INTENT_TASK_FILTER_KEY"));
		card.findViewById(R.id.user_file_root).performClick();
		assertEquals("p2p_" + bob.getId(), Shadows.shadowOf(card).getNextStartedActivity().getStringExtra("INTENT_GROUP_ID_KEY"));
	}
}
