package com.jalvenix.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Receives the images that ImageLoader loads (onBitmapLoaded / onGifLoaded) and keeps those it
 * was given, so a screen can reuse them (getBitmap). Its static side is the bitmap cache shared
 * by the whole app: bitmaps in memory, files in the image cache directory, and the decoding and
 * compressing of image files.
 */
public class BitmapLoader {
	/** Longest side that a decoded image keeps; larger files are sampled down. */
	private static final int MAX_DECODE_SIZE = 1280;
	/** Longest side of a compressed upload (avatar, photo). */
	private static final int MAX_UPLOAD_SIZE = 640;

	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private final Map<String, Bitmap> loaded = new HashMap<String, Bitmap>();
	private final Map<String, GifDrawable> loadedGifs = new HashMap<String, GifDrawable>();

	/** Called on the main thread when the bitmap of url was loaded. */
	public void onBitmapLoaded(String url, Bitmap bitmap) {
		synchronized (loaded) {
			loaded.put(url, bitmap);
		}
	}

	/** Called on the main thread when the GIF of url was loaded. */
	public void onGifLoaded(String url, GifDrawable gifDrawable) {
		synchronized (loaded) {
			loadedGifs.put(url, gifDrawable);
		}
	}

	/** The bitmap that this loader received for url, or null. */
	public Bitmap getBitmap(String url) {
		synchronized (loaded) {
			return loaded.get(url);
		}
	}

	/** Lets go of the images this loader received. */
	@Override
	public void finalize() {
		synchronized (loaded) {
			loaded.clear();
			loadedGifs.clear();
		}
	}

	// ---- the shared cache ----

	/**
	 * The cache file that holds the image of url, named after the url's file name: ImageCacheTask
	 * passes that name alone (through UiUtils.getImageCachePath) and finds the same file.
	 */
	public static File getCacheFile(String url) {
		UiUtils.ensureDirectory(AppConstants.IMAGE_DIR);
		String name = UiUtils.getFileName(url);
		return new File(AppConstants.IMAGE_DIR + (name.equals("") ? Integer.toHexString(String.valueOf(url).hashCode()) : name));
	}

	/** The bitmap of url in memory, else from the cache file; null when neither has it. */
	public static Bitmap getCachedBitmap(String url) {
		if (url == null) {
			return null;
		}
		Bitmap bitmap = getCachedMemoryBitmap(url);
		return bitmap != null ? bitmap : loadCachedBitmap(url);
	}

	/**
	 * Decodes the cache file of url into a new bitmap that the caller owns (it may recycle it);
	 * null when the file is missing or holds no image.
	 */
	public static Bitmap loadCachedBitmap(String url) {
		if (url == null) {
			return null;
		}
		File file = getCacheFile(url);
		if (!file.exists()) {
			return null;
		}
		return decodeFile(file.getAbsolutePath());
	}

	/** The bitmap of key kept in memory, or null. */
	public static Bitmap getCachedMemoryBitmap(String key) {
		Bitmap bitmap = memoryCache.get(key);
		return bitmap != null && !bitmap.isRecycled() ? bitmap : null;
	}

	/** Keeps bitmap in memory under key. */
	public static void putCachedBitmap(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			memoryCache.put(key, bitmap);
		}
	}

	/** Forgets the cached bitmap of key (an url or a local path), in memory and on disk. */
	public static void clearCache(String key) {
		if (key == null) {
			return;
		}
		memoryCache.remove(key);
		File file = getCacheFile(key);
		if (file.exists()) {
			file.delete();
		}
	}

	public static boolean fileExists(String path) {
		return path != null && !path.equals("") && new File(path).isFile();
	}

	/** Decodes an image file, sampled down so that its longest side stays near MAX_DECODE_SIZE. */
	public static Bitmap decodeFile(String path) {
		return decodeFile(path, MAX_DECODE_SIZE);
	}

	private static Bitmap decodeFile(String path, int maxSize) {
		if (!fileExists(path)) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		int longest = Math.max(bounds.outWidth, bounds.outHeight);
		int sample = 1;
		while (longest / (sample * 2) >= maxSize) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Shrinks the image file at path (longest side MAX_UPLOAD_SIZE) and saves it back as JPEG. */
	public static boolean compress(String path) {
		Bitmap bitmap = decodeFile(path, MAX_UPLOAD_SIZE);
		if (bitmap == null) {
			return false;
		}
		int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longest > MAX_UPLOAD_SIZE) {
			float scale = (float) MAX_UPLOAD_SIZE / longest;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			if (scaled != bitmap) {
				bitmap.recycle();
				bitmap = scaled;
			}
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			clearCache(path);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Same as compress(path). */
	public static boolean compressImage(String path) {
		return compress(path);
	}
}
