package com.jalvenix.activity.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.CreateGroupActivity;
import com.jalvenix.activity.FileChooserActivity;
import com.jalvenix.activity.FolderChooseActivity;
import com.jalvenix.activity.FolderEditActivity;
import com.jalvenix.activity.GroupFilePicListActivity;
import com.jalvenix.activity.UserFileActivity;
import com.jalvenix.activity.crm.CrmTestSupport;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Folders made, renamed, opened and deleted, and uploads into a folder and a department, on the laid-out folder list. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest extends FilesTestBase {
	private UserFileActivity files;

	/** The row that the laid-out folder list shows for the folder name, or null. */
	private View row(String name) {
		ListView list = (ListView) files.findViewById(R.id.folder_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.folder_name);
			if (text != null && text.getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private void waitForRow(String name) throws Exception {
		waitFor(() -> row(name) != null);
	}

	/** Opens the screen that from started for a result, laid out: the request's intent is kept in request. */
	private <T extends Activity> T next(Activity from, Class<T> screen) {
		request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(screen.getName(), request.intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, request.intent).setup().visible().get();
	}

	private IntentForResult request;

	/** The finished screen's answer goes back to the one that opened it. */
	private void answer(Activity from, Activity screen) throws Exception {
		waitFor(screen::isFinishing);
		shadowOf(from).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Saves name in the folder editor that the list opened ("+" menu or a row's "编辑"). */
	private void saveFolder(String name) throws Exception {
		FolderEditActivity editor = next(files, FolderEditActivity.class);
		LinearLayout form = (LinearLayout) ((android.view.ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(1)).setText(name);
		form.getChildAt(2).performClick();
		if (!name.isEmpty()) {
			answer(files, editor);
		}
	}

	private void makeFolder(String name) throws Exception {
		files.findViewById(R.id.groups_titlebar_right_btn).performClick();
		CrmTestSupport.pickMenu("新建文件夹");
		saveFolder(name);
	}

	/** "+", "上传文件": the destination named folder, then the file named file from the device. */
	private void upload(String folder, String file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), file))) {
			out.write(("content of " + file).getBytes("UTF-8"));
		}
		files.findViewById(R.id.groups_titlebar_right_btn).performClick();
		CrmTestSupport.pickMenu("上传文件");
		FolderChooseActivity chooser = next(files, FolderChooseActivity.class);
		ListView folders = (ListView) chooser.findViewById(android.R.id.list);
		waitFor(() -> position(folders, folder) >= 0);
		folders.performItemClick(null, position(folders, folder), 0);
		answer(files, chooser);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		FileChooserActivity picker = next(files, FileChooserActivity.class);
		ListView entries = (ListView) picker.findViewById(R.id.file_chooser_list);
		@SuppressWarnings("unchecked")
		int position = ((android.widget.ArrayAdapter<String>) entries.getAdapter()).getPosition(file);
		entries.performItemClick(null, position, position);
		answer(files, picker);
		waitForToast("上传成功");
		ShadowToast.reset();
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((VisitFileGroupContent) list.getAdapter().getItem(i)).getFolder_name().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Opens the folder name from its row: the first file its laid-out screen shows, as "title|desc". */
	private String filesIn(String name) throws Exception {
		row(name).findViewById(R.id.folder_layout).performClick();
		Intent open = shadowOf(files).getNextStartedActivity();
		Activity folderScreen = Robolectric.buildActivity(GroupFilePicListActivity.class, open).setup().visible().get();
		ListView list = (ListView) folderScreen.findViewById(R.id.page_groups_chat_file_list);
		waitFor(() -> list.getChildCount() > list.getHeaderViewsCount()
				&& list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.group_file_title) != null);
		View row = list.getChildAt(list.getHeaderViewsCount());
		return ((TextView) row.findViewById(R.id.group_file_title)).getText() + "|" + ((TextView) row.findViewById(R.id.group_file_desc)).getText();
	}

	@Test
	public void foldersAndUploads() throws Exception {
		files = Robolectric.buildActivity(UserFileActivity.class).setup().visible().get();
		files.findViewById(R.id.groups_titlebar_right_btn).performClick();
		CrmTestSupport.pickMenu("新建文件夹");
		saveFolder("");
		assertEquals("请输入文件夹名称", ShadowToast.getTextOfLatestToast());
		// Two folders: the list redraws its rows after each.
		makeFolder("Plans");
		makeFolder("Notes");
		waitForRow("Plans");

		// Rename from the row's menu: the server keeps the new name.
		row("Plans").findViewById(R.id.folder_layout).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		saveFolder("Plans 2026");
		waitForRow("Plans 2026");

		upload("Plans 2026", "plan.txt");
		assertTrue(filesIn("Plans 2026").matches("plan\\.txt\\|Amy \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

		// Delete: refused while the folder holds a file; an empty folder goes.
		deleteFromMenu("Plans 2026");
		waitForToast("只能删除空文件夹");
		deleteFromMenu("Notes");
		waitForToast("删除成功");
		waitFor(() -> row("Notes") == null);
		assertEquals(1, ApiClient.getVisibleFolders(me.getId(), me.getToken()).getData().size());
	}

	@Test
	public void departmentFiles() throws Exception {
		me.setLoginCom_info(ApiClient.createCompany(me.getId(), me.getToken(), "Acme").getData());
		UserSession.setCurrentUser(me, false);
		GroupsBaseActivity.updateCurrentUser(me);
		files = Robolectric.buildActivity(UserFileActivity.class).setup().visible().get();
		waitForRow("未分组");
		upload("未分组", "notes.txt");
		assertTrue(filesIn("未分组").startsWith("notes.txt|Amy "));

		// A department made in Colleagues: its folder after a pull on the list.
		CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class,
				new Intent().putExtra("INTENT_GROUP_ID_KEY", "")).setup().visible().get();
		((EditText) create.findViewById(R.id.create_group_name)).setText("研发");
		create.findViewById(R.id.create_group_go).performClick();
		waitFor(create::isFinishing);
		ListView list = (ListView) files.findViewById(R.id.folder_list);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, action == MotionEvent.ACTION_DOWN ? 10 : 300, 0));
		}
		waitForRow("研发");
		upload("研发", "spec.txt");
		assertTrue(filesIn("研发").startsWith("spec.txt|Amy "));
	}

	private void deleteFromMenu(String folder) {
		row(folder).findViewById(R.id.folder_layout).performLongClick();
		// Open, edit, delete, cancel: the creator gets all four.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
