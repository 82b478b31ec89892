/*
 * Opens the editor the way a user would, from the detail screen's edit button, and checks two
 * cases. Its owner changes the title and description, which are saved to the server's jobs row. A
 * different user, opening the same task after its visible field is cleared, gets a disabled editor
 * and no save action. Both cases use openEditor, which waits for the detail screen to load the
 * task before clicking edit.
 */
package com.jalvenix.activity;

import static com.jalvenix.activity.StartFlowTest.next;
import static com.jalvenix.activity.StartFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.gardatra.groups.R;
import com.jalvenix.base.UserSession;
import com.jalvenix.custom.richeditor.RichEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Edit a task's title and description; without rights the editor is read-only. */
@RunWith(RobolectricTestRunner.class)
public class JobEditTest extends TaskTestBase {
	/**
	 * The edit button works only once the task has loaded, and the editor is built from the intent
	 * the click started.
	 */
	private JobEditActivity openEditor(String id) throws Exception {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(id);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobDetaiActivity.class).putStringArrayListExtra("INTENT_JOB_LIST_KEY", ids);
		JobDetaiActivity detail = Robolectric.buildActivity(JobDetaiActivity.class, intent).setup().visible().get();
		waitFor(() -> detail.getCurrentJob() != null);
		detail.findViewById(R.id.job_detail_edit).performClick();
		return Robolectric.buildActivity(JobEditActivity.class, next(detail)).setup().visible().get();
	}

	@Test
	public void ownerEditsTitleAndDescriptionOthersOnlyRead() throws Exception {
		String id = task("旧标题", "", "").getId();
		JobEditActivity editor = openEditor(id);
		RichEditor rich = (RichEditor) editor.findViewById(R.id.editor);
		((EditText) rich.getChildAt(0)).setText("新标题");
		((EditText) rich.getChildAt(1)).setText("先写提纲");
		// Saving is asynchronous; the looper is run briefly, then the row is polled.
		PhoneScreen.tap(editor.findViewById(R.id.groups_titlebar_right_btn));
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		JSONObject row = server.table("jobs").get(id);
		waitFor(() -> "新标题".equals(row.getString("content")));
		// The description is stored in content_rich, in rich form, so the test only checks that
		// the text is inside it.
		assertTrue(row.getString("content_rich").contains("先写提纲"));
		waitFor(() -> editor.isFinishing());

		// Switches to the other user and clears the task's visible field, so the editor opens for
		// someone without edit rights.
		UserSession.setCurrentUser(other, false);
		server.table("jobs").get(id).put("visible", "");
		JobEditActivity reader = openEditor(id);
		RichEditor readOnly = (RichEditor) reader.findViewById(R.id.editor);
		assertFalse(readOnly.getChildAt(0).isEnabled());
		// The save text in the title bar is hidden for a reader.
		assertEquals(View.GONE, reader.findViewById(R.id.groups_titlebar_right_text).getVisibility());
	}
}
