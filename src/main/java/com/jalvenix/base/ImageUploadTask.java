/*
 * Uploads the picture with ApiClient.uploadFile and, unless uploadOnly is set, shares the returned
 * address through ApiClient.shareToWeibo, both on BaseRequestTask.EXECUTOR. Each public
 * constructor sets exactly one of the two callbacks, and onPostExecute reports to whichever one is
 * set. Nothing runs until execute is called.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.os.AsyncTask;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;

/**
 * Uploads a picture and, unless uploadOnly, posts it with content to the user's bound Sina and/or
 * Tencent Weibo through the server. UploadCallback hears the picture's address; Callback hears
 * whether the post went out and the server's error code (e.g. ERROR_USER_WEIBO_VALID_SINA_WEIBO
 * when the authorization has expired).
 */
public class ImageUploadTask {

	public interface UploadCallback {
		void onUploadComplete(boolean result, String imageUrl);
	}

	public interface Callback {
		void onResult(boolean success, String errorCode);
	}

	private final Activity activity;
	private final String content;
	private final String picPath;
	private final boolean toSina;
	private final boolean toTencent;
	private final boolean uploadOnly;
	private UploadCallback uploadCallback;
	private Callback callback;

	public ImageUploadTask(Activity activity, String content, String picPath, boolean toSina, boolean toTencent,
			boolean uploadOnly, UploadCallback callback) {
		this(activity, content, picPath, toSina, toTencent, uploadOnly);
		this.uploadCallback = callback;
	}

	public ImageUploadTask(Activity activity, String content, String picPath, boolean toSina, boolean toTencent,
			boolean uploadOnly, Callback callback) {
		this(activity, content, picPath, toSina, toTencent, uploadOnly);
		this.callback = callback;
	}

	private ImageUploadTask(Activity activity, String content, String picPath, boolean toSina, boolean toTencent,
			boolean uploadOnly) {
		this.activity = activity;
		this.content = content;
		this.picPath = picPath;
		this.toSina = toSina;
		this.toTencent = toTencent;
		this.uploadOnly = uploadOnly;
	}

	public void execute() {
		new AsyncTask<Void, Void, BaseContent>() {
			// Set only after a successful upload, so the upload callback receives "" when the
			// upload failed.
			private String url = "";

			@Override
			protected BaseContent doInBackground(Void... params) {
				UploadFileResultContent upload = ApiClient.uploadFile("", picPath, null);
				// A failed or empty upload is returned as it is, so the share is skipped and
				// checkResult judges the upload.
				if (upload == null || !upload.isSuccess() || upload.getData() == null) {
					return upload;
				}
				url = upload.getData().getUrl();
				if (uploadOnly) {
					return upload;
				}
				// getUserProfile is used without a null check, so sharing needs a signed-in user.
				UserProfile user = UserSession.getUserProfile();
				return ApiClient.shareToWeibo(user.getId(), user.getToken(), content, url, toSina, toTencent);
			}

			@Override
			protected void onPostExecute(BaseContent result) {
				// With uploadOnly, ok reflects the upload; otherwise it reflects the share, so a
				// good upload followed by a failed share gives ok false along with a non-empty
				// url.
				boolean ok = UiUtils.checkResult(result, activity, false);
				if (uploadCallback != null) {
					uploadCallback.onUploadComplete(ok, url);
				}
				if (callback != null) {
					// A null result gives an empty error code.
					callback.onResult(ok, result == null ? "" : result.getErrorcode());
				}
			}
		}.executeOnExecutor(BaseRequestTask.EXECUTOR);
	}
}
