package com.gardatra.groups.wxapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for the messages shared to WeChat.
 */
public class WxHttpUtils {

	/**
	 * The bitmap as PNG bytes (a message's thumbnail); the bitmap is recycled afterwards when
	 * needRecycle is set.
	 */
	public static byte[] bitmapToBytes(Bitmap bitmap, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bitmap.recycle();
		}
		return out.toByteArray();
	}
}
