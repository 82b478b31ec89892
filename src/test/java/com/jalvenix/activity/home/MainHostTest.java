/*
 * Exercises the main host after a full sign-in: its five tab buttons, the Today tab's "+" shortcut
 * panel and search bar, the shortcut order screen, the Apps tab's tiles, and logout from the Me
 * tab. openHost signs in and waits for the app configuration. openTab clicks a tab button, then
 * builds the screen named by that tab's intent as the host's child, since Robolectric only records
 * it. collect and find search a view tree by text or by visible tag, and tap climbs to the nearest
 * clickable ancestor before tapping as a phone would. Which screen was opened is read each time
 * from the intent Robolectric recorded on the host or screen.
 */
package com.jalvenix.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.activity.HomeMoreActivity;
import com.jalvenix.activity.LoginActivity;
import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.activity.GroupListActivity;
import com.jalvenix.activity.SmartCoverButtonSettingActivity;
import com.jalvenix.activity.SmartCoverTabActivity;
import com.jalvenix.activity.fragment.SmartCoverTodayFragment;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.fortysevendeg.swipelistview.DynamicListView;
import com.jalvenix.base.UserSession;
import com.jalvenix.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;

/** The main host's tabs, the "+" shortcuts and their order, logout. */
@RunWith(RobolectricTestRunner.class)
public class MainHostTest extends HomeTestBase {
	/**
	 * Listed in tab order, so index i must select tab i.
	 */
	private static final int[] TAB_BUTTONS = { R.id.smart_cover_today_btn, R.id.msg_btn, R.id.smart_cover_application_btn,
			R.id.tongshi_btn, R.id.mine_btn };

	private SmartCoverTabActivity openHost() throws Exception {
		SmartCoverTabActivity host = signInFromTheLauncher("13900000011", "secret1");
		waitFor(() -> DataService.getInstance().getApplicationConfig() != null);
		return host;
	}

	/**
	 * Clicks tab i's button, then runs the screen the tab's intent names as the host's child
	 * (Robolectric's TabHost records a tab's intent without starting it).
	 */
	public static android.app.Activity openTab(SmartCoverTabActivity host, int i) {
		host.findViewById(TAB_BUTTONS[i]).performClick();
		// Confirms the click switched the tab host to tab i before its spec is read.
		assertEquals(i, host.getTabHost().getCurrentTab());
		// The spec's shadow holds the intent the tab would have started.
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(Shadows.shadowOf(host.getTabHost()).getCurrentTabSpec());
		android.content.Intent intent = spec.getContentAsIntent();
		ActivityController<? extends android.app.Activity> child;
		try {
			child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// The parent is set before setup so the child is created as the host's embedded screen;
		// the host's shadow is then told it is the current child, which getCurrentActivity
		// returns.
		Shadows.shadowOf(child.get()).setParent(host);
		child.setup();
		((ShadowActivityGroup) Shadow.extract(host)).setCurrentActivity(child.get());
		// Runs work the child posted while being set up.
		ShadowLooper.idleMainLooper();
		return child.get();
	}

	private static void collect(View view, String text, Object tag, ArrayList<View> found) {
		// Since && binds tighter than ||, a TextView matches on its text even when hidden, while a
		// tag match also needs the view to be visible.
		if (view instanceof TextView && text != null && text.equals(((TextView) view).getText().toString())
				|| tag != null && tag.equals(view.getTag()) && view.getVisibility() == View.VISIBLE) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text, tag, found);
			}
		}
	}

	private static View find(View root, String text, Object tag) {
		ArrayList<View> found = new ArrayList<View>();
		collect(root, text, tag, found);
		// Fails naming the text and tag when nothing matches; otherwise returns the first match in
		// depth-first order.
		assertTrue(text + " " + tag, !found.isEmpty());
		return found.get(0);
	}

	@Test
	public void fiveTabsOpenAndMeTabLogsOut() throws Exception {
		SmartCoverTabActivity host = openHost();
		String[] screens = { "SmartCoverActivity", "GroupListActivity", "SmartAppNewActivity", "OrganizationActivity", "HomeMoreActivity" };
		for (int i = 0; i < TAB_BUTTONS.length; i++) {
			assertEquals(screens[i], openTab(host, i).getClass().getSimpleName());
		}
		// After the loop the last tab, Me, is the host's current child.
		HomeMoreActivity meTab = (HomeMoreActivity) host.getCurrentActivity();
		String token = UserSession.getCurrentUser().getToken();
		Throwable[] thrown = new Throwable[1];
		// Exceptions thrown on any thread during logout are kept so the end of the test can assert
		// none occurred.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		// The request threads are busy until the confirm handler is done, as on a slow device.
		java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) com.jalvenix.request.BaseRequestTask.EXECUTOR;
		java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
		// Fills every thread of the request executor with a task that blocks on the latch for up
		// to five seconds, so requests made during logout queue instead of running.
		for (int i = 0; i < tasks.getMaximumPoolSize(); i++) {
			tasks.submit(() -> busy.await(5, java.util.concurrent.TimeUnit.SECONDS));
		}
		PhoneScreen.tap(meTab.findViewById(R.id.setting_exit_root));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Title and message are joined before comparing; together they must read "确定退出登录?".
		assertEquals("确定退出登录?", String.valueOf(Shadows.shadowOf(confirm).getTitle()) + Shadows.shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The confirm handler's posted work runs while the pool is still blocked; only then is the
		// latch released.
		ShadowLooper.idleMainLooper();
		busy.countDown();
		// The user is already cleared and the login screen started, before the queued requests
		// have run.
		assertNull(UserSession.getCurrentUser());
		assertEquals(LoginActivity.class.getName(),
				Shadows.shadowOf(meTab).getNextStartedActivity().getComponent().getClassName());
		// The queued request must still remove the old token's session from the server.
		waitFor(() -> server.rows("sessions").stream().noneMatch(s -> token.equals(s.getString("token"))));
		// Waits for the pool to drain so no request is still running when the thread handler is
		// checked.
		waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		assertNull(thrown[0]);
		assertTrue("the user's apps are forgotten", AppConfigs.getApplicationItems().isEmpty());
		assertEquals("", AppConfigs.getString("application_config"));
		// With nobody signed in, the unread tip stays hidden.
		host.updateUnreadCount();
		assertEquals(View.INVISIBLE, host.findViewById(R.id.add_new_message_tip).getVisibility());
	}

	/** Taps the nearest ancestor of view that takes clicks (a tile's cell or root) as a phone shows it. */
	private static void tap(View view) {
		// A label found by text sits inside its tile; parents are climbed until one with a click
		// listener, the cell or tile root, is reached.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		PhoneScreen.tap(view);
	}

	@Test
	public void appsTabTilesOpenTheirScreens() throws Exception {
		// Shared JSON tail for two apps in the user's company, each with one block holding one
		// item; it closes the object opened in the two lines below.
		String app = ",company_id:'" + me.getCom_info().getId() + "',excel_app:{user_list:[{excel_key:'block_1',excel_user_type:'1',"
				+ "excel_content_list:[{key:'item_1',name:'名称',value:{type:'1'}}]}]}}";
		server.table("apps").put("t3", com.alibaba.fastjson.JSON.parseObject("{app_id:'t3',name:'合同',type:'3'" + app));
		server.table("apps").put("t6", com.alibaba.fastjson.JSON.parseObject("{app_id:'t6',name:'报销单',type:'6'" + app));
		SmartCoverTabActivity host = openHost();
		android.widget.ListView grid = (android.widget.ListView) openTab(host, 2).findViewById(R.id.drag_view);
		// Pairs of tile label and the simple name of the screen it should start.
		String[][] tiles = { { "任务", "TaskActivity" }, { "项目", "HomeProjectActivity" }, { "工作计划", "WorkPlanListActivity" },
				{ "工作板", "WorkTimeCountBoardActivity" }, { "日报", "WorkLogActivity" }, { "日历", "MyCalendarActivity" },
				{ "文件", "UserFileActivity" }, { "公告", "AnnouncementListActivity" }, { "邮箱", "MailChooseProviderActivity" },
				{ "历史记录", "HistoryFeedActivity" }, { "考勤", "CompanyCheckInActivity" }, { "申请", "FlowListActivity" },
				{ "执行力", "AppraiseActivity" }, { "客户", "CrmCustomerListActivity" }, { "销售机会", "CrmSalesOpportunityAllListActivity" },
				{ "工作记录", "CrmWorkRecordListActivity" }, { "销售目标", "CrmSaleTargetListActivity" },
				{ "合同", "ExcelTableActivity" }, { "报销单", "ExcelTableActivity" } };
		for (String[] tile : tiles) {
			ArrayList<View> found = new ArrayList<View>();
			// The grid is a ListView of rows and only rows on screen have views, so each row is
			// selected and laid out in turn until the label turns up.
			for (int row = 0; found.isEmpty() && row < grid.getCount(); row++) {
				grid.setSelection(row);
				PhoneScreen.shown(grid);
				for (int i = 0; i < grid.getChildCount(); i++) {
					collect(grid.getChildAt(i), tile[0], null, found);
				}
			}
			assertTrue(tile[0], !found.isEmpty());
			tap(found.get(0));
			android.content.Intent next = Shadows.shadowOf(host).getNextStartedActivity();
			// Everything up to the last dot is stripped, leaving the simple class name.
			assertEquals(tile[0], tile[1], next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
			if (tile[1].equals("ExcelTableActivity")) {
				// Both table tiles start the same screen and differ only in the app id extra.
				assertEquals(tile[0].equals("合同") ? "t3" : "t6", next.getStringExtra("INTENT_EXCEL_APP_ID"));
			}
			// Each started screen is also built with its intent, so one that fails to set up fails
			// the test.
			Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup();
		}
	}

	@Test
	public void newMailShortcutOpensMailCompose() throws Exception {
		// Signs in so the user's data is loaded, then closes the host; the shortcut screen below
		// is opened on its own.
		openHost().finish();
		com.fsck.k9.f accounts = com.fsck.k9.f.a(org.robolectric.RuntimeEnvironment.getApplication());
		com.fsck.k9.Account account = accounts.newAccount();
		account.setEmail("me@example.com");
		account.d(accounts);
		// The finally block runs whether the assertions pass or not.
		try {
			SmartCoverButtonSettingActivity shortcuts = Robolectric.setupActivity(SmartCoverButtonSettingActivity.class);
			DynamicListView list = PhoneScreen.shown((DynamicListView) shortcuts.findViewById(R.id.source_list));
			int position = 0;
			// Walks the adapter's items until the one named "新邮件".
			while (!"新邮件".equals(((ApplicationConfigItem) list.getAdapter().getItem(position)).getName())) {
				position++;
			}
			list.performItemClick(null, position, list.getAdapter().getItemId(position));
			assertEquals(com.jalvenix.activity.mail.MailComposeActivity.class.getName(),
					Shadows.shadowOf(shortcuts).getNextStartedActivity().getComponent().getClassName());
		} finally {
			accounts.a(account);
		}
	}

	@Test
	public void todayPlusShowsSixShortcutsAndOneOpensItsScreen() throws Exception {
		SmartCoverTabActivity host = openHost();
		View today = openTab(host, 0).getWindow().getDecorView();
		// right_btn opens the "+" panel on the Today screen.
		PhoneScreen.tap(today.findViewById(R.id.right_btn));
		ViewGroup plus = (ViewGroup) today.findViewById(R.id.smart_cover_new_button);
		assertEquals(View.VISIBLE, plus.getVisibility());
		ArrayList<View> none = new ArrayList<View>();
		collect(plus, "新公告", null, none);
		// "新公告" lies beyond the first six shortcuts, so the panel must not show it.
		assertTrue("only the first six", none.isEmpty());
		// The "发消息" shortcut starts the group list.
		find(plus, "发消息", null).performClick();
		assertEquals(GroupListActivity.class.getName(),
				Shadows.shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shortcutOrderIsSavedAndTheFirstSixShowUnderPlus() throws Exception {
		openHost().finish();
		ActivityController<SmartCoverButtonSettingActivity> order = Robolectric.buildActivity(SmartCoverButtonSettingActivity.class).setup();
		DynamicListView list = (DynamicListView) order.get().findViewById(R.id.source_list);
		// Moving item 9 to the top shifts items 0 to 8 down one place, so the former sixth item
		// becomes seventh.
		list.startDrag(9);
		list.moveDraggedTo(0);
		list.a();
		// Pausing the screen saves the order: 11 shortcuts, "打考勤" first and "新销售机会" now seventh.
		order.pause();
		ArrayList<ApplicationConfigItem> saved = AppConfigs.getShortcutList();
		assertEquals(11, saved.size());
		assertEquals("打考勤", saved.get(0).getName());
		assertEquals("新销售机会", saved.get(6).getName());
		// A second sign-in builds a new host whose panel reflects the saved order.
		View today = openTab(openHost(), 0).getWindow().getDecorView();
		PhoneScreen.tap(today.findViewById(R.id.right_btn));
		ViewGroup plus = (ViewGroup) today.findViewById(R.id.smart_cover_new_button);
		find(plus, "打考勤", null);
		ArrayList<View> seventh = new ArrayList<View>();
		collect(plus, "新销售机会", null, seventh);
		assertTrue("only the first six", seventh.isEmpty());
	}

	@Test
	public void pullDownSearchRefusesAnEmptyKeywordAndKeepsTheKeyword() throws Exception {
		SmartCoverTabActivity host = openHost();
		com.jalvenix.activity.SmartCoverActivity today = (com.jalvenix.activity.SmartCoverActivity) openTab(host, 0);
		// showCover reveals the search bar, and the looper runs so it settles first.
		today.showCover();
		ShadowLooper.idleMainLooper();
		android.widget.EditText edit = (android.widget.EditText) today.findViewById(R.id.search_title_bar_search_edit);
		// A keyword of spaces alone is refused with a toast, so whitespace is trimmed before the
		// empty check.
		edit.setText("  ");
		edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入搜索关键词", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		edit.setText("budget");
		edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		// An accepted keyword goes to the front of the search history and is passed to the search
		// screen as an extra.
		assertEquals("budget", DataService.getInstance().getSearchHistory().get(0));
		android.content.Intent search = Shadows.shadowOf(host).getNextStartedActivity();
		assertEquals(com.jalvenix.activity.SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("budget", search.getStringExtra(com.jalvenix.activity.SearchActivity.INTENT_SEARCH_KEY));
	}

	@Test
	public void todayListsTodaysTaskAndLoadsTheWorkingCounts() throws Exception {
		com.jalvenix.content.JobDetailResultContent.JobDetailContent job = new com.jalvenix.content.JobDetailResultContent.JobDetailContent();
		job.setContent("Standup");
		// Ending at 23:59:00 today makes the job one of today's tasks.
		job.setEnd_date(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + " 23:59:00");
		String id = com.jalvenix.net.ApiClient.createJob(me.getId(), me.getToken(), job, "from_group_id").getData().getId();
		// A check-in is recorded against the job, so this month's working count below becomes "1".
		com.jalvenix.net.ApiClient.submitLocationCheckIn(id, "", 60, "Office", 0, 0);
		SmartCoverTabActivity host = openHost();
		View today = openTab(host, 0).getWindow().getDecorView();
		android.widget.ListView list = (android.widget.ListView) today.findViewById(R.id.today_list);
		// The adapter counts header and footer views, so both are subtracted, leaving the single
		// task row.
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
		waitFor(() -> SmartCoverTodayFragment.getWorkingCount() != null && "1".equals(SmartCoverTodayFragment.getWorkingCount().getThisMonth()));
		// The first task row sits just after the headers.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("Standup", ((TextView) row.findViewById(R.id.today_task_content)).getText().toString());
		row.performClick();
		// Tapping the row starts a screen whose job list extra holds the job's id first.
		assertEquals(id, Shadows.shadowOf(host).getNextStartedActivity().getStringArrayListExtra("INTENT_JOB_LIST_KEY").get(0));
	}
}
