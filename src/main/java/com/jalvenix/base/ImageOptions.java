package com.jalvenix.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gardatra.groups.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Display options of ImageLoader: the bitmap that an image view shows while its image loads and
 * when it can't be had (the default avatar, group avatar, app icon, picture and logo). Each
 * default is decoded once from its drawable and shared.
 */
public class ImageOptions {
	private static final Map<Integer, Bitmap> defaults = new HashMap<Integer, Bitmap>();

	private static Bitmap fromResource(int resId) {
		synchronized (defaults) {
			Bitmap bitmap = defaults.get(resId);
			if (bitmap == null || bitmap.isRecycled()) {
				Context context = ContextHolder.getInstance().getContext();
				if (context == null) {
					return null;
				}
				bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
				defaults.put(resId, bitmap);
			}
			return bitmap;
		}
	}

	/** The default user avatar. */
	public static Bitmap getAvatarOptions() {
		return fromResource(R.drawable.avatar_null);
	}

	/** The default group avatar. */
	public static Bitmap getGroupAvatarOptions() {
		return fromResource(R.drawable.avatar_new);
	}

	/** The default icon of an app or shortcut. */
	public static Bitmap getDefaultIcon() {
		return fromResource(R.drawable.ic_default_web_app);
	}

	/** The placeholder of a picture (chat image, attachment). */
	public static Bitmap pictureOptions() {
		return fromResource(R.drawable.ssl_default_pic);
	}

	/** The placeholder of a company logo. */
	public static Bitmap logoOptions() {
		return fromResource(R.drawable.avatar_new);
	}

	// The callers' other names of the same defaults.

	public static Bitmap avatarOptions() {
		return getAvatarOptions();
	}

	public static Bitmap defaultAvatar() {
		return getAvatarOptions();
	}

	public static Bitmap getDefaultAvatar() {
		return getAvatarOptions();
	}

	public static Bitmap getUserAvatarOptions() {
		return getAvatarOptions();
	}

	public static Bitmap userAvatarOptions() {
		return getAvatarOptions();
	}

	public static Bitmap getDefault() {
		return getAvatarOptions();
	}

	public static Bitmap getOptions() {
		return getAvatarOptions();
	}

	public static Bitmap getDisplayOptions() {
		return getAvatarOptions();
	}

	public static Bitmap getDefaultGroupAvatar() {
		return getGroupAvatarOptions();
	}

	public static Bitmap groupAvatarOptions() {
		return getGroupAvatarOptions();
	}

	public static Bitmap defaultOptions() {
		return getDefaultIcon();
	}

	public static Bitmap getDefaultOptions() {
		return getDefaultIcon();
	}

	public static Bitmap getImageOptions() {
		return pictureOptions();
	}
}
