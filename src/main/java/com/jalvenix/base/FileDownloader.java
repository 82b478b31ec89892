/*
 * Downloads a URL to a local file on a worker thread and reports progress through a status bar
 * notification. startDownload calls showStartNotification, which creates the Handler the worker
 * posts to, and then starts a thread running download. The worker sends progress, completion or
 * error messages. The handler, on the thread that called startDownload, updates the notification,
 * deletes the partial file on failure and calls the listener with the URL. On completion it swaps
 * in a notification that opens the file.
 */
package com.jalvenix.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileDownloader {
	/**
	 * Replaced with a new random value by each show method; the handler cancels whichever id is
	 * current at that moment.
	 */
	private int notificationId;
	private Notification notification = null;
	private NotificationManager notificationManager = null;
	private Handler handler = null;
	private String fileName = null;
	private String url = null;
	/**
	 * Set by download before the request and read by the handler to delete or open the file, so it
	 * is null until download starts.
	 */
	private String filePath = null;
	private DownloadListener listener = null;

	
	public interface DownloadListener
	{
		public void onFailed(String target);
		public void onComplete(String target);
	}
	public FileDownloader(String url, String fileName,DownloadListener listener) {
		this.url = url;
		this.fileName = fileName;
		notificationManager = (NotificationManager) IKanApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		this.listener = listener;
	}

	/**
	 * The message codes below are the what values passed from the worker thread to the handler.
	 */
	int bufferSize = 2048; // 每块2kb
	int msgProgress = 1;
	int msgComplete = 2;
	int msgError = 3; // 下载出错
	int msgDeleted = 4; // 读写出错，删除文件
	/**
	 * Progress throttle state; it is not reset between downloads on the same instance.
	 */
	int lastPercent = 0; // 上一次通知时的进度值
	
	@SuppressWarnings("deprecation")
	public void showStartNotification() {
		notification = new Notification(R.drawable.icon_transparent, "开始下载文件", System.currentTimeMillis());
		notification.icon = R.drawable.icon_transparent;
		notification.flags = Notification.FLAG_NO_CLEAR;

		// 设置RemoteViews
		RemoteViews remoteView;
		remoteView = new RemoteViews(IKanApplication.appContext.getPackageName(), R.layout.notification_with_progress);
		remoteView.setProgressBar(R.id.file_progress_bar, 100, 0, false);
		remoteView.setTextViewText(R.id.file_name, fileName);
		notification.contentView = remoteView;
		// 设置点击通知的Intent
		Intent intent = new Intent();
		intent.setClassName(IKanApplication.appContext, "");
		PendingIntent pendingIntent = PendingIntent.getActivity(IKanApplication.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pendingIntent;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		this.notificationId = random.nextInt();
		// The Handler binds to the calling thread's Looper, so showStartNotification must run on a
		// thread that has one, and all listener calls happen on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == msgProgress) {
					// The percent is received*100/total in long arithmetic, so counts above about
					// 21 MB do not overflow int; e.g. 5000 of 20480 bytes gives 24.
					notification.contentView.setProgressBar(R.id.file_progress_bar, 100, (int) (msg.arg1 * 100L / msg.arg2), false);
					// Totals up to 1024 bytes show in bytes, larger ones in whole kilobytes by
					// integer division, e.g. 5000 of 20480 bytes shows "4 KB/20 KB".
					if (msg.arg2 <= 1024) {
						notification.contentView.setTextViewText(R.id.file_size, msg.arg1 + " B/" + msg.arg2 + " B");
					} else {
						int receivedKb = msg.arg1 / 1024;
						int fileSizeKb = msg.arg2 / 1024;
						notification.contentView.setTextViewText(R.id.file_size, receivedKb + " KB/" + fileSizeKb + " KB");
					}
					notificationManager.notify(notificationId, notification);
				} else if (msg.what == msgComplete) {
					if(listener!=null)
					{
						listener.onComplete(url);
					}
					notificationManager.cancel(notificationId);
					showCompleteNotification();
				} else if (msg.what == msgError) {
					notificationManager.cancel(notificationId);
					File file = new File(filePath);
					if (file.exists())
						file.delete();
					if(listener!=null)
					{
						listener.onFailed(url);
					}
				} else if (msg.what == msgDeleted) {
					notificationManager.cancel(notificationId);
					File file = new File(filePath);
					if (file.exists()) {
						file.delete();
					}
					if(listener!=null)
					{
						listener.onFailed(url);
					}
					UiUtils.showToast("文件已经删除", 10);
				}
			}
		};
		// 弹出通知
		notificationManager.notify(notificationId, notification);
	}

	@SuppressWarnings("deprecation")
	public void showCompleteNotification() {
		notification = new Notification(R.drawable.icon_transparent, "文件下载完成", System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;
		
		// The tap action opens the downloaded file through an intent built from filePath.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				IKanApplication.appContext, 0, FileIntentBuilder.buildOpenFileIntent(this.filePath),
				0x10000000);

		notification.setLatestEventInfo(IKanApplication.appContext, "文件下载完成,点击打开", fileName, pendingIntent);

		// 随机产生消息ID
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		this.notificationId = random.nextInt();
		notificationManager.notify(notificationId, notification);
	}

	public void startDownload() {
		// An empty URL does nothing: no notification, no thread and no listener call.
		if (!UiUtils.isEmpty(url)) {
			showStartNotification();
			// 启动一个线程下载文件
			try {
				Runnable r = new Runnable() {
					public void run() {
						try {
							// Exceptions escaping download are dropped here; failures are reported
							// only through the messages that download sends itself.
							download();
						} catch (Exception e) {
						}
					}
				};
				Thread t = new Thread(r);
				t.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 下载文件
	private void download() throws Exception {
		// A URL that is not a network URL ends the download without posting any message, so
		// neither listener method is called.
		if (URLUtil.isNetworkUrl(url)) {
			filePath = UiUtils.getDownloadPath(url);
			HttpClient client = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response = client.execute(get);
				HttpEntity entity = response.getEntity();
				// The length from the response drives the percent figure sent with each progress
				// message.
				long totalSize = entity.getContentLength();
				is = entity.getContent();
				if (is != null) {
					// An existing file at the target path is removed so the new download starts
					// from an empty file.
					File file = new File(filePath);
					// 若file已经存在，则删除
					if (file.exists())
						file.delete();
					fos = new FileOutputStream(file);
					byte[] buf = new byte[bufferSize];
					int ch = -1;
					long processedSize = 0;
					while ((ch = is.read(buf, 0, buf.length)) != -1) {
						fos.write(buf, 0, ch);
						processedSize += ch;
						// 降低发通知的频率
						if (lastPercent == 0
								|| (int) (processedSize * 100 / totalSize) - 10 > lastPercent) {
							// The first chunk always posts progress; after that a post needs the
							// percent to exceed lastPercent + 10. Trace: the first post sets
							// lastPercent to 10, the next one comes at 21% and sets 20, and the
							// next at 31%, so updates arrive about every ten points.
							lastPercent += 10;
							Message msg = handler.obtainMessage();
							msg.what = msgProgress;
							msg.arg1 = (int) processedSize;
							msg.arg2 = (int) totalSize;
							handler.sendMessage(msg);
						}
					} // end while
					fos.flush();
					if (fos != null)
						fos.close();
					// Completion is posted only after the stream is flushed and closed, so the
					// handler and listener see the whole file.
					Message msg = handler.obtainMessage();
					msg.what = msgComplete;
					handler.sendMessage(msg);
				}

			} catch (IOException e) {
				// An IOException during the request, read or write maps to the delete-and-toast
				// message; any other exception maps to the plain error message.
				Message msg = handler.obtainMessage();
				msg.what = msgDeleted;
				handler.sendMessage(msg);
				e.printStackTrace();
			} catch (Exception e) {
				Message msg = handler.obtainMessage();
				msg.what = msgError;
				handler.sendMessage(msg);
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ignored) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException ignored) {
					}
				}
				// Shutting down the connection manager releases the client's connections whether
				// the download succeeded or failed.
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
			}
		}
	}
}
