/*
 * Drives the announcement screens under Robolectric against the local GroupsServer from
 * HomeTestBase, then checks what the server stored. The first test goes from the list into the
 * new-announcement screen. There an empty title is refused with a toast, and then a title, body
 * and picked file are posted; once handed the result, the list reloads to one entry. The second
 * test serves the picked document through DocumentsProvider, whose static document field must be
 * set before the pick. The third deletes the picked file before posting, so the post fails and no
 * announcement row is stored.
 */
package com.jalvenix.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.groups.R;
import com.jalvenix.activity.AnnouncementListActivity;
import com.jalvenix.activity.NewAnnouncementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

/** Post an announcement with a file; it shows in the list. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest extends HomeTestBase {

	@Test
	public void postWithFileThenListed() throws Exception {
		// setupActivity runs the list through create, start and resume. The wait confirms its
		// first load came back empty without the screen closing.
		AnnouncementListActivity list = Robolectric.setupActivity(AnnouncementListActivity.class);
		waitFor(() -> list.getAnnouncementCount() == 0 && !list.isFinishing());
		list.findViewById(R.id.groups_titlebar_right_btn).performClick();
		// Under Robolectric the button starts nothing; the shadow only records the intent, so the
		// next screen is built from it by hand.
		Intent open = Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals(NewAnnouncementActivity.class.getName(), open.getComponent().getClassName());

		// Building from the recorded intent gives the new screen whatever extras the list put in
		// it.
		NewAnnouncementActivity screen = Robolectric.buildActivity(NewAnnouncementActivity.class, open).setup().get();
		// Posting before a title is entered must be refused; the latest toast is polled until the
		// prompt asking for a title appears.
		screen.findViewById(R.id.groups_titlebar_right_btn).performClick();
		waitFor(() -> "请输入公告标题".equals(ShadowToast.getTextOfLatestToast()));

		((EditText) screen.findViewById(R.id.announcement_title_edit)).setText("Holiday");
		((EditText) screen.findViewById(R.id.announcement_content_edit)).setText("Office closed on Friday");
		// Written under the app's cache directory so the file URI handed back below can be read by
		// the screen.
		File plan = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.txt");
		Files.write(plan.toPath(), "the plan".getBytes("UTF-8"));
		screen.findViewById(R.id.announcement_add_file_btn).performClick();
		Intent pick = Shadows.shadowOf(screen).getNextStartedActivity();
		// Delivers the picker's result straight to the screen, carrying only the file URI, as if
		// the user had chosen the file.
		Shadows.shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plan)));
		screen.findViewById(R.id.groups_titlebar_right_btn).performClick();
		// The screen finishes only after a successful post, so this wait also covers the upload
		// and the create request.
		waitFor(screen::isFinishing);

		// The server starts empty for each test, so the first announcement row is the one just
		// posted.
		JSONObject posted = server.rows("announcements").get(0);
		assertEquals("Holiday", posted.getString("title"));
		// The files array is serialized back to JSON and searched for the name instead of checking
		// each field.
		assertTrue(posted.getJSONArray("files").toJSONString().contains("plan.txt"));

		// Handing the list the OK result, with no data, is what makes it reload; its count then
		// reaches one.
		Shadows.shadowOf(list).receiveResult(open, Activity.RESULT_OK, null);
		waitFor(() -> list.getAnnouncementCount() == 1);
	}

	/** A document picker's provider: one document, "minutes.txt". */
	public static class DocumentsProvider extends ContentProvider {
		/**
		 * Static so a test can set the backing file before Robolectric creates the provider;
		 * openFile reads it at call time.
		 */
		static File document;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Whatever the URI or projection, every query answers one row holding only the display
			// name, which the screen uses as the file's name.
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { "minutes.txt" });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Every URI opens the same file, read-only.
			return ParcelFileDescriptor.open(document, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "text/plain";
		}

		/**
		 * insert, delete and update change nothing; only query, openFile and getType serve the
		 * picker.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void documentFromThePickerIsPosted() throws Exception {
		// The bytes are stored as "doc1" while the provider reports "minutes.txt", so the name
		// asserted below can only come from the query.
		DocumentsProvider.document = new File(RuntimeEnvironment.getApplication().getFilesDir(), "doc1");
		Files.write(DocumentsProvider.document.toPath(), "the minutes".getBytes("UTF-8"));
		// Registers the provider under the authority of the URI picked below, so resolving that
		// content URI reaches it.
		Robolectric.setupContentProvider(DocumentsProvider.class, "picked.documents");
		NewAnnouncementActivity screen = Robolectric.setupActivity(NewAnnouncementActivity.class);
		((EditText) screen.findViewById(R.id.announcement_title_edit)).setText("Minutes");
		screen.findViewById(R.id.announcement_add_file_btn).performClick();
		Intent pick = Shadows.shadowOf(screen).getNextStartedActivity();
		Uri picked = Uri.parse("content://picked.documents/document/doc1");
		Shadows.shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// The file label shows the provider's display name as soon as the result arrives, before
		// anything is posted.
		assertEquals("minutes.txt", ((TextView) screen.findViewById(R.id.announcement_files)).getText().toString());
		screen.findViewById(R.id.groups_titlebar_right_btn).performClick();
		waitFor(screen::isFinishing);

		assertTrue(server.rows("announcements").get(0).getJSONArray("files").toJSONString().contains("minutes.txt"));
	}

	@Test
	public void fileThatFailsToUploadIsNotPosted() throws Exception {
		NewAnnouncementActivity screen = Robolectric.setupActivity(NewAnnouncementActivity.class);
		((EditText) screen.findViewById(R.id.announcement_title_edit)).setText("Holiday");
		File plan = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.txt");
		Files.write(plan.toPath(), "the plan".getBytes("UTF-8"));
		screen.findViewById(R.id.announcement_add_file_btn).performClick();
		Intent pick = Shadows.shadowOf(screen).getNextStartedActivity();
		Shadows.shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plan)));
		// Deleting the file after the pick but before posting leaves the screen with a URI it can
		// no longer read; the delete itself is asserted so the failure is down to the missing
		// file.
		assertTrue(plan.delete());
		screen.findViewById(R.id.groups_titlebar_right_btn).performClick();
		// The failure toast "发布失败" is polled for instead of waiting for the screen to finish,
		// which it does not do here.
		waitFor(() -> "发布失败".equals(ShadowToast.getTextOfLatestToast()));

		// A file that fails to upload must keep the whole announcement off the server.
		assertTrue(server.rows("announcements").isEmpty());
	}
}
