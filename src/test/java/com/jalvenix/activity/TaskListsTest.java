/*
 * Opens TaskListActivity with each list type in INTENT_JOB_LIST_TYPE_KEY: the titles show 1 as
 * today, 2 as later, 3 as assigned to others, 4 as done and 5 as followed. The tests check the
 * title counts against tasks made on the server, the done list's pages of 20 rows behind a
 * load-more footer, the ordered id list and index passed when a task opens, and a voice text that
 * creates a task at the date it names.
 */
package com.jalvenix.activity;

import static com.jalvenix.activity.StartFlowTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Today, later, assigned, followed and done (paged) lists with their counts. */
@RunWith(RobolectricTestRunner.class)
public class TaskListsTest extends TaskTestBase {
	/**
	 * Each call builds a new screen, set up and made visible, for the given list type.
	 */
	private TaskListActivity open(int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskListActivity.class).putExtra("INTENT_JOB_LIST_TYPE_KEY", type);
		return Robolectric.buildActivity(TaskListActivity.class, intent).setup().visible().get();
	}

	/**
	 * The count sits in the left title text, for example "以后(1)" for one later task.
	 */
	private static String title(TaskListActivity screen) {
		return ((TextView) screen.findViewById(R.id.groups_titlebar_left_text)).getText().toString();
	}

	@Test
	public void listsFollowTheServer() throws Exception {
		task("今天的", today("23:59:00"), "");
		task("以后的", "2030-01-01 10:00:00", "");
		JobDetailContent assigned = new JobDetailContent();
		assigned.setContent("给别人的");
		// Made by me and owned by other, so it appears in my list of tasks assigned to others.
		assigned.getOwners().add(owner(other));
		make(me, assigned);
		JobDetailContent followed = new JobDetailContent();
		followed.setContent("我关注的");
		// Made by other with me as a follower, so it appears only in my followed list.
		followed.getFollowers().add(me.getId());
		make(other, followed);
		// 21 completed tasks make one full page of 20 plus one task on the second page.
		for (int i = 0; i < 21; i++) {
			String id = task("做完的" + i, "", "").getId();
			ApiClient.updateJobStatus(me.getId(), me.getToken(), id, me.getId(), "", "5-complete", "", "");
		}
		TaskListActivity today = open(1);
		PhoneScreen.tap(today.findViewById(R.id.groups_titlebar_right_btn));
		// The refresh button fills DataService's shared job list; once it holds three entries the
		// titles can be read.
		waitFor(() -> com.jalvenix.service.DataService.getInstance().getJobList().size() == 3);
		waitFor(() -> title(today).equals("今日待办(1)"));
		// Later and assigned are read right after opening with no refresh, from the job list
		// DataService already holds.
		assertEquals("以后(1)", title(open(2)));
		assertEquals("分给别人(1)", title(open(3)));
		TaskListActivity followedList = open(5);
		// The followed list needs its own refresh before its count appears.
		PhoneScreen.tap(followedList.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> title(followedList).equals("关注(1)"));
		TaskListActivity done = open(4);
		ListView list = (ListView) done.findViewById(R.id.task_list);
		// The done list is wrapped in a HeaderViewListAdapter because of its footer; the wrapped
		// adapter holds the tasks, 20 of them for the first page.
		waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 20);
		HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
		((android.view.View) find(rows.getView(rows.getCount() - 1, null, list), "点击加载更多").getParent()).performClick();
		waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 21);
	}

	@Test
	public void doneListLoadsOnAfterAReopen() throws Exception {
		// 41 completed tasks fill two pages of 20 and leave one task for a third page.
		for (int i = 0; i < 41; i++) {
			String id = task("做完的" + i, "", "").getId();
			ApiClient.updateJobStatus(me.getId(), me.getToken(), id, me.getId(), "", "5-complete", "", "");
		}
		TaskListActivity done = open(4);
		ListView list = (ListView) done.findViewById(R.id.task_list);
		HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
		waitFor(() -> rows.getWrappedAdapter().getCount() == 20);
		((android.view.View) find(rows.getView(rows.getCount() - 1, null, list), "点击加载更多").getParent()).performClick();
		waitFor(() -> rows.getWrappedAdapter().getCount() == 40);
		// Completing the first row takes it off the done list, leaving 39 rows.
		rows.getWrappedAdapter().getView(0, null, list).findViewById(R.id.job_row_done).performClick();
		waitFor(() -> rows.getWrappedAdapter().getCount() == 39);
		((android.view.View) find(rows.getView(rows.getCount() - 1, null, list), "点击加载更多").getParent()).performClick();
		waitFor(() -> rows.getWrappedAdapter().getCount() == 40);
		java.util.Set<String> shown = new java.util.HashSet<>();
		for (int i = 0; i < 40; i++) {
			shown.add(((com.jalvenix.content.JobListContent.JobItemContent) rows.getWrappedAdapter().getItem(i)).getContent());
		}
		// 40 different contents in 40 rows means no task was repeated after the removal shifted
		// the pages.
		assertEquals(40, shown.size());
	}

	@Test
	public void aTaskOpensToPageThroughTheListInTheOrderShown() throws Exception {
		String january = task("一月", "2030-01-01 10:00:00", "").getId();
		String june = task("六月", "2030-06-01 10:00:00", "").getId();
		String nextYear = task("明年", "2031-01-01 10:00:00", "").getId();
		TaskListActivity later = open(2);
		PhoneScreen.tap(later.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(() -> title(later).equals("以后(3)"));
		// Result code 2 with a new end time for the January task, 2031-06-01, moves it after the
		// 2031-01-01 task. The order becomes June, next year, January.
		later.onActivityResult(0, 2, new Intent().putExtra("INTENT_JOB_ID_KEY", january)
				.putExtra("INTENT_JOB_END_TIME_KEY", "2031-06-01 10:00:00"));
		ListView list = (ListView) later.findViewById(R.id.task_list);
		android.widget.ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof com.jalvenix.content.JobListContent.JobItemContent
					&& "六月".equals(((com.jalvenix.content.JobListContent.JobItemContent) rows.getItem(i)).getContent())) {
				// Clicks the view of each row whose content is the June task; exactly one row
				// matches.
				rows.getView(i, null, list).performClick();
			}
		}
		Intent detail = org.robolectric.Shadows.shadowOf(later).getNextStartedActivity();
		// The detail screen gets the ids in the order shown and index 0, the position of the June
		// task.
		assertEquals(java.util.Arrays.asList(june, nextYear, january), detail.getStringArrayListExtra("INTENT_JOB_LIST_KEY"));
		assertEquals(0, detail.getIntExtra("INTENT_JOB_INDEX_KEY", -1));
	}

	@Test
	public void voiceTextWithADateCreatesATaskAtThatTime() throws Exception {
		TaskListActivity screen = open(2);
		screen.findViewById(R.id.bottom_voice).performClick();
		// The voice button opens a dialog, and its views are searched from the window's decor
		// view.
		android.view.View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((android.widget.EditText) find(dialog, "")).setText("明天下午3点 评审方案");
		find(dialog, "完成").performClick();
		Intent create = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
		// The create screen gets the parsed task as JSON in INTENT_JOB_COPY_KEY, and fastjson
		// reads it back.
		JobDetailContent job = com.alibaba.fastjson.JSON.parseObject(create.getStringExtra("INTENT_JOB_COPY_KEY"), JobDetailContent.class);
		java.time.LocalDate tomorrow = java.time.LocalDate.now().plusDays(1);
		// "明天下午3点" gives tomorrow at 15:00:00 as the start and one hour later as the end; the full
		// text is kept as the content.
		assertEquals(tomorrow + " 15:00:00", job.getStart_date());
		assertEquals(tomorrow + " 16:00:00", job.getEnd_date());
		assertEquals("明天下午3点 评审方案", job.getContent());
	}
}
