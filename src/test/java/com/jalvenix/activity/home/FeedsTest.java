/*
 * Checks the history-feed screen for the announcement module. Twenty-five announcements created
 * through ApiClient give feed rows on the server, and the list pages them 20 at a time behind a
 * load-more footer. Opening a row, or using the title-bar menu, changes the is_read flags the
 * server stores or deletes the rows. unread counts stored rows still flagged "0", and pickMenu
 * opens the title-bar popup and clicks a menu item by position.
 */
package com.jalvenix.activity.home;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.gardatra.groups.R;
import com.jalvenix.activity.HistoryFeedActivity;
import com.jalvenix.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A module's notices 20 a page, one and all marked read, cleared. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest extends HomeTestBase {

	/**
	 * Counts only rows whose is_read is exactly "0"; any other value, or none, counts as read.
	 */
	private int unread() {
		int count = 0;
		for (com.alibaba.fastjson.JSONObject feed : server.rows("feeds")) {
			count += "0".equals(feed.getString("is_read")) ? 1 : 0;
		}
		return count;
	}

	private void pickMenu(HistoryFeedActivity screen, int index) {
		com.jalvenix.activity.PhoneScreen.tap(screen.findViewById(R.id.groups_titlebar_right_btn));
		PopupWindow popup = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView menu = (ListView) popup.getContentView().findViewById(R.id.listView);
		// Clicks the menu's ListView directly with a null view, using index for both position and
		// id.
		menu.performItemClick(null, index, index);
	}

	@Test
	public void pagesMarkReadAndClear() throws Exception {
		// Each announcement adds one unread feed row, 25 in all, which the counts below start
		// from.
		for (int i = 1; i <= 25; i++) {
			ApiClient.createAnnouncement(me.getId(), me.getToken(), "[]", "notice " + i, "body", "", "[]");
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryFeedActivity.class);
		// "an" selects the announcement module's feed.
		intent.putExtra("INTENT_FEED_MODULE_KEY", "an");
		HistoryFeedActivity screen = Robolectric.buildActivity(HistoryFeedActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.feed_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 20);
		ListAdapter adapter = com.jalvenix.activity.PhoneScreen.shown(list).getAdapter();
		// The adapter's last item is the footer, so one is subtracted: the first page holds 20 of
		// the 25.
		assertEquals(20, adapter.getCount() - 1);

		// The footer row's first child takes the click that loads the remaining five.
		View footer = ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0);
		footer.performClick();
		waitFor(() -> list.getAdapter().getCount() - 1 == 25);

		View first = list.getAdapter().getView(0, null, list);
		// Opening one notice marks it read on the server, taking unread from 25 to 24.
		first.performClick();
		waitFor(() -> unread() == 24);

		// Menu item 0 marks every remaining notice read.
		pickMenu(screen, 0);
		waitFor(() -> unread() == 0);

		pickMenu(screen, 1);
		// Menu item 1 asks for confirmation; its positive button deletes every feed row, and the
		// list drops to just the footer.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.rows("feeds").isEmpty());
		waitFor(() -> list.getAdapter().getCount() - 1 == 0);
	}
}
