package com.jalvenix.activity.files;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.activity.FolderEditActivity;
import com.jalvenix.activity.UserFileActivity;
import com.jalvenix.base.AppConstants;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2 and job 1: folders made, renamed, opened, deleted; an upload into a folder. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest extends FilesTestBase {

	private void saveFolder(VisitFileGroupContent folder, String name) throws Exception {
		Intent intent = new Intent().putExtra(AppConstants.EDIT_FOLDER_KEY, (android.os.Parcelable) folder);
		FolderEditActivity editor = Robolectric.buildActivity(FolderEditActivity.class, intent).setup().get();
		LinearLayout form = (LinearLayout) ((android.view.ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(1)).setText(name);
		form.getChildAt(2).performClick();
		if (!name.isEmpty()) {
			waitFor(editor::isFinishing);
		}
	}

	/** The row of the company folder (the last row). */
	private View folderRow(UserFileActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.folder_list);
		return list.getAdapter().getView(list.getAdapter().getCount() - 1 - list.getFooterViewsCount(), null, list);
	}

	@Test
	public void foldersAndUploads() throws Exception {
		saveFolder(null, "");
		assertEquals("请输入文件夹名称", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		saveFolder(null, "Plans");
		UserFileActivity activity = Robolectric.buildActivity(UserFileActivity.class).setup().get();
		waitFor(() -> {
			TextView name = (TextView) folderRow(activity).findViewById(R.id.folder_name);
			return name != null && name.getText().toString().equals("Plans");
		});
		View row = folderRow(activity);
		assertEquals("Plans", ((TextView) row.findViewById(R.id.folder_name)).getText().toString());
		VisitFileGroupContent folder = (VisitFileGroupContent) row.findViewById(R.id.folder_layout).getTag();

		// Rename: the server keeps the new name.
		saveFolder(folder, "Plans 2026");
		assertEquals("Plans 2026", ApiClient.getVisibleFolders(me.getId(), me.getToken()).getData().get(0).getFolder_name());

		// Upload into the folder: chosen as destination, then a file picked.
		activity.onActivityResult(AppConstants.REQUEST_SELECT_FOLDER, -1, new Intent()
				.putExtra(AppConstants.SELECTED_FOLDER_TYPE_KEY, AppConstants.FOLDER_TYPE_VALUE)
				.putExtra(AppConstants.SELECTED_FOLDER_ID_KEY, folder.getId()));
		activity.onActivityResult(31, -1, new Intent()
				.putExtra("INTENT_CHOOSE_FILE_KEY", localFile("plan.txt", "the plan").getPath())
				.putExtra("INTENT_CHOOSE_FILE_NAME_KEY", "plan.txt"));
		waitForToast("上传成功");
		assertEquals("plan.txt", ApiClient.getFolderFiles(me.getId(), me.getToken(), folder.getId(), "folder", 1).getData().get(0).getTitle());
		assertEquals(1, ApiClient.getUserFiles(me.getId(), me.getToken(), 1, false).getData().size());
		// Open the folder: its files.
		folderRow(activity).findViewById(R.id.folder_layout).performClick();
		Intent open = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
		android.app.Activity folderScreen = Robolectric.buildActivity(com.jalvenix.activity.GroupFilePicListActivity.class, open).setup().get();
		ListView files = (ListView) folderScreen.findViewById(R.id.page_groups_chat_file_list);
		waitFor(() -> files.getAdapter().getCount() > files.getHeaderViewsCount() + files.getFooterViewsCount());
		assertEquals("plan.txt", ((GroupFileContent) files.getAdapter().getItem(files.getHeaderViewsCount())).getTitle());
		activity.onActivityResult(31, -1, new Intent().putExtra("INTENT_CHOOSE_FILE_KEY", "/no/such.txt"));
		waitForToast("上传失败");

		// Delete: refused while the folder holds a file.
		deleteFromMenu(activity, folder);
		waitForToast("只能删除空文件夹");
		String fileId = ApiClient.getFolderFiles(me.getId(), me.getToken(), folder.getId(), "folder", 1).getData().get(0).getId();
		ApiClient.deleteFileInFolder(me.getId(), me.getToken(), folder.getId(), "folder", fileId);
		deleteFromMenu(activity, folder);
		waitForToast("删除成功");
		assertEquals(0, ApiClient.getVisibleFolders(me.getId(), me.getToken()).getData().size());
	}

	private void deleteFromMenu(UserFileActivity activity, VisitFileGroupContent folder) {
		View row = folderRow(activity);
		row.findViewById(R.id.folder_layout).performLongClick();
		// Open, edit, delete, cancel: the creator gets all four.
		org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
