/*
 * Sends a picture, a file and a voice message from the user to bob, and checks each one as bob
 * receives it. Fixture files are written first: a 40×30 PNG in the image folder and a text file on
 * external storage. pick() and answer() share the request field, so each pick must be followed by
 * its answer before the next pick. For the voice message, the test registers media info for the
 * cached voice path so the shadow media player can play it when the row is tapped.
 */
package com.jalvenix.activity.chat;

import com.jalvenix.activity.PhoneScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.gardatra.groups.R;
import com.jalvenix.activity.ChatActivity;
import com.jalvenix.activity.FileChooserActivity;
import com.jalvenix.activity.PhotoPickerActivity;
import com.jalvenix.base.AppConstants;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** A photo and a file (uploaded, then sent), and a voice message recorded and played. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest extends ChatTestBase {

	@Test
	public void photoFileAndVoice() throws Exception {
		new File(AppConstants.IMAGE_DIR).mkdirs();
		try (FileOutputStream out = new FileOutputStream(AppConstants.IMAGE_DIR + "photo.png")) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "report.txt"))) {
			out.write("weekly report".getBytes("UTF-8"));
		}
		ChatActivity chat = openChat("p2p_" + bob.getId());
		ArrayList<GroupChatContent> bobs = bobData.getChatList("p2p_" + me.getId());

		// The album label maps to menu position 1, and any other label maps to position 2.
		Activity picker = pick(chat, "从相册选择", PhotoPickerActivity.class);
		GridView grid = (GridView) picker.findViewById(R.id.photo_picker_grid);
		// Selects the first grid cell before tapping done.
		grid.performItemClick(null, 0, 0);
		picker.findViewById(R.id.photo_picker_done).performClick();
		answer(chat, picker);
		waitFor(() -> bobs.size() == 1);
		assertEquals("pic", bobs.get(0).getParams().getMsg_type());
		// The picture is uploaded first, so the message bob receives carries a URL on the local
		// test server.
		assertTrue(bobs.get(0).getParams().getFile_url().startsWith("http://127.0.0.1:"));

		Activity files = pick(chat, "发送文件", FileChooserActivity.class);
		ListView list = (ListView) files.findViewById(R.id.file_chooser_list);
		// The file's position is looked up by name rather than assumed from the listing order.
		@SuppressWarnings("unchecked") int report = ((android.widget.ArrayAdapter<String>) list.getAdapter()).getPosition("report.txt");
		list.performItemClick(null, report, report);
		answer(chat, files);
		waitFor(() -> bobs.size() == 2);
		assertEquals("upload_file", bobs.get(1).getType());
		assertEquals("report.txt", bobs.get(1).getParams().getTitle());

		View talk = chat.findViewById(R.id.groups_chat_voice_btn);
		// Pressing and releasing the talk button records one voice message and sends it.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		waitFor(() -> bobs.size() == 3);
		assertEquals("voice", bobs.get(2).getParams().getMsg_type());
		GroupChatContent voice = DataService.getInstance().getChatList("p2p_" + bob.getId()).get(2);
		// Robolectric's ShadowMediaPlayer needs media info for a data source before it can play
		// it. Here that is a 1000 ms duration with no preparation delay, keyed on the voice's
		// cache path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(com.jalvenix.base.UiUtils.getVoiceCachePath(voice.getParams().getFile_url())),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		ListView rows = (ListView) chat.findViewById(R.id.page_groups_chat_chat_list);
		// The position is the header count plus 2, so the view built is the third message, the
		// voice one.
		rows.getAdapter().getView(rows.getHeaderViewsCount() + 2, null, rows).findViewById(R.id.chat_root).performClick();
		assertTrue(voice.isPlaying());
	}

	/**
	 * Set by pick() and read by answer() so the result goes back under the intent that was
	 * actually started.
	 */
	private Intent request;

	/** Picks item in the chat's picture menu: the picker screen it opens. */
	private Activity pick(ChatActivity chat, String item, Class<? extends Activity> screen) {
		PhoneScreen.tap(chat.findViewById(R.id.groups_chat_pic_btn));
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		menu.clickOnItem(item.equals("从相册选择") ? 1 : 2);
		request = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(screen, request).setup().get();
	}

	/** The picker's answer goes back to the chat. */
	private void answer(ChatActivity chat, Activity picker) {
		assertTrue(picker.isFinishing());
		shadowOf(chat).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}
}
