/*
 * Checks the on-time share on the execution screen: two tasks due today are created, one is
 * completed, and the screen is opened the way ActivityNavigator opens it from a plain host
 * activity. The figure loads asynchronously and sits on the pager's second page, so the test polls
 * instead of asserting once.
 */
package com.jalvenix.activity.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.jalvenix.activity.AppraiseActivity;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.activity.TaskTestBase;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.net.ApiClient;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** My execution index: one of two tasks due today done in time gives 50% on time. */
@RunWith(RobolectricTestRunner.class)
public class ExecutionIndexTest extends TaskTestBase {
	@Test
	public void showsOnTimeShare() throws Exception {
		JobDetailContent done = task("Report", today("23:59:00"), "");
		task("Plan", today("23:59:00"), "");
		// With one of the two tasks completed, the share expected is 1/2 = 50%.
		assertEquals("1", ApiClient.updateJobStatus(me.getId(), me.getToken(), done.getId(), me.getId(), "", "5-complete", "", "").getStatus());

		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityNavigator.openExecution(home);
		// The navigator's start is only recorded by Robolectric, and the screen is built from that
		// intent.
		Intent next = Shadows.shadowOf(home).getNextStartedActivity();
		AppraiseActivity screen = Robolectric.buildActivity(AppraiseActivity.class, next).setup().visible().get();
		TextView percent = null;
		// The loop is bounded at 2000 passes of at least 10 ms each, about 20 seconds, and ends
		// early once the text reads 50%.
		for (int i = 0; i < 2000 && (percent == null || !"50%".equals(percent.getText().toString())); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
			// The pager and its adapter can still be null in early passes, and page 1 is forced
			// once they exist.
			if (screen.getViewPager() != null && screen.getViewPager().getAdapter() != null && screen.getViewPager().getCurrentItem() != 1) {
				screen.getViewPager().setCurrentItem(1, false);
			}
			// Looked up again on each pass because the page's view may only be created after the
			// switch.
			percent = (TextView) screen.findViewById(R.id.complete_percent);
		}
		assertNotNull(percent);
		assertEquals("50%", percent.getText().toString());
		PhoneScreen.shown(screen.findViewById(R.id.share_weixin_btn));
	}
}
