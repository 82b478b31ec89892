/*
 * Covers sharing a status to Weibo. The first test builds the Weibo editor with a small cache file
 * as the picture and site tag 2. It posts while the server's user row has no sina_uid and expects
 * the reauthorize toast with nothing stored, then sets sina_uid on the server and expects a
 * successful post from the same screen. The second test opens the status card screen with
 * sina_weibo_valid set and checks the intent it starts for the editor.
 */
package com.jalvenix.activity.colleagues;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.jalvenix.activity.PhoneScreen;
import com.jalvenix.activity.ShareUserStatusByWeiboActivity;
import com.gardatra.groups.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** A status card is posted to Weibo; without a bound account the user is asked to authorize. */
@RunWith(RobolectricTestRunner.class)
public class WeiboShareTest extends ColleaguesTestBase {

	@Test
	public void postsOnlyWithABoundAccount() throws Exception {
		File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.png");
		// This writes a three-byte file so that the picture path points at a file that exists.
		Files.write(card.toPath(), new byte[] {1, 2, 3});
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareUserStatusByWeiboActivity.class)
				.putExtra("INTENT_SHARE_STATE_CONTENT_KEY", "今天完成了3件任务").putExtra("INTENT_SHARE_STATE_PIC_KEY", card.getPath())
				.putExtra("INTENT_THIRD_SITE_TAG_KEY", 2);
		ShareUserStatusByWeiboActivity share = Robolectric.buildActivity(ShareUserStatusByWeiboActivity.class, intent).setup().get();
		((EditText) share.findViewById(R.id.share_edit)).setText("今天完成了3件任务");
		PhoneScreen.tap(share.findViewById(R.id.groups_titlebar_right_btn));
		// Sharing is asynchronous, so the test polls for the toast before checking that
		// weibo_posts is still empty.
		waitFor(() -> "新浪微博授权过期,请重新授权".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, server.rows("weibo_posts").size());

		// The account is bound only on the server's user row, and the same editor is then tapped
		// again.
		server.table("users").get(me.getId()).put("sina_uid", "sina-42");
		PhoneScreen.tap(share.findViewById(R.id.groups_titlebar_right_btn));
		waitFor(share::isFinishing);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertEquals("今天完成了3件任务", server.rows("weibo_posts").get(0).getString("content"));
	}

	@Test
	public void statusCardGoesToTheWeiboEditor() throws Exception {
		me.setSina_weibo_valid("1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.jalvenix.activity.ShareUserStatusActivity.class)
				.putExtra("INTENT_SHARE_STATE_CONTENT_KEY", "写周报").putExtra("INTENT_WORK_TIME_KEY", "").putExtra("INTENT_JOB_COUNT_KEY", "3");
		android.app.Activity card = Robolectric.buildActivity(com.jalvenix.activity.ShareUserStatusActivity.class, intent).setup().get();
		PhoneScreen.tap(card.findViewById(R.id.status_share_sina));
		Intent next = org.robolectric.Shadows.shadowOf(card).getNextStartedActivity();
		assertEquals(ShareUserStatusByWeiboActivity.class.getName(), next.getComponent().getClassName());
		// The card screen passes the status text on wrapped in double quotes.
		assertEquals("\"写周报\"", next.getStringExtra("INTENT_SHARE_STATE_CONTENT_KEY"));
		assertEquals(2, next.getIntExtra("INTENT_THIRD_SITE_TAG_KEY", 0));
	}
}
