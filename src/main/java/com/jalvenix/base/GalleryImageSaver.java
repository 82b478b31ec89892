/*
 * Copies a picture into the public pictures folder and has the media scanner index it. The
 * constructor starts SaveTask at once, so creating the object does the whole job. Sources are
 * tried in order: a local path is copied, a remote url first reuses a non-empty cached image, and
 * only then is it downloaded.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;

import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;

import java.io.File;

/**
 * Saves the picture at url into the pictures folder and tells the gallery about it; starts at
 * once when made.
 */
public class GalleryImageSaver {
	private final Activity activity;
	private final String url;

	public GalleryImageSaver(Activity activity, String url) {
		this.activity = activity;
		this.url = url;
		new SaveTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	/** Where the picture goes: the public pictures folder, named after the picture. */
	public static File getTargetFile(String url) {
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		folder.mkdirs();
		String name = UiUtils.getFileName(url);
		if (!UiUtils.isImageFile(name)) {
			// A name without an image extension gets ".jpg" added, so "abc" becomes "abc.jpg".
			name = name + ".jpg";
		}
		return new File(folder, name);
	}

	private class SaveTask extends AsyncTask<Void, Void, File> {
		@Override
		protected File doInBackground(Void... params) {
			if (UiUtils.isEmpty(url)) {
				return null;
			}
			File target = getTargetFile(url);
			if (!UiUtils.isRemoteUrl(url)) {
				return UiUtils.copyFile(url, target.getAbsolutePath()) ? target : null;
			}
			File cached = new File(UiUtils.getImageCachePath(url));
			if (cached.isFile() && cached.length() > 0) {
				return UiUtils.copyFile(cached.getAbsolutePath(), target.getAbsolutePath()) ? target : null;
			}
			return ApiClient.download(url, target) ? target : null;
		}

		@Override
		protected void onPostExecute(File saved) {
			// A null result covers every failed step, including an empty url.
			if (saved != null) {
				UiUtils.scanMediaFile(activity, saved.getAbsolutePath());
				UiUtils.showToast("已保存到相册", 10);
			} else {
				UiUtils.showToast("保存失败", 10);
			}
		}
	}
}
