package com.jalvenix.base;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.gardatra.groups.IKanApplication;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;

import java.io.File;

/**
 * Opens a file of the server: downloads it into the file folder the first time, then hands it to
 * an app that can show it. Also opens a file's web preview.
 */
public class FileOpener {
	private static FileOpener instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized FileOpener getInstance() {
		if (instance == null) {
			instance = new FileOpener();
		}
		return instance;
	}

	/** Where the file of url is kept once downloaded. */
	public String getLocalPath(String url) {
		return UiUtils.getDownloadPath(url);
	}

	/** True when the file of url has been downloaded already. */
	public boolean isDownloaded(String url) {
		File file = new File(getLocalPath(url));
		return file.isFile() && file.length() > 0;
	}

	/** Opens the file of url (title names it): at once when downloaded, else after the download. */
	public void open(final String url, String title) {
		if (UiUtils.isEmpty(url)) {
			return;
		}
		if (!UiUtils.isRemoteUrl(url)) {
			show(url);
			return;
		}
		final File file = new File(getLocalPath(url));
		if (isDownloaded(url)) {
			show(file.getAbsolutePath());
			return;
		}
		UiUtils.showToast("开始下载" + (title == null ? "" : title), 10);
		BaseRequestTask.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final boolean saved = ApiClient.download(url, file);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (saved) {
							show(file.getAbsolutePath());
						} else {
							file.delete();
							UiUtils.showToast("下载失败", 10);
						}
					}
				});
			}
		});
	}

	public void openFile(String url, String title) {
		open(url, title);
	}

	/** Shows the file of url in the browser (its web preview); fileId names the file. */
	public void openWeb(String url, String fileId) {
		if (UiUtils.isEmpty(url)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		start(intent);
	}

	private void show(String path) {
		start(FileIntentBuilder.buildOpenFileIntent(path));
	}

	private void start(Intent intent) {
		Context context = IKanApplication.appContext;
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			UiUtils.showToast("没有可以打开该文件的应用", 10);
		}
	}
}
