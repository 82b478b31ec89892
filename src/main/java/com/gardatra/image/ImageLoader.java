package com.gardatra.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.gardatra.groups.IKanApplication;
import com.jalvenix.base.BitmapLoader;
import com.jalvenix.net.ApiClient;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's one image loader. displayImage(url, view, fallback, callback) shows the fallback
 * bitmap at once, then the image of url: from memory, else from the file cache, else downloaded
 * through ApiClient.download into the file cache; decoded with BitmapFactory off the main thread.
 * The result is handed on the main thread to the view (unless the view was since asked for
 * another image) and to the callback.
 */
public class ImageLoader {
	private static final ImageLoader INSTANCE = new ImageLoader();
	private static Handler resultHandler;

	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The url or path that each view was last asked to show. */
	private final Map<ImageView, String> requested = new WeakHashMap<ImageView, String>();

	public static ImageLoader getInstance() {
		return INSTANCE;
	}

	/** The handler that results are posted to (the application's); without it they go to the main thread. */
	public static void setResultHandler(Handler handler) {
		resultHandler = handler;
	}

	/** Shows the image at url (absolute, or a path on the server) in view. */
	public void displayImage(String url, ImageView view, Bitmap fallback, BitmapLoader callback) {
		display(url, view, fallback, callback, false);
	}

	/** Shows the image file at path in view. */
	public void displayLocalImage(String path, ImageView view, Bitmap fallback, BitmapLoader callback) {
		display(path, view, fallback, callback, true);
	}

	/** Same as displayImage. */
	public void display(String url, ImageView view, Bitmap fallback, BitmapLoader callback) {
		displayImage(url, view, fallback, callback);
	}

	/** Same as displayImage, for avatars. */
	public void displayAvatar(String url, ImageView view, Bitmap fallback, BitmapLoader callback) {
		displayImage(url, view, fallback, callback);
	}

	private void display(final String url, final ImageView view, final Bitmap fallback,
			final BitmapLoader callback, final boolean local) {
		if (view != null) {
			synchronized (requested) {
				requested.put(view, url);
			}
		}
		if (url == null || url.equals("")) {
			if (view != null && fallback != null) {
				view.setImageBitmap(fallback);
			}
			return;
		}
		Bitmap cached = BitmapLoader.getCachedMemoryBitmap(url);
		if (cached != null) {
			if (view != null) {
				view.setImageBitmap(cached);
			}
			deliver(url, view, cached, fallback, callback);
			return;
		}
		if (view != null && fallback != null) {
			view.setImageBitmap(fallback);
		}
		executor.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = local ? BitmapLoader.decodeFile(url) : load(url);
				if (bitmap != null) {
					BitmapLoader.putCachedBitmap(url, bitmap);
				}
				deliver(url, view, bitmap, fallback, callback);
			}
		});
	}

	/** Decodes the cache file of url, downloading it first when it is missing. */
	private Bitmap load(String url) {
		File file = BitmapLoader.getCacheFile(url);
		if (!file.exists()) {
			File part = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
			if (!ApiClient.download(url, part) || !part.renameTo(file)) {
				part.delete();
				return null;
			}
		}
		Bitmap bitmap = BitmapLoader.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			// not an image: drop it so that a later call fetches it again
			file.delete();
		}
		return bitmap;
	}

	private boolean isCurrent(ImageView view, String url) {
		synchronized (requested) {
			return url.equals(requested.get(view));
		}
	}

	/**
	 * Hands the result to the application's result handler as an IKanApplication.ImageTask (it
	 * tells the callback and sets the view), or, without that handler, does the same on the main
	 * thread. The task is cancelled when the view was since asked for another image.
	 */
	private void deliver(final String url, final ImageView view, final Bitmap bitmap, final Bitmap fallback,
			final BitmapLoader callback) {
		final IKanApplication.ImageTask task = new IKanApplication.ImageTask(url, view, bitmap, null, fallback, callback);
		final Handler handler = resultHandler;
		if (handler != null) {
			// decided on the handler's thread, where the view may have been asked again
			handler.post(new Runnable() {
				public void run() {
					task.setCancelled(view != null && !isCurrent(view, url));
					handler.dispatchMessage(handler.obtainMessage(0, task));
				}
			});
			return;
		}
		mainHandler.post(new Runnable() {
			public void run() {
				if (bitmap != null && callback != null) {
					callback.onBitmapLoaded(url, bitmap);
				}
				if (view != null && bitmap != null && isCurrent(view, url)) {
					view.setImageBitmap(bitmap);
				}
			}
		});
	}
}
