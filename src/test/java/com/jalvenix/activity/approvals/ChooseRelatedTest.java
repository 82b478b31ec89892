/*
 * Robolectric tests of ApplicationChooseRelatedActivity, which picks a task, project, sales
 * opportunity or sale target for a form field. Each test starts from a fresh GroupsServer with one
 * signed-in current user. The chooser is opened from the work board's task row or through
 * ActivityNavigator.openApplicationChoose with a field type. The test clicks a row, and picked
 * waits for the chooser to finish and reads the value it returned. Searching covers both local
 * filtering of tasks and a server-side project search.
 */
package com.jalvenix.activity.approvals;

import com.jalvenix.activity.PhoneScreen;
import static com.jalvenix.activity.approvals.ApprovalTestSupport.rows;
import static com.jalvenix.activity.approvals.ApprovalTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.groups.R;
import com.jalvenix.activity.ApplicationChooseRelatedActivity;
import com.jalvenix.activity.WorkTimeCountBoardActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.JobActionHelper;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import server.GroupsServer;

/** A form field's related task or project, picked in ApplicationChooseRelatedActivity with search. */
@RunWith(RobolectricTestRunner.class)
public class ChooseRelatedTest {
	private GroupsServer server;
	/**
	 * Signed in and made current in start, so every test creates and reads data as this user.
	 */
	private UserProfile me;

	@Before
	public void start() throws Exception {
		server = ApprovalTestSupport.startServer();
		me = ApprovalTestSupport.signIn(server, "13800000031", "我", null);
		ApprovalTestSupport.use(me);
	}

	@After
	public void stop() {
		ApprovalTestSupport.stop(server);
	}

	/**
	 * The chooser returns its choice only by finishing with a result. This waits for that, then
	 * reads the ShenpiCustomValueContent from the result intent.
	 */
	private static ShenpiCustomValueContent picked(Activity chooser) throws Exception {
		waitFor(chooser::isFinishing);
		return (ShenpiCustomValueContent) Shadows.shadowOf(chooser).getResultIntent()
				.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
	}

	/** The row (or header, at 0 when there is one) at position of the list, as the list shows it. */
	private static View row(ListView list, int position) {
		// Passes null as the convert view, so every call inflates a new row that is not attached
		// to the list.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void pickOrCreateTaskFromWorkBoard() throws Exception {
		DataService.getInstance().reloadOrganization();
		for (String text : new String[]{"Report draft", "Budget"}) {
			JobDetailContent job = new JobDetailContent();
			job.setContent(text);
			ApiClient.createJob(me.getId(), me.getToken(), job, "from_group_id");
		}
		// Loads the first page (20) of the user's jobs into DataService, where the task chooser
		// reads them.
		DataService.getInstance().setJobs(ApiClient.getJobList(me.getId(), me.getToken(), 20, 1, false, false).getData());
		WorkTimeCountBoardActivity board = Robolectric.buildActivity(WorkTimeCountBoardActivity.class).setup().get();
		board.findViewById(R.id.task_root).performClick();
		Intent open = Shadows.shadowOf(board).getNextStartedActivity();

		ApplicationChooseRelatedActivity chooser = Robolectric.buildActivity(ApplicationChooseRelatedActivity.class, open).setup().get();
		ListView list = (ListView) chooser.findViewById(R.id.search_list);
		((EditText) chooser.findViewById(R.id.search_edit)).setText("report");
		assertEquals(1, rows(list));
		// Position 1 is taken because position 0 is the header in this list.
		row(list, 1).findViewById(R.id.task_root).performClick();
		assertEquals("Report draft", picked(chooser).getValue_name());

		// A second chooser is built from the same intent, so it starts from the same task list.
		ApplicationChooseRelatedActivity creator = Robolectric.buildActivity(ApplicationChooseRelatedActivity.class, open).setup().get();
		ListView list2 = (ListView) creator.findViewById(R.id.search_list);
		((EditText) creator.findViewById(R.id.search_edit)).setText("Call supplier");
		assertEquals(0, rows(list2));
		// With no task matching, the header's task_start creates a task named by the query. The
		// returned value is that job's id on the server.
		row(list2, 0).findViewById(R.id.task_start).performClick();
		ShenpiCustomValueContent made = picked(creator);
		JSONObject job = server.table("jobs").get(made.getValue());
		assertEquals("Call supplier", job.getString("content"));
		// The new job is also readable through JobActionHelper.getJobDetail under the same id.
		assertEquals("Call supplier", JobActionHelper.getJobDetail(made.getValue()).getContent());
	}

	@Test
	public void searchProjectOnServer() throws Exception {
		for (String title : new String[]{"Alpha plan", "Beta"}) {
			ApiClient.createProject("", me.getId(), me.getToken(), "", title, "", "", "", "", "", "", "");
		}
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ShenpiCustomValueContent field = new ShenpiCustomValueContent();
		// Type "11" makes the chooser list projects.
		field.setType("11");
		ActivityNavigator.openApplicationChoose(host, field, "");
		ApplicationChooseRelatedActivity chooser = Robolectric.buildActivity(ApplicationChooseRelatedActivity.class,
				Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
		PhoneScreen.tap(chooser.findViewById(R.id.choose_related_search_btn));
		EditText search = (EditText) chooser.findViewById(R.id.search_edit);
		search.setText("Alpha");
		// The search is started by the editor's search action, and the list fills once the server
		// answers, which is why the test waits.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = (ListView) chooser.findViewById(R.id.search_list);
		waitFor(() -> rows(list) == 1);
		// Position 0 is used here, which is the first project, because this list has no header.
		row(list, 0).findViewById(R.id.project_root).performClick();
		assertEquals("Alpha plan", picked(chooser).getValue_name());
	}

	@Test
	public void pickOpportunityAndSaleTarget() throws Exception {
		String customer = ApiClient.updateCustomers(me.getId(), me.getToken(), "[{\"name\":\"王五\"}]").getData().get(0).getId();
		ApiClient.saveSalesOpportunity(me.getId(), me.getToken(), "create", "", "大单", customer, "", "", "100", "", "", "", "[]", "", "需求确定", "30", "");
		ApiClient.saveSaleTarget(me.getId(), me.getToken(), "{\"title\":\"全年\",\"sum_target\":\"100\",\"owner_uids\":[\"" + me.getId() + "\"]}", "");
		// Each pair is a field type and the name expected back: "10" picks the opportunity and
		// "14" the sale target.
		String[][] kinds = {{"10", "大单"}, {"14", "全年"}};
		for (String[] kind : kinds) {
			Activity host = Robolectric.buildActivity(Activity.class).setup().get();
			ShenpiCustomValueContent field = new ShenpiCustomValueContent();
			field.setType(kind[0]);
			ActivityNavigator.openApplicationChoose(host, field, "");
			ApplicationChooseRelatedActivity chooser = Robolectric.buildActivity(ApplicationChooseRelatedActivity.class,
					Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
			ListView list = (ListView) chooser.findViewById(R.id.related_list);
			waitFor(() -> rows(list) == 1);
			// Skips any header so the click lands on the single data row.
			View item = row(list, list.getHeaderViewsCount());
			item.findViewById(kind[0].equals("10") ? R.id.sales_opportunity_item_root : R.id.sales_target_item_root).performClick();
			assertEquals(kind[1], picked(chooser).getValue_name());
		}
	}
}
