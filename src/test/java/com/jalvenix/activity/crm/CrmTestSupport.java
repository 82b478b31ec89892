/*
 * Shared setup for the CRM tests. startServer starts a GroupsServer on a free port, points
 * ApiClient at it through a system property and resets the session and DataService. signIn
 * registers a user into a company, and use makes that user current and reloads customers, so calls
 * go in the order startServer, signIn, use. The remaining helpers drive the UI: waitFor polls
 * while advancing the main looper, rows counts data rows, pickMenu clicks an item in the latest
 * popup, and next and type are shortcuts.
 */
package com.jalvenix.activity.crm;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

import server.GroupsServer;

/** The CRM tests' setup: the server stand-in, and a user signed in to a company of their own. */
public class CrmTestSupport {

	public static GroupsServer startServer() throws Exception {
		// The context holder is set up first, before the session or API code asks for the
		// application.
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		GroupsServer server = new GroupsServer();
		// Port 0 lets the server pick a free port. The base URL can only be built after start,
		// once getPort knows the port.
		server.start(0);
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		UserSession.init(RuntimeEnvironment.getApplication());
		// release clears data that DataService cached during an earlier test.
		DataService.getInstance().release();
		return server;
	}

	/** Registers account and signs it in to a new company; companyOf: join that user's company instead. */
	public static UserProfile signIn(GroupsServer server, String account, String name, UserProfile companyOf) {
		UserProfile user = ApiClient.register(account, name, "secret1", "", null).getData();
		OrganizationInfoContent company;
		if (companyOf == null) {
			company = ApiClient.createCompany(user.getId(), user.getToken(), "示例公司").getData();
		} else {
			company = companyOf.getCom_info();
			// To join, the new user's companies list is replaced on the server row with just that
			// one company id.
			server.table("users").get(user.getId()).put("companies", new com.alibaba.fastjson.JSONArray(
					java.util.Collections.singletonList(company.getId())));
		}
		// Both paths enter the company through the API, and com_info is then set on the returned
		// profile so callers can read it without another request.
		ApiClient.enterCompany(user.getId(), user.getToken(), company.getId());
		user.setCom_info(company);
		return user;
	}

	static void use(UserProfile user) {
		UserSession.setCurrentUser(user, true);
		// The DataService cache is released before customers are loaded, so the loaded customers
		// belong to this user.
		DataService.getInstance().release();
		DataService.getInstance().loadCustomers();
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 2000 times, each round advancing 10 ms of looper time and sleeping 10 ms of
		// real time. The real sleep gives background requests about 20 seconds at most.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// The condition is checked once more, so a finish in the last round still passes.
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The rows a list shows, without its headers and footers. */
	public static int rows(android.widget.ListView list) {
		// For example, 5 adapter items with one header and one footer give 3 rows. An adapter of
		// null gives 0.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Picks the item with this text in the drop-down menu shown last (ActionPopup, OptionPopup). */
	public static void pickMenu(String text) {
		android.widget.PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		android.widget.ListView list = findList(popup.getContentView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are compared by String.valueOf, so what counts is each item's toString text.
			// If no item matches, an AssertionError is thrown.
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				Shadows.shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/**
	 * Searches the popup's content depth first and returns null if it contains no ListView.
	 * pickMenu does not check for null before using the result.
	 */
	private static android.widget.ListView findList(android.view.View view) {
		if (view instanceof android.widget.ListView) {
			return (android.widget.ListView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.widget.ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static Intent next(Activity from) {
		return Shadows.shadowOf(from).getNextStartedActivity();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}
}
