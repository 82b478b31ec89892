package com.jalvenix.base;

import com.jalvenix.content.UploadFileResultContent;

/**
 * What ActivityHelper tells a chat screen while it records, uploads and plays voice messages. The
 * chat screens came to it with two vocabularies (the group chat page: sendVoice, onResendStart,
 * onUploadSuccess, onSendFailed...; the private chat: onVoiceRecordFinished, onVoiceUploadStart,
 * onVoiceUploadSuccess...), so each event has a name in each and the helper tells both; a screen
 * overrides the names it uses.
 */
public interface ChatSendCallback {

	/** Recording began. */
	default void onVoiceRecordStart(Object content) {
	}

	/** Recording ended (finished or cancelled). */
	default void onVoiceRecordEnd(Object content) {
	}

	/** Recording was cancelled. */
	default void onVoiceRecordCancel(Object content) {
	}

	/**
	 * A recording is ready at filePath (duration in seconds): the screen adds it as a message that
	 * is being sent and returns that message, which comes back in the upload callbacks.
	 */
	default Object sendVoice(String filePath, int duration, int sampleRate) {
		return null;
	}

	default Object onVoiceRecordFinished(String path, int time, int priority) {
		return null;
	}

	/** The upload of content's recording starts (also on a resend). */
	default void onResendStart(Object content) {
	}

	default void onVoiceUploadStart(Object content) {
	}

	/** The recording at voicePath is stored at result's url: the message can be sent. */
	default void onUploadSuccess(Object content, UploadFileResultContent result, String voicePath) {
	}

	default void onVoiceUploadSuccess(Object content, UploadFileResultContent result, String voicePath) {
	}

	/** The upload failed: the message is failed. */
	default void onSendFailed(Object content) {
	}

	default void onVoiceUploadFailed(Object content) {
	}

	/** The voice to play is being downloaded. */
	default void onSendPending(Object content) {
	}

	default void onVoiceDownloadStart(Object content) {
	}

	/** The voice to play could not be downloaded. */
	default void onSendCancelled(Object content) {
	}

	default void onVoiceDownloadFailed(Object content) {
	}

	/** Playback started. */
	default void onVoicePlay(Object content) {
	}

	default void onVoicePlayStart(Object content) {
	}

	/** Playback progress in percent. */
	default void onVoiceProgress(Object content, int progress) {
	}

	default void onVoicePlayProgress(Object content, int progress) {
	}

	/** Playback stopped (at its end or by the user). */
	default void onVoiceStop(Object content) {
	}

	default void onVoicePlayStop(Object content) {
	}
}
