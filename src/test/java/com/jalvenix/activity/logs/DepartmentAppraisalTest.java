/*
 * Drives the department appraisal screens under Robolectric against data created through
 * ApiClient. A department is created, a member added, and three tasks due today are made for Amy
 * (me) and Bob, two of them completed. The group screen's pager is walked page by page, with
 * waitFor polling until asynchronously loaded texts appear. Clicking a rank row records an intent,
 * and the test builds the member screen from it. A second test opens the per-member company
 * appraisal, and a third checks that an unknown department id closes the screen.
 */
package com.jalvenix.activity.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.activity.GroupAppraiseActivity;
import com.jalvenix.activity.GroupOneUserAppraiseActivity;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.activity.UserCompanyAppraiseActivity;
import com.jalvenix.activity.colleagues.ColleaguesTestBase;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Department appraisal: Amy did her task due today, Bob one of his two. The department's
 * index is 67 and its totals are kept; the ranking puts Amy (100) over Bob (50); Bob's own page shows 50.
 * The department's chart and Bob's charts keep the chosen period when their page comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class DepartmentAppraisalTest extends ColleaguesTestBase {
	@Test
	public void summaryRankingAndMember() throws Exception {
		String companyId = me.getCom_info().getId();
		ApiClient.enterCompany(me.getId(), me.getToken(), companyId);
		// The new department's id comes from the create response and keys both the intent extra
		// and the summary lookup below.
		String gid = ApiClient.createGroup(me.getId(), me.getToken(), companyId, "", "研发").getData().getGroup_id();
		// The member added here is placed straight into the new department through gid.
		ApiClient.addCompanyMember(me.getId(), me.getToken(), companyId, "13900000022", "", gid);
		// Three tasks due today: me's is done, one of Bob's is done and the other is left open, so
		// the scores expected later are 1/1 = 100 for Amy and 1/2 = 50 for Bob.
		done(me, task(me, "Report"));
		done(bob, task(bob, "Plan"));
		task(bob, "Budget");
		DataService.getInstance().reloadOrganization();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupAppraiseActivity.class).putExtra("INTENT_GROUP_ID_KEY", gid);
		// setup().visible() runs create, start and resume and attaches the window, so views are
		// laid out and clicks reach them.
		GroupAppraiseActivity screen = Robolectric.buildActivity(GroupAppraiseActivity.class, intent).setup().visible().get();
		// The period is picked on page 0 before leaving it, so the check after returning shows
		// whether the choice survived the page switch.
		View chart = chooseAllPeriod(screen.getViewPager(), 0);
		// The summary loads asynchronously, so the looper is idled until it is present.
		waitFor(() -> DataService.getInstance().getTargetSummary(gid) != null);
		// Two of the three tasks due today are completed, and the summary's today count must read
		// "2".
		assertEquals("2", DataService.getInstance().getTargetSummary(gid).getToday_count());
		screen.getViewPager().setCurrentItem(1, false);
		// Two of three tasks are done, 2/3 = 66.7, which matches the 67 in the expected hint.
		waitFor(() -> text(screen, R.id.group_score_hint).equals("团队本周执行力指数67"));
		PhoneScreen.shown(screen.findViewById(R.id.group_score_hint));
		screen.getViewPager().setCurrentItem(0, false);
		// The page View captured before leaving is the one read, so this checks the same chart
		// after page 0 is shown again.
		assertEquals("", chartPeriod(chart));

		screen.getViewPager().setCurrentItem(4, false);
		// Polls until both Amy and Bob have a row in the ranking.
		waitFor(() -> ((ListView) screen.findViewById(R.id.appraise_rank_list)).getAdapter().getCount() == 2);
		ListView ranks = PhoneScreen.shown((ListView) screen.findViewById(R.id.appraise_rank_list));
		// getView with a null convertView inflates fresh rows, so their texts can be read without
		// scrolling the list.
		View first = ranks.getAdapter().getView(0, null, ranks), second = ranks.getAdapter().getView(1, null, ranks);
		assertEquals("Amy 100", text(first, R.id.name) + " " + text(first, R.id.rank_num));
		assertEquals("Bob 50", text(second, R.id.name) + " " + text(second, R.id.rank_num));
		// Robolectric does not launch the started activity; it only records the intent on the
		// shadow.
		second.findViewById(R.id.name_root).performClick();

		Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(GroupOneUserAppraiseActivity.class.getName(), next.getComponent().getClassName());
		// The member screen gets exactly the extras the click put on the intent, so it opens on
		// Bob.
		GroupOneUserAppraiseActivity member = Robolectric.buildActivity(GroupOneUserAppraiseActivity.class, next).setup().visible().get();
		assertEquals("Bob的贡献", text(member, R.id.user_name));
		View memberChart = chooseAllPeriod(member.getViewPager(), 0);
		// Leaving page 0 and coming back is what the chart period check below depends on.
		member.getViewPager().setCurrentItem(1, false);
		member.getViewPager().setCurrentItem(0, false);
		assertEquals("", chartPeriod(memberChart));
		member.getViewPager().setCurrentItem(1, false);
		// The second chart sits on page 1 and is chosen there, then page 2 is shown to leave it.
		View percentChart = chooseAllPeriod(member.getViewPager(), 1);
		member.getViewPager().setCurrentItem(2, false);
		// Bob has one of his two tasks done, 1/2 = 50.
		waitFor(() -> text(member, R.id.group_user_score_hint).equals("本周执行力指数50"));
		PhoneScreen.shown(member.findViewById(R.id.group_user_score_hint));
		member.getViewPager().setCurrentItem(1, false);
		assertEquals("", chartPeriod(percentChart));
	}

	@Test
	public void memberCompanyAppraisal() throws Exception {
		String companyId = me.getCom_info().getId();
		ApiClient.enterCompany(me.getId(), me.getToken(), companyId);
		ApiClient.addCompanyMember(me.getId(), me.getToken(), companyId, "13900000022", "", "");
		done(bob, task(bob, "Plan"));
		task(bob, "Budget");
		DataService.getInstance().reloadOrganization();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserCompanyAppraiseActivity.class)
				.putExtra("INTENT_ANOTHER_USER_ID_KEY", bob.getId());
		UserCompanyAppraiseActivity screen = Robolectric.buildActivity(UserCompanyAppraiseActivity.class, intent).setup().visible().get();
		// Here the adapter is a FragmentPagerAdapter, so the first page is reached through
		// getItem(0) and the single-argument helper.
		View chart = chooseAllPeriod(((FragmentPagerAdapter) screen.getPager().getAdapter()).getItem(0).getView());
		screen.getPager().setCurrentItem(1, false);
		waitFor(() -> text(screen, R.id.group_user_score_hint).equals("本周执行力指数50"));
		screen.getPager().setCurrentItem(0, false);
		assertEquals("", chartPeriod(chart));
	}

	@Test
	public void unknownDepartmentCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupAppraiseActivity.class).putExtra("INTENT_GROUP_ID_KEY", "nope");
		// "nope" names no department, so the screen must already be finishing right after setup,
		// without being made visible.
		assertTrue(Robolectric.buildActivity(GroupAppraiseActivity.class, intent).setup().get().isFinishing());
	}

	private String task(UserProfile by, String content) {
		JobDetailContent job = new JobDetailContent();
		job.setContent(content);
		// Digits and colons in the pattern are copied as they are, so the end date is today at
		// 23:59:00, and Locale.US keeps the digits ASCII.
		job.setEnd_date(new java.text.SimpleDateFormat("yyyy-MM-dd 23:59:00", java.util.Locale.US).format(new java.util.Date()));
		return ApiClient.createJob(by.getId(), by.getToken(), job, "").getData().getId();
	}

	private static void done(UserProfile by, String jobId) {
		// The server response status must be "1", so a failed update stops the test here rather
		// than as a wrong score later.
		assertEquals("1", ApiClient.updateJobStatus(by.getId(), by.getToken(), jobId, by.getId(), "", "5-complete", "", "").getStatus());
	}

	/** Picks the running total (the second period) on the chart of pager's page at position; returns that page. */
	private static View chooseAllPeriod(android.support.v4.view.ViewPager pager, int position) {
		// The fragment at position must exist with its view already created, otherwise the chained
		// calls throw.
		return chooseAllPeriod(((TabPagerAdapter) pager.getAdapter()).getFragment(position).getView());
	}

	/** Picks the running total (the second period) on the chart of page; returns page. */
	private static View chooseAllPeriod(View page) {
		// The tap must show the period dialog at once, because the next line acts on the most
		// recent AlertDialog.
		PhoneScreen.tap(page.findViewById(R.id.select_time_root));
		// Index 1 is the dialog's second entry.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		return page;
	}

	private static String chartPeriod(View page) {
		// The first child of chart_root must be a GraphicalView, otherwise the cast throws
		// ClassCastException.
		return ((GraphicalView) ((ViewGroup) page.findViewById(R.id.chart_root)).getChildAt(0)).getDayChartType();
	}

	private static String text(Object root, int id) {
		View view = root instanceof View ? ((View) root).findViewById(id) : ((android.app.Activity) root).findViewById(id);
		// A missing view reads as "", so the waitFor lambdas can poll before the view exists.
		return view == null ? "" : ((TextView) view).getText().toString();
	}
}
