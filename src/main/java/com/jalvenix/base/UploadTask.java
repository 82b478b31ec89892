/*
 * Uploads a file and then posts it as a file message to a group or a one-to-one chat, with an
 * ongoing progress notification shown meanwhile. startUpload sets up the notification, the session
 * profile and a Handler on the calling thread, then runs UploadAsyncTask on the shared request
 * executor. The upload call receives that handler for progress. Once the upload response passes
 * its check, the task sends the file message. finishUpload then removes the notification and shows
 * a success or failure toast.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.jalvenix.content.UploadFileContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.R;

import java.util.Random;

public class UploadTask {
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int notificationId;
	private Handler progressHandler;
	private UserProfile userProfile;
	
	private String 		targetId		= "";
	private String	 	fileName		= "";
	private String 		title			= "";
	private String 		uploadPath		= "";
	
	private UploadFileContent uploadedContent;
	private UploadFileResultContent uploadResult;
	
	private Activity activity;
	public UploadTask(Activity activity, String targetId, String fileName, String title, String uploadPath){
		this.activity = activity;
		this.targetId = targetId;
		this.fileName = fileName;
		this.title = title;
		this.uploadPath = uploadPath;
	}
	
	public void startUpload(){
		// Each startUpload draws one id, which every progress update and the final cancel share.
		notificationId = Math.abs(new Random(System.currentTimeMillis()).nextInt());
		userProfile = UserSession.getUserProfile();
		notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(activity);

		notificationBuilder
		.setContentTitle(title)
		.setContentText("0%")
		.setSmallIcon(R.drawable.icon_upload);
		
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setOngoing(true);
		// The bar starts indeterminate and becomes a fixed 0..100 bar with the first handler
		// message.
		notificationBuilder.setProgress(0, 0, true);

	    progressHandler = new Handler() {
	        @Override
	        public void handleMessage(Message inputMessage) {
	        	super.handleMessage(inputMessage);
	        	// The handler reads what as a percent, and 100 is shown as 99%; the notification
	        	// is removed only in finishUpload, after the file message call has returned.
	        	if(inputMessage.what==100){
	        		notificationBuilder.setProgress(100, 99, false);
	        		notificationBuilder.setContentText("上传中..." + "99%");
	        	}
	        	else{
	        		notificationBuilder.setProgress(100, inputMessage.what, false);
	        		notificationBuilder.setContentText("上传中..."+ inputMessage.what +"%");
	        	}
	        	
	        	notificationManager.notify(notificationId, notificationBuilder.build());
	        }
	    };

	    new UploadAsyncTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
	}
	
	private boolean isGroupTarget(){
		// Any id without the "p2p_" prefix counts as a group target.
		return !(targetId.startsWith("p2p_"));
	}
	
	public String getTargetId(){
		// replaceFirst removes the first "p2p_" found, e.g. "p2p_42" becomes "42"; an id that
		// contains no "p2p_" is returned unchanged.
		return targetId.replaceFirst("p2p_", "");
	}
	
	public class UploadAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Message 0 makes the first visible update, showing 0% before the upload begins.
			progressHandler.sendEmptyMessage(0);
		}

		@Override
		protected Void doInBackground(Void... params) {

			uploadResult = ApiClient.uploadFile(uploadPath, fileName, progressHandler);
			if (UiUtils.checkResult(uploadResult, activity, false)) {
				// Group targets pass the full id with the group flag set to true; one-to-one
				// targets pass the stripped id with false.
				if(isGroupTarget())
				{
					uploadedContent = ApiClient.sendFileMessage(userProfile.getId(), userProfile.getToken(), uploadResult.getData().getUrl(), uploadResult.getData().getWidth(), uploadResult.getData().getHeight(), uploadResult.getData().getSize(), true, targetId, false, uploadPath,title);
				}
				else {
					uploadedContent = ApiClient.sendFileMessage(userProfile.getId(), userProfile.getToken(), uploadResult.getData().getUrl(), uploadResult.getData().getWidth(), uploadResult.getData().getHeight(), uploadResult.getData().getSize(), false, getTargetId(), false,uploadPath,title);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			finishUpload(result);
		}

		protected void finishUpload(Void result) {
			super.onPostExecute(result);
			// The progress notification is cancelled whatever the outcome. uploadedContent stays
			// unset when the upload fails its check, and that unset value is what the check below
			// then sees.
			notificationManager.cancel(notificationId);
			if (UiUtils.checkResult(uploadedContent, activity, false)) {
				UiUtils.showToast("上传成功", 10);
			} else {
				UiUtils.showToast("上传失败", 10);
			}
		}

	}
}
