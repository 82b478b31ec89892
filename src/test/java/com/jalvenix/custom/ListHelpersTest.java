/*
 * Drives two list widgets by hand in a Robolectric activity. One test checks that the
 * LoadMoreController2 footer passes a click on to its listener only in the load-more state. The
 * other checks that a PullToRefreshListView does not start a second refresh while one is still
 * running. Callbacks are counted in one-element arrays.
 */
package com.jalvenix.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ikan.utility.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListHelpersTest {
	@Test
	public void footerAsksForTheNextPageOnlyWhileItOffersOne() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ListView list = new ListView(activity);
		// A one-element array, so the anonymous listener can change the count.
		final int[] asked = new int[1];
		LoadMoreController2 footer = new LoadMoreController2(activity, list, new View.OnClickListener() {
			public void onClick(View v) {
				asked[0]++;
			}
		});
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1));
		// With no data rows, position 0 of the list's adapter is the footer the controller added,
		// and its first child is the view that takes the clicks.
		View footerView = ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
		// Of the four clicks, made before any state is set and then in the load-more, loading and
		// no-more states, only the one in the load-more state reaches the listener, which gives a
		// count of 1.
		footerView.performClick();
		footer.showLoadMore();
		footerView.performClick();
		footer.showLoading();
		footerView.performClick();
		footer.showNoMore();
		footerView.performClick();
		assertEquals(1, asked[0]);
	}

	@Test
	public void refreshRunsOnceUntilItEnds() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		PullToRefreshListView list = new PullToRefreshListView(activity);
		final int[] refreshes = new int[1];
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				refreshes[0]++;
			}
		});
		// startRefresh and then refresh while a refresh is running add only one call between them.
		// Once onRefreshFailed ends the refresh, the next refresh counts again, which gives two
		// calls in all.
		list.startRefresh();
		list.refresh();
		assertTrue(list.isRefreshing());
		list.onRefreshFailed();
		assertFalse(list.isRefreshing());
		list.refresh();
		assertEquals(2, refreshes[0]);
	}
}
