/*
 * Drives the personal file list and a conversation's file screen, using the server and signed-in
 * user from FilesTestBase. Files are seeded by add, which uploads a local file and then registers
 * it for a user and an optional target. The helper list waits until a ListView has rows beyond its
 * headers and footers, and tapRow clicks a row and returns the dialog it opens. The tests then
 * press buttons in that dialog and check the clipboard, started intents, toasts and fresh
 * ApiClient queries.
 */
package com.jalvenix.activity.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.activity.FolderChooseActivity;
import com.jalvenix.activity.GroupFilePicListActivity;
import com.jalvenix.activity.UserFileNewActivity;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** My files, a conversation's files, a file's actions and its sharing. */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest extends FilesTestBase {

	/**
	 * Two requests: uploadFile returns the stored URL, then addFile registers it under the user's
	 * id, token and target. The content is "content of" plus the name, so every file is non-empty.
	 */
	private GroupFileContent add(UserProfile user, String name, String type, String target) throws Exception {
		String url = ApiClient.uploadFile(type, localFile(name, "content of " + name).getPath(), null).getData().getUrl();
		return ApiClient.addFile(user.getId(), user.getToken(), url, 0, 0, "1", false, target, false, type, name).getData();
	}

	private static ListView list(android.app.Activity activity, int id) throws Exception {
		ListView list = (ListView) activity.findViewById(id);
		// The adapter count includes header and footer views, so the list holds data only when the
		// count exceeds their sum.
		waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		return list;
	}

	private static Dialog tapRow(ListView list, int index) {
		// Adapter positions include headers, so index 0 means the first file. The row is inflated
		// fresh by getView, and clicking it opens the dialog that getLatestDialog returns.
		View row = list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
		row.performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void myFilesOpenShareMoveDelete() throws Exception {
		add(me, "doc.txt", "files", "");
		UserFileNewActivity activity = Robolectric.buildActivity(UserFileNewActivity.class).setup().get();
		ListView files = list(activity, R.id.file_list);
		View row = files.getAdapter().getView(files.getHeaderViewsCount(), null, files);
		assertEquals("doc.txt", ((TextView) row.findViewById(R.id.group_file_title)).getText().toString());
		// The row shows the title, then the uploader's name followed by the uploaded suffix.
		assertEquals("Amy上传", ((TextView) row.findViewById(R.id.group_file_desc)).getText().toString());

		// Open: downloaded, then shown by a viewer.
		tapRow(files, 0).findViewById(R.id.file_download_or_open_btn).performClick();
		// Opening downloads the file first, so the test polls until the application records a
		// started activity; that view intent must point to a non-empty local file.
		waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent view = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(new File(view.getData().getPath()).length() > 0);

		// Share: copy the link; after a reset the old link stops working.
		tapRow(files, 0).findViewById(R.id.file_transmit_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.file_transmit_copy_link_btn).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		// A working link answers with status 1 in its JSON; after the reset the same link must
		// answer with status 0.
		assertTrue(ApiClient.loadUrl(link).contains("\"status\":\"1\""));
		tapRow(files, 0).findViewById(R.id.file_transmit_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.file_transmit_reset_link_btn).performClick();
		waitForToast("重置文件下载链接成功");
		assertTrue(ApiClient.loadUrl(link).contains("\"status\":\"0\""));

		// In the app: the contact picker gets the file.
		tapRow(files, 0).findViewById(R.id.file_transmit_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.file_transmit_tuishiben_btn).performClick();
		Intent pick = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals("doc.txt", ((GroupFileContent) pick.getParcelableExtra("INTENT_SHARE_FILE_KEY")).getTitle());

		// Move into a folder, then delete.
		ApiClient.saveFolder(me.getId(), me.getToken(), "", "Docs");
		tapRow(files, 0).findViewById(R.id.file_move_folder_btn).performClick();
		Intent move = Shadows.shadowOf(activity).getNextStartedActivity();
		FolderChooseActivity chooser = Robolectric.buildActivity(FolderChooseActivity.class, move).setup().get();
		ListView folders = (ListView) chooser.findViewById(android.R.id.list);
		waitFor(() -> folders.getAdapter().getCount() > 1);
		// Docs is taken as the chooser's last item. Picking it finishes the chooser, and the
		// server must then list one file in that folder.
		folders.performItemClick(null, folders.getAdapter().getCount() - 1, 0);
		waitFor(chooser::isFinishing);
		// Docs is the only folder this user made, so index 0 is taken as its id.
		String docs = ApiClient.getVisibleFolders(me.getId(), me.getToken()).getData().get(0).getId();
		assertEquals(1, ApiClient.getFolderFiles(me.getId(), me.getToken(), docs, "folder", 1).getData().size());
		tapRow(files, 0).findViewById(R.id.file_delete_btn).performClick();
		waitForToast("删除成功");
		// The deleted row must disappear from the adapter, and page 1 of the user's files on the
		// server must be empty.
		assertEquals(0, files.getAdapter().getCount() - files.getHeaderViewsCount() - files.getFooterViewsCount());
		assertEquals(0, ApiClient.getUserFiles(me.getId(), me.getToken(), 1, false).getData().size());
	}

	@Test
	public void deleteThenLoadMoreListsEachFileOnce() throws Exception {
		// 22 files make the list span more than one page; after one delete, the first page must
		// show 19 rows.
		for (int i = 0; i < 22; i++) {
			add(me, "doc" + i + ".txt", "files", "");
		}
		UserFileNewActivity activity = Robolectric.buildActivity(UserFileNewActivity.class).setup().get();
		ListView files = list(activity, R.id.file_list);
		tapRow(files, 0).findViewById(R.id.file_delete_btn).performClick();
		waitForToast("删除成功");
		int shown = files.getAdapter().getCount() - files.getHeaderViewsCount() - files.getFooterViewsCount();
		assertEquals(19, shown);
		((ViewGroup) files.getAdapter().getView(files.getAdapter().getCount() - 1, null, files)).getChildAt(0).performClick();
		waitFor(() -> files.getAdapter().getCount() - files.getHeaderViewsCount() - files.getFooterViewsCount() > shown);
		java.util.Set<String> titles = new java.util.HashSet<String>();
		// Each title added to the set must be new, so a file that shifted across the page boundary
		// after the delete must not be listed twice.
		for (int i = files.getHeaderViewsCount(); i < files.getAdapter().getCount() - files.getFooterViewsCount(); i++) {
			assertTrue(titles.add(((GroupFileContent) files.getAdapter().getItem(i)).getTitle()));
		}
	}

	@Test
	public void conversationFilesAndPictures() throws Exception {
		// A second user is registered. That user's file targets my id and my picture targets
		// theirs, so both belong to the conversation whose id is p2p_ followed by the second
		// user's id.
		UserProfile bob = ApiClient.register("13900000022", "Bob", "secret1", "", null).getData();
		add(bob, "bobs.txt", "files", me.getId());
		add(me, "photo.jpg", "pic", bob.getId());
		Intent intent = new Intent().putExtra("INTENT_GROUP_ID_KEY", "p2p_" + bob.getId());
		GroupFilePicListActivity activity = Robolectric.buildActivity(GroupFilePicListActivity.class, intent).setup().get();
		ListView files = list(activity, R.id.page_groups_chat_file_list);
		// Bob's file: I may not delete or move it.
		files.performItemClick(null, files.getHeaderViewsCount(), 0);
		Dialog options = ShadowDialog.getLatestDialog();
		// For a file uploaded by someone else, the delete and move buttons are hidden.
		assertEquals(View.GONE, options.findViewById(R.id.file_delete_btn).getVisibility());
		assertEquals(View.GONE, options.findViewById(R.id.file_move_folder_btn).getVisibility());
		options.dismiss();

		// The pictures tab: my picture, saved to the gallery.
		activity.findViewById(R.id.file_tab_pic).performClick();
		// Idling the main looper lets the tab switch finish adding its fragment before the
		// fragments are searched.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		ListView pictures = null;
		// The picture list comes from the GroupFileListFragment found here; if several match, the
		// last one found is used.
		for (android.support.v4.app.Fragment page : activity.getSupportFragmentManager().getFragments()) {
			if (page instanceof com.jalvenix.activity.fragment.GroupFileListFragment) {
				pictures = (ListView) page.getView().findViewById(R.id.page_groups_chat_file_list);
			}
		}
		final ListView grid = pictures;
		waitFor(() -> grid.getAdapter().getCount() > grid.getHeaderViewsCount() + grid.getFooterViewsCount());
		View cells = grid.getAdapter().getView(grid.getHeaderViewsCount(), null, grid);
		// Long-pressing the first picture cell opens a dialog whose save button stores the picture
		// to the gallery, which a toast confirms.
		cells.findViewById(R.id.group_file_pic_img1).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pic_save_gallery_btn).performClick();
		waitForToast("已保存到相册");
	}
}
