/*
 * Drives the create-work-plan screen by taps. Saving first, with no period, must raise the
 * end-time toast. Then a plan type is picked from the filter dialog, the date dialog is confirmed,
 * a title and one action item are entered, and save is tapped again. The test then polls the
 * server's plans table and checks the stored name, action content, period display text and owner
 * id.
 */
package com.jalvenix.activity.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.groups.R;
import com.jalvenix.activity.CreateWorkplanActivity;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.activity.TaskTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Create: a month plan with an action item is saved; without a period it is refused. */
@RunWith(RobolectricTestRunner.class)
public class WorkPlanTest extends TaskTestBase {
	@Test
	public void createsMonthPlanWithAction() throws Exception {
		CreateWorkplanActivity screen = Robolectric.buildActivity(CreateWorkplanActivity.class).setup().visible().get();
		PhoneScreen.tap(screen.findViewById(R.id.groups_titlebar_right_btn));
		// The first save, with nothing filled, is refused with this toast. The later check for
		// exactly one stored plan shows it sent nothing.
		assertEquals("请选择结束时间", ShadowToast.getTextOfLatestToast());

		PhoneScreen.tap(screen.findViewById(R.id.plan_type_root));
		Dialog filter = ShadowDialog.getLatestDialog();
		ListView types = (ListView) filter.findViewById(R.id.filter_lsitview);
		// The adapter's third row (index 2) is built fresh from the adapter and its item view is
		// clicked directly, not a view taken from the on-screen list.
		types.getAdapter().getView(2, null, types).findViewById(R.id.item_name).performClick();
		PhoneScreen.tap(screen.findViewById(R.id.time_text));
		// Accepting the date dialog with its default date sets the period. Idling the looper lets
		// the screen apply it before the title is typed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) screen.findViewById(R.id.title_text)).setText("Q plan");
		// Adds one action row, whose content field is then read from the action container's first
		// child.
		PhoneScreen.tap(screen.findViewById(R.id.add_action));
		LinearLayout actions = (LinearLayout) screen.findViewById(R.id.action_child);
		PhoneScreen.shown((EditText) actions.getChildAt(0).findViewById(R.id.action_content)).setText("Ship it");
		PhoneScreen.tap(screen.findViewById(R.id.groups_titlebar_right_btn));

		// Saving reaches the server asynchronously, so the plans table is polled for up to 2000
		// passes of 10 ms.
		for (int i = 0; i < 2000 && server.rows("plans").isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// The latest toast is the assertion message, so a refused save reports why no plan was
		// stored.
		assertEquals(ShadowToast.getTextOfLatestToast(), 1, server.rows("plans").size());
		JSONObject plan = server.rows("plans").get(0);
		assertEquals("Q plan", plan.getString("plan_name"));
		assertEquals("Ship it", plan.getJSONArray("actions").getJSONObject(0).getString("content"));
		// Only checks that the period display text is non-empty, because it depends on the
		// dialog's default date.
		assertTrue(!plan.getJSONObject("time").getString("show").isEmpty());
		assertEquals(me.getId(), plan.getString("user_id"));
	}
}
