package com.jalvenix.base;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;

import java.io.File;

/**
 * Plays voice messages and voice attachments, one at a time: a remote voice is downloaded into the
 * voice cache first (UiUtils.getVoiceCachePath), a local one is played as it is. The listener
 * hears each step with the tag the caller gave to play().
 */
public class VoicePlayHelper {

	/** The views of one voice row, and its state: 0 idle, 1 loading, 2 playing. */
	public static class VoiceViewHolder {
		public View rootView;
		public ImageView iconView;
		public ImageView playingIconView;
		public ProgressBar loadingBar;
		public String url = "";
		public int state = 0;
	}

	public interface Listener {
		void onDownloadStart(Object tag);

		void onDownloadFailed(Object tag);

		void onPlayStart(Object tag);

		void onPlayProgress(Object tag, int progress);

		void onPlayStop(Object tag);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Listener listener;
	private MediaPlayer player;
	private Object playingTag;
	private int playToken;

	public VoicePlayHelper(Listener listener) {
		this.listener = listener;
	}

	/** Stops what plays now, then plays url (downloading it first when it is remote). */
	public void play(final String url, final Object tag) {
		stop();
		final int token = ++playToken;
		if (!UiUtils.isRemoteUrl(url)) {
			start(url, tag);
			return;
		}
		final String path = UiUtils.getVoiceCachePath(url);
		if (new File(path).exists()) {
			start(path, tag);
			return;
		}
		if (tag instanceof VoiceViewHolder) {
			((VoiceViewHolder) tag).state = 1;
		}
		if (listener != null) {
			listener.onDownloadStart(tag);
		}
		BaseRequestTask.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final boolean saved = ApiClient.download(url, new File(path));
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (saved && token == playToken) {
							start(path, tag);
						} else {
							if (!saved) {
								new File(path).delete();
							}
							if (tag instanceof VoiceViewHolder) {
								((VoiceViewHolder) tag).state = 0;
							}
							if (listener != null) {
								listener.onDownloadFailed(tag);
							}
						}
					}
				});
			}
		});
	}

	private void start(String path, final Object tag) {
		final MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
		} catch (Exception e) {
			mediaPlayer.release();
			if (tag instanceof VoiceViewHolder) {
				((VoiceViewHolder) tag).state = 0;
			}
			if (listener != null) {
				listener.onDownloadFailed(tag);
			}
			return;
		}
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (player == mediaPlayer) {
					if (listener != null) {
						listener.onPlayProgress(tag, 100);
					}
					stop();
				}
			}
		});
		player = mediaPlayer;
		playingTag = tag;
		if (tag instanceof VoiceViewHolder) {
			((VoiceViewHolder) tag).state = 2;
		}
		mediaPlayer.start();
		if (listener != null) {
			listener.onPlayStart(tag);
		}
	}

	/** Stops playback (the listener hears onPlayStop when something was playing). */
	public void stop() {
		if (player == null) {
			return;
		}
		MediaPlayer mediaPlayer = player;
		Object tag = playingTag;
		player = null;
		playingTag = null;
		try {
			mediaPlayer.stop();
		} catch (IllegalStateException e) {
			// already stopped
		}
		mediaPlayer.release();
		if (tag instanceof VoiceViewHolder) {
			((VoiceViewHolder) tag).state = 0;
		}
		if (listener != null) {
			listener.onPlayStop(tag);
		}
	}
}
