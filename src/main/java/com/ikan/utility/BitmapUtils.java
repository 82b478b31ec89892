package com.ikan.utility;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Shrinks a bitmap for a share thumbnail: halved until it is no longer than THUMB_SIZE on its
 * longest side and its JPEG form fits in MAX_BYTES.
 */
public class BitmapUtils {
	private static final int THUMB_SIZE = 150;
	private static final int MAX_BYTES = 32 * 1024;

	/** A smaller copy of bitmap (or bitmap itself when it is small already). */
	public static Bitmap compressBitmap(Bitmap bitmap) {
		Bitmap result = bitmap;
		while (Math.max(result.getWidth(), result.getHeight()) > THUMB_SIZE || jpegSize(result) > MAX_BYTES) {
			int width = Math.max(1, result.getWidth() / 2);
			int height = Math.max(1, result.getHeight() / 2);
			if (width == result.getWidth() && height == result.getHeight()) {
				break;
			}
			Bitmap smaller = Bitmap.createScaledBitmap(result, width, height, true);
			if (result != bitmap) {
				result.recycle();
			}
			result = smaller;
		}
		return result;
	}

	private static int jpegSize(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		return out.size();
	}
}
