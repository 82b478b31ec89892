/*
 * Seeds a task, an uploaded file, a colleague and a phone contact that all match "budget", then
 * opens SearchActivity with that keyword and the task kind. Each pager page is checked for its row
 * count. pageList reaches a page's list through the fragment the pager adapter holds, and rows
 * counts adapter items minus headers and footers. A blank keyword entered afterwards is refused
 * with a toast, and the screen keeps the old keyword.
 */
package com.jalvenix.activity.home;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.gardatra.groups.R;
import com.jalvenix.activity.SearchActivity;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** A keyword finds the tasks, files and colleagues on the server and the phone's contacts; an empty keyword is refused. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends HomeTestBase {

	private static int rows(ListView list) {
		// Returns 0 while no adapter is set, so waitFor can poll before a page loads; headers and
		// footers are subtracted so only result rows are counted.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private ListView pageList(SearchActivity screen, int page) {
		// A one-element array carries the list out of the helper.
		ListView[] found = new ListView[1];
		androidx_find(screen.findViewById(R.id.search_pager), page, found);
		return found[0];
	}

	private static void androidx_find(android.view.View root, int page, ListView[] found) {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) root;
		android.support.v4.app.Fragment fragment = ((com.jalvenix.base.TabPagerAdapter) pager.getAdapter()).getFragment(page);
		// Needs the page's fragment to have created its view already.
		found[0] = (ListView) fragment.getView().findViewById(R.id.page_search_list);
	}

	@Test
	public void findsTasksFilesAndColleagues() throws Exception {
		JobDetailContent job = new JobDetailContent();
		job.setContent("Budget review");
		ApiClient.createJob(me.getId(), me.getToken(), job, "from_group_id");
		File sheet = new File(RuntimeEnvironment.getApplication().getCacheDir(), "budget.txt");
		Files.write(sheet.toPath(), "numbers".getBytes("UTF-8"));
		String url = ApiClient.uploadFile("files", sheet.getPath(), null).getData().getUrl();
		ApiClient.saveUploadedFile(me.getId(), me.getToken(), url, 0, 0, "files", "budget.txt");
		UserProfile ann = ApiClient.register("13900000012", "Budgetta", "secret1", "", null).getData();
		// Adding the company id to the new user's companies on the server makes that user a
		// colleague who can be found.
		server.table("users").get(ann.getId()).getJSONArray("companies").add(me.getCom_info().getId());
		// Registers a test contacts provider under the contacts authority and inserts one name
		// row; the contact page then expects 2 rows, the colleague plus this contact.
		Robolectric.setupContentProvider(com.jalvenix.activity.crm.ExportContactsTest.Contacts.class, "com.android.contacts");
		ContentValues contact = new ContentValues();
		contact.put("raw_contact_id", 1L);
		contact.put("mimetype", "vnd.android.cursor.item/name");
		contact.put("data1", "Budget office");
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, contact);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
		intent.putExtra(SearchActivity.INTENT_SEARCH_KEY, "budget");
		intent.putExtra(SearchActivity.INTENT_SEARCH_KIND, "任务");
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		waitFor(() -> pageList(screen, 0) != null && rows(pageList(screen, 0)) == 1);

		// Tapping a tab switches the page, and each page is polled until its list has the expected
		// rows: 1 task, 1 file, 2 contacts.
		com.jalvenix.activity.PhoneScreen.tap(screen.findViewById(R.id.search_tab_file));
		waitFor(() -> pageList(screen, 1) != null && rows(pageList(screen, 1)) == 1);

		com.jalvenix.activity.PhoneScreen.tap(screen.findViewById(R.id.search_tab_contact));
		waitFor(() -> pageList(screen, 2) != null && rows(pageList(screen, 2)) == 2);

		EditText edit = (EditText) screen.findViewById(R.id.search_title_bar_search_edit);
		// Whitespace alone counts as empty, so the search is refused with a toast and getKeyword
		// still returns "budget".
		edit.setText("  ");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> "请输入搜索关键词".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("budget", screen.getKeyword());
	}
}
