/*
 * Tests ImageLoader.displayImage against a local GroupsServer. A served PNG is downloaded, shown
 * in the view and cached on disk, while a missing one leaves the avatar fallback shown and nothing
 * cached. Both tests idle the main looper between waits so that delivered results reach the view.
 */
package com.gardatra.image;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.jalvenix.base.BitmapLoader;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.net.ApiClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.GroupsServer;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
	private GroupsServer server;

	@Before
	public void startServer() throws Exception {
		server = new GroupsServer();
		server.start(0);
		// The base URL property sends the relative "/blob/..." urls to this server's port.
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 24 by 16 PNG, encoded with ImageIO, is served as avatar.png.
		ImageIO.write(new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB), "png", png);
		server.putBlob("avatar.png", png.toByteArray());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void downloadsCachesAndShowsAnAvatar() throws Exception {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		BitmapLoader callback = new BitmapLoader();
		String url = "/blob/avatar.png";
		ImageLoader.getInstance().displayImage(url, view, ImageOptions.getAvatarOptions(), callback);
		// The fallback from getAvatarOptions is shown at once, before any download finishes.
		assertSame(ImageOptions.getAvatarOptions(), shown(view));
		// Polls up to 250 times 20 ms, about 5 s, until the callback holds the bitmap.
		for (int i = 0; i < 250 && callback.getBitmap(url) == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(callback.getBitmap(url));
		assertSame(callback.getBitmap(url), shown(view));
		assertTrue(BitmapLoader.getCacheFile(url).exists());
		assertNotNull(BitmapLoader.loadCachedBitmap(url));
	}

	@Test
	public void missingImageKeepsTheFallback() throws Exception {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		BitmapLoader callback = new BitmapLoader();
		ImageLoader.getInstance().displayImage("/blob/none.png", view, ImageOptions.getAvatarOptions(), callback);
		// No success can be polled for here, so the test waits a fixed 25 times 20 ms, about 0.5
		// s.
		for (int i = 0; i < 25; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertNull(callback.getBitmap("/blob/none.png"));
		assertSame(ImageOptions.getAvatarOptions(), shown(view));
		assertTrue(!BitmapLoader.getCacheFile("/blob/none.png").exists());
	}
}
