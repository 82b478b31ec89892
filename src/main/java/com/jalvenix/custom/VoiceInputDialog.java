/*
 * Builds a dialog in code with a text field, a record toggle and a submit button. toggleRecording
 * either starts a MediaRecorder that writes an AMR file into AppConstants.AUDIO_DIR or stops the
 * one that is running. stopRecording releases the recorder and can add the clip's path and length.
 * submit stops any running recording, passes the trimmed text and copies of both lists to the
 * listener, then clears everything for the next input. dismiss also stops a running recording, but
 * that clip is not kept.
 */
package com.jalvenix.custom;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalvenix.base.AppConstants;
import com.jalvenix.base.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Quick input: the text typed (or dictated through the keyboard) plus voice clips recorded with
 * the record button (their files and lengths in seconds). Submit hands all of it to the listener.
 */
public class VoiceInputDialog extends Dialog {

	public interface ContentSubmitListener {
		void onSubmit(String content, ArrayList<String> resource, ArrayList<String> resourceLength);
	}

	private final ContentSubmitListener listener;
	private final boolean keepOpen;
	private final EditText input;
	private final Button recordButton;
	/**
	 * clips and lengths stay index-aligned, because stopRecording adds to both lists or to
	 * neither.
	 */
	private final ArrayList<String> clips = new ArrayList<String>();
	private final ArrayList<String> lengths = new ArrayList<String>();
	/**
	 * recorder is non-null only while a recording runs, and toggleRecording, submit and dismiss
	 * test it to decide what to do.
	 */
	private MediaRecorder recorder;
	private File recording;
	private long recordStart;

	/** keepOpen: the dialog stays for the next input after a submit. */
	public VoiceInputDialog(Context context, boolean keepOpen, ContentSubmitListener listener) {
		super(context);
		this.listener = listener;
		this.keepOpen = keepOpen;
		setTitle("快速输入");
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		input = new EditText(context);
		input.setHint("说点什么，如：明天下午3点开会");
		root.addView(input);
		recordButton = new Button(context);
		recordButton.setText("按此录音");
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleRecording();
			}
		});
		root.addView(recordButton);
		Button submit = new Button(context);
		submit.setText("完成");
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		root.addView(submit);
		setContentView(root);
	}

	private void toggleRecording() {
		if (recorder == null) {
			AppConstants.createAppDirectories();
			// The current time in milliseconds gives each clip its own file name.
			recording = new File(AppConstants.AUDIO_DIR, "voice_" + System.currentTimeMillis() + ".amr");
			recorder = new MediaRecorder();
			// MediaRecorder needs this order: audio source, output format, encoder, output file,
			// then prepare and start.
			try {
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(recording.getAbsolutePath());
				recorder.prepare();
				recorder.start();
				recordStart = System.currentTimeMillis();
				recordButton.setText("停止录音");
			} catch (IOException | RuntimeException e) {
				// Releasing the recorder and setting it to null returns the dialog to its idle
				// state, so the next tap tries again from scratch.
				recorder.release();
				recorder = null;
				UiUtils.showToast("无法录音", 10);
			}
		} else {
			stopRecording(true);
		}
	}

	private void stopRecording(boolean keep) {
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// MediaRecorder.stop throws a RuntimeException when no usable audio was captured, for
			// example after a very short tap, so that clip is dropped.
			keep = false;
		}
		recorder.release();
		recorder = null;
		recordButton.setText("按此录音");
		if (keep) {
			clips.add(recording.getAbsolutePath());
			// Seconds are rounded down but never below 1: 2.7 s gives "2" and 0.4 s gives "1".
			lengths.add(String.valueOf(Math.max(1, (System.currentTimeMillis() - recordStart) / 1000)));
		}
	}

	private void submit() {
		if (recorder != null) {
			stopRecording(true);
		}
		String text = input.getText().toString().trim();
		if (listener != null) {
			// The listener gets copies, so clearing the lists on the next lines doesn't empty what
			// it was given.
			listener.onSubmit(text, new ArrayList<String>(clips), new ArrayList<String>(lengths));
		}
		clips.clear();
		lengths.clear();
		input.setText("");
		if (!keepOpen) {
			dismiss();
		}
	}

	@Override
	public void dismiss() {
		if (recorder != null) {
			stopRecording(false);
		}
		super.dismiss();
	}
}
