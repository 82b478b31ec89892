/*
 * Checks the older app grid opened by the "更多应用" quick action. position finds an app in the grid
 * by its name, and cell draws that app's cell so it can be clicked or deleted. Results are checked
 * against the activity started and against DataService's app list. A second test opens the work
 * plan list by name and checks that tapping a row passes that plan's id.
 */
package com.jalvenix.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.view.View;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.AnnouncementListActivity;
import com.jalvenix.activity.SmartCoverActivity;
import com.jalvenix.activity.SmartCoverAppActivity;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.service.DataService;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** The older app grid (SmartCoverAppActivity, "更多应用" under "+"): a tap opens an app; an app taken off stays off. */
@RunWith(RobolectricTestRunner.class)
public class OlderAppGridTest extends HomeTestBase {

	/**
	 * Scans the adapter for an exact name match and returns the first matching index, or -1;
	 * callers wait for a non-negative result before using it.
	 */
	private static int position(DynamicGridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((ApplicationConfigItem) grid.getAdapter().getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** The cell of the app at position, as the grid's adapter draws it. */
	private static View cell(DynamicGridView grid, int position) {
		// Draws a new view with no convertView on each call, so clicks and lookups act on that new
		// view, not on a child of the grid.
		return grid.getAdapter().getView(position, null, grid);
	}

	@Test
	public void moreAppsOpensAnAppAndRemovesOne() throws Exception {
		signInFromTheLauncher("13900000011", "secret1");
		// The application config must be loaded before the grid is opened from a plain host
		// activity; the screen is then built from the intent that handleQuickAction started.
		waitFor(() -> DataService.getInstance().getApplicationConfig() != null);
		GroupsBaseActivity host = Robolectric.setupActivity(AnnouncementListActivity.class);
		SmartCoverActivity.handleQuickAction(host, "更多应用");
		SmartCoverAppActivity screen = Robolectric.buildActivity(SmartCoverAppActivity.class,
				Shadows.shadowOf(host).getNextStartedActivity()).setup().visible().get();
		DynamicGridView grid = (DynamicGridView) screen.findViewById(R.id.application_grid_view);
		waitFor(() -> grid.getAdapter() != null && position(grid, "公告") >= 0);

		int notice = position(grid, "公告");
		grid.performItemClick(cell(grid, notice), notice, grid.getAdapter().getItemId(notice));
		assertEquals(AnnouncementListActivity.class.getName(),
				Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		int tasks = position(grid, "任务");
		grid.a(tasks);
		// The delete button is clicked on a newly drawn cell and the confirm dialog's positive
		// button finishes the removal; the app must then be gone from both the grid and
		// DataService's list.
		cell(grid, tasks).findViewById(R.id.item_delete_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> position(grid, "任务") < 0);
		for (ApplicationConfigItem app : DataService.getInstance().getAppConfigItems()) {
			assertFalse(app.getName().equals("任务"));
		}
	}

	@Test
	public void workPlanTileListsThePlans() throws Exception {
		com.jalvenix.content.WorkPlanContent plan = new com.jalvenix.content.WorkPlanContent();
		plan.setPlan_name("Q1 plan");
		// The plan is saved through the API, and its returned id is kept to compare with the extra
		// that the row tap passes on.
		String id = com.jalvenix.net.ApiClient.saveWorkPlan(com.alibaba.fastjson.JSON.toJSONString(plan), "").getData().getId();
		GroupsBaseActivity host = Robolectric.setupActivity(AnnouncementListActivity.class);
		com.jalvenix.activity.fragment.SmartCoverFragment.openByName(host, "工作计划");
		android.app.Activity plans = Robolectric.buildActivity(com.jalvenix.activity.WorkPlanListActivity.class,
				Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
		android.widget.ListView list = (android.widget.ListView) plans.findViewById(R.id.work_plan_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// A null view and id 0 are enough for the item click, since position 0 holds the only
		// plan.
		list.performItemClick(null, 0, 0);
		assertEquals(id, Shadows.shadowOf(plans).getNextStartedActivity().getStringExtra("INTENT_WORK_PLAN_ID"));
	}
}
