package com.jalvenix.base;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;

import java.io.File;

/**
 * A chat screen's voice messages: holds to record (with a hint over the anchor view), uploads the
 * recording and plays voices (VoicePlayHelper). It tells the screen each step through
 * ChatSendCallback, under both of that interface's vocabularies. The two chat screens call it by
 * different names (onResume/resume, onPause/pause, stopVoice/stopPlay, showCancelTip/showCancelHint,
 * hideCancelTip/showRecordHint): each pair does one thing.
 */
public class ActivityHelper implements VoicePlayHelper.Listener {

	private static final String KEY_RECORD_PATH = "activity_helper_record_path";

	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ChatSendCallback callback;
	private View anchor;
	private PopupWindow hintPopup;
	private TextView hintText;

	private MediaRecorder recorder;
	private String recordPath = "";
	private long recordStart = 0;
	private int recordPriority = 0;
	private final VoicePlayHelper player = new VoicePlayHelper(this);

	public ActivityHelper(Activity activity) {
		this.activity = activity;
	}

	public void setCallback(ChatSendCallback callback) {
		this.callback = callback;
	}

	/** anchor: the view over which the recording hint shows. */
	public void init(Bundle savedInstanceState, View anchor) {
		this.anchor = anchor;
		if (savedInstanceState != null && savedInstanceState.getString(KEY_RECORD_PATH) != null) {
			recordPath = savedInstanceState.getString(KEY_RECORD_PATH);
		}
	}

	// ---- recording ----

	/** Starts recording into the voice folder (priority goes back with the finished recording). */
	public void startRecord(int priority) {
		player.stop();
		cancelRecorder();
		recordPriority = priority;
		UiUtils.ensureDirectory(AppConstants.AUDIO_DIR);
		recordPath = AppConstants.AUDIO_DIR + "voice_" + System.currentTimeMillis() + ".amr";
		MediaRecorder mediaRecorder = new MediaRecorder();
		try {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(recordPath);
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			mediaRecorder.release();
			UiUtils.showToast("无法录音", 10);
			return;
		}
		recorder = mediaRecorder;
		recordStart = System.currentTimeMillis();
		showHint("手指上滑,取消发送");
		if (callback != null) {
			callback.onVoiceRecordStart(recordPath);
		}
	}

	/** Ends the recording and hands it to the screen as a message, then uploads it. */
	public void finishRecord() {
		if (recorder == null) {
			return;
		}
		stopRecorder();
		hideHint();
		int seconds = (int) Math.max(1, Math.round((System.currentTimeMillis() - recordStart) / 1000.0));
		File file = new File(recordPath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (java.io.IOException e) {
				UiUtils.showToast("录音失败", 10);
				return;
			}
		}
		if (callback == null) {
			return;
		}
		callback.onVoiceRecordEnd(recordPath);
		Object content = callback.sendVoice(recordPath, seconds, 8000);
		if (content == null) {
			content = callback.onVoiceRecordFinished(recordPath, seconds, recordPriority);
		}
		if (content != null) {
			upload(content, recordPath, false);
		}
	}

	/** Drops the recording. */
	public void cancelRecord() {
		if (recorder == null) {
			return;
		}
		stopRecorder();
		hideHint();
		new File(recordPath).delete();
		if (callback != null) {
			callback.onVoiceRecordEnd(recordPath);
			callback.onVoiceRecordCancel(recordPath);
		}
	}

	private void stopRecorder() {
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stopped before any sound was taken
		}
		recorder.release();
		recorder = null;
	}

	private void cancelRecorder() {
		if (recorder != null) {
			stopRecorder();
			new File(recordPath).delete();
		}
	}

	public void showCancelTip() {
		showHint("松开手指,取消发送");
	}

	public void showCancelHint() {
		showCancelTip();
	}

	public void hideCancelTip() {
		if (recorder != null) {
			showHint("手指上滑,取消发送");
		}
	}

	public void showRecordHint() {
		hideCancelTip();
	}

	private void showHint(String text) {
		if (anchor == null || activity.isFinishing()) {
			return;
		}
		if (hintPopup == null) {
			hintText = new TextView(activity);
			hintText.setTextColor(0xffffffff);
			hintText.setBackgroundColor(0xaa000000);
			int padding = UiUtils.dip2px(16.0F);
			hintText.setPadding(padding, padding, padding, padding);
			hintPopup = new PopupWindow(hintText, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		hintText.setText(text);
		if (!hintPopup.isShowing() && anchor.getWindowToken() != null) {
			hintPopup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
		}
	}

	private void hideHint() {
		if (hintPopup != null && hintPopup.isShowing()) {
			hintPopup.dismiss();
		}
	}

	// ---- upload ----

	/** Uploads a recording again (a failed voice message). */
	public void uploadVoice(Object content, String path) {
		upload(content, path, true);
	}

	private void upload(final Object content, final String path, boolean resend) {
		if (callback != null) {
			callback.onResendStart(content);
			callback.onVoiceUploadStart(content);
		}
		BaseRequestTask.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final UploadFileResultContent result = ApiClient.uploadFile("voice", path, (Handler) null);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback == null) {
							return;
						}
						if (result != null && result.isSuccess()) {
							callback.onUploadSuccess(content, result, path);
							callback.onVoiceUploadSuccess(content, result, path);
						} else {
							callback.onSendFailed(content);
							callback.onVoiceUploadFailed(content);
						}
					}
				});
			}
		});
	}

	// ---- playing ----

	public void playVoice(String url, Object content) {
		player.play(url, content);
	}

	public void stopVoice() {
		player.stop();
	}

	public void stopPlay() {
		stopVoice();
	}

	@Override
	public void onDownloadStart(Object tag) {
		if (callback != null) {
			callback.onSendPending(tag);
			callback.onVoiceDownloadStart(tag);
		}
	}

	@Override
	public void onDownloadFailed(Object tag) {
		if (callback != null) {
			callback.onSendCancelled(tag);
			callback.onVoiceDownloadFailed(tag);
		}
	}

	@Override
	public void onPlayStart(Object tag) {
		if (callback != null) {
			callback.onVoicePlay(tag);
			callback.onVoicePlayStart(tag);
		}
	}

	@Override
	public void onPlayProgress(Object tag, int progress) {
		if (callback != null) {
			callback.onVoiceProgress(tag, progress);
			callback.onVoicePlayProgress(tag, progress);
		}
	}

	@Override
	public void onPlayStop(Object tag) {
		if (callback != null) {
			callback.onVoiceStop(tag);
			callback.onVoicePlayStop(tag);
		}
	}

	// ---- the screen's life ----

	public void onResume() {
	}

	public void resume() {
		onResume();
	}

	/** Leaving the screen stops playing and drops a recording in progress. */
	public void onPause() {
		player.stop();
		if (recorder != null) {
			cancelRecord();
		}
	}

	public void pause() {
		onPause();
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putString(KEY_RECORD_PATH, recordPath);
	}

	/** Stops what plays or records (the work record screen, when its comment panel opens). */
	public void reset() {
		onPause();
	}

	/** Takes the recording hint off the screen (the keyboard came up). */
	public void hidePanel() {
		hideHint();
	}

	/** Back from the cancel hint to the recording hint. */
	public void showRecordTip() {
		showRecordHint();
	}

	public void onCreate(Bundle savedInstanceState, View anchor) {
		init(savedInstanceState, anchor);
	}

	public void attach(Bundle savedInstanceState, View anchor) {
		init(savedInstanceState, anchor);
	}
}
