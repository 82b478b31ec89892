/*
 * Drives the referral screens and the company message setting against the fake server.
 * referredCompany writes rows for companies referred by the signed-in user straight into the
 * server's companies table, and the query screen totals those rows. The payout test goes through
 * the fee button's item list and a two-field account dialog: mismatched accounts must write no
 * transaction and matching ones must write one. A fresh query screen then shows nothing left to
 * pay. The message setting tests turn the same option on and off and check the server's ext_config
 * and the cached profile; a user with no company is tested as well.
 */
package com.jalvenix.activity.home;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.groups.R;
import com.jalvenix.activity.SettingMessageActivity;
import com.jalvenix.activity.TuiGuangQueryActivity;
import com.jalvenix.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Referral earnings and a payout, and the company message setting. */
@RunWith(RobolectricTestRunner.class)
public class ReferralAndMessageSettingTest extends HomeTestBase {

	/**
	 * Stores a row under id with referrer_id set to the signed-in user; is_paid is the string "1"
	 * or "0" and referral_fee is a number.
	 */
	private void referredCompany(String id, boolean paid, int fee) {
		JSONObject company = new JSONObject();
		company.put("id", id);
		company.put("referrer_id", me.getId());
		company.put("is_paid", paid ? "1" : "0");
		company.put("referral_fee", fee);
		server.table("companies").put(id, company);
	}

	@Test
	public void shareScreenShowsTheServersLink() throws Exception {
		com.jalvenix.activity.TuiGuangShareActivity screen = Robolectric.setupActivity(com.jalvenix.activity.TuiGuangShareActivity.class);
		TextView link = (TextView) screen.findViewById(R.id.tuiguang_link);
		// The link comes from the server, so the test waits until it ends with the invite path for
		// the user's id; the SMS body must then contain that exact link.
		waitFor(() -> link.getText().toString().endsWith("/invite/" + me.getId()));
		com.jalvenix.activity.PhoneScreen.tap(screen.findViewById(R.id.tuiguang_ems_btn));
		android.content.Intent sms = Shadows.shadowOf(screen).getNextStartedActivity();
		org.junit.Assert.assertTrue(sms.getStringExtra("sms_body").contains(link.getText().toString()));
		com.jalvenix.activity.PhoneScreen.tap(screen.findViewById(R.id.tuiguang_share_query_btn));
		assertEquals(TuiGuangQueryActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void earningsThenAlipayPayout() throws Exception {
		// Two paid companies with fees of 120 and 80 and one unpaid company with 0 give a total of
		// 3, a paid count of 2, and a fee text that must contain 120 + 80 = 200.
		referredCompany("r1", true, 120);
		referredCompany("r2", true, 80);
		referredCompany("r3", false, 0);
		TuiGuangQueryActivity screen = Robolectric.setupActivity(TuiGuangQueryActivity.class);
		TextView fee = (TextView) screen.findViewById(R.id.head_tuiguang_query_fee);
		waitFor(() -> fee.getText().toString().contains("200"));
		assertEquals("新注册组织: 3", com.jalvenix.activity.PhoneScreen.shown((TextView) screen.findViewById(R.id.head_tuiguang_query_total)).getText().toString());
		assertEquals("已付费: 2", ((TextView) screen.findViewById(R.id.head_tuiguang_query_pay_num)).getText().toString());

		screen.findViewById(R.id.head_tuiguang_query_fee_btn).performClick();
		// Item 1 of the fee button's list opens the account dialog, whose two edit fields must
		// match.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog alipay = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) alipay.findViewById(R.id.dialog_edit)).setText("me@pay.example");
		((EditText) alipay.findViewById(R.id.dialog_edit2)).setText("other@pay.example");
		alipay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "两次输入的支付宝账户不一致".equals(ShadowToast.getTextOfLatestToast()));
		// A mismatch only shows the toast and adds no tuiguang_trans row.
		assertEquals(0, server.rows("tuiguang_trans").size());

		screen.findViewById(R.id.head_tuiguang_query_fee_btn).performClick();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		alipay = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) alipay.findViewById(R.id.dialog_edit)).setText("me@pay.example");
		((EditText) alipay.findViewById(R.id.dialog_edit2)).setText("me@pay.example");
		alipay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.rows("tuiguang_trans").size() == 1);
		// The single payout row records the whole 200 as pay_fee.
		assertEquals("200", server.rows("tuiguang_trans").get(0).getString("pay_fee"));

		TuiGuangQueryActivity again = Robolectric.setupActivity(TuiGuangQueryActivity.class);
		TextView feeAgain = (TextView) again.findViewById(R.id.head_tuiguang_query_fee);
		// The wait is for the full-width colon, which appears once the query has returned. After
		// the payout, nothing is pending and the list holds the one payout row.
		waitFor(() -> feeAgain.getText().toString().contains("："));
		assertEquals("待返还：0元", feeAgain.getText().toString());
		assertEquals(1, again.adapter.getCount());
	}

	@Test
	public void messageSettingIsSavedOnTheServer() throws Exception {
		SettingMessageActivity screen = Robolectric.setupActivity(SettingMessageActivity.class);
		// Each tap flips disable_trans: the first sets "1" on the server row and in the cached
		// profile, and the second sets the server row back to "0".
		com.jalvenix.activity.PhoneScreen.tap(screen.findViewById(R.id.setting_msg_task_root));
		String companyId = me.getCom_info().getId();
		waitFor(() -> "1".equals(server.table("companies").get(companyId).getJSONObject("ext_config").getString("disable_trans")));
		waitFor(() -> "1".equals(me.getCom_info().getExt_config().getDisable_trans()));
		com.jalvenix.activity.PhoneScreen.tap(screen.findViewById(R.id.setting_msg_task_root));
		waitFor(() -> "0".equals(server.table("companies").get(companyId).getJSONObject("ext_config").getString("disable_trans")));
	}

	@Test
	public void messageSettingWithoutACompanyIsRefused() throws Exception {
		// Switches to a newly registered user with no company; the tap must end with the latest
		// dialog no longer showing.
		com.jalvenix.base.UserSession.setCurrentUser(ApiClient.register("13900000012", "New", "secret1", "", null).getData(), false);
		SettingMessageActivity screen = Robolectric.setupActivity(SettingMessageActivity.class);
		com.jalvenix.activity.PhoneScreen.tap(screen.findViewById(R.id.setting_msg_task_root));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
