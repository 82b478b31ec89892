/*
 * Opens a full-screen dialog with a pager holding one page per address, starting at a clamped
 * index; tapping any image closes it. Addresses starting with http go through the image loader's
 * remote path, and all others go through its local path, both with the shared options and this
 * helper's single loader. Only one dialog is kept at a time, because each showImages dismisses the
 * previous one first.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.gardatra.image.ImageLoader;
import com.jalvenix.base.BitmapLoader;
import com.jalvenix.base.ImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pictures: a pager over the pictures, opened at one of them; a tap closes it.
 */
public class ImagePreviewHelper {

	/** One picture of the preview: its address and its size in bytes. */
	public static class ImagePreviewItem {
		public String url;
		public String size;

		public ImagePreviewItem(String url, String size) {
			this.url = url;
			this.size = size;
		}
	}

	private final Activity activity;
	private final BitmapLoader loader = new BitmapLoader();
	private Dialog dialog;

	public ImagePreviewHelper(Activity activity) {
		this.activity = activity;
	}

	/** Shows the chat's pictures at index (the message tapped). */
	public void show(ArrayList<ImagePreviewItem> items, int index, Object message) {
		// Only the addresses are used; each item's size and the message argument play no part.
		ArrayList<String> urls = new ArrayList<String>();
		for (ImagePreviewItem item : items) {
			urls.add(item.url);
		}
		showImages(urls, index);
	}

	public void show(List<String> urls, int index) {
		showImages(urls, index);
	}

	/** Shows the pictures at urls, starting at index. */
	public void showImages(final List<String> urls, int index) {
		// Returns before dismissing, so a rejected call leaves an open preview in place.
		if (urls == null || urls.isEmpty() || activity.isFinishing()) {
			return;
		}
		dismiss();
		dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewPager pager = new ViewPager(activity);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page object is the ImageView itself, so a page matches only the view it
				// returned.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(activity);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
				String url = urls.get(position);
				if (url.startsWith("http")) {
					ImageLoader.getInstance().displayImage(url, image, ImageOptions.getImageOptions(), loader);
				} else {
					ImageLoader.getInstance().displayLocalImage(url, image, ImageOptions.getImageOptions(), loader);
				}
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Clamps index into range: with 4 urls, 9 becomes 3 and -2 becomes 0.
		pager.setCurrentItem(Math.max(0, Math.min(index, urls.size() - 1)));
		dialog.setContentView(pager);
		dialog.show();
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Cleared even when it was not showing, so a later dismiss does nothing.
		dialog = null;
	}
}
