package com.jalvenix.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.card.reader.CardData;
import com.card.recognize.CardRecognizer;
import com.card.recognize.CardResult;
import com.jalvenix.request.BaseRequestTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a business card picture with the card recognition SDK, off the main thread, and hands the
 * fields (label and value) to the listener on the main thread, or reports that nothing was
 * recognised. The listener's callers know it under two shapes: onRecognized/onFailed with
 * CardData.Field, and onSuccess/onFailure with CardResult.CardField; both are called.
 */
public class BusinessCardScanner {

	public interface ScanListener {
		default void onRecognized(String filePath, List<CardData.Field> fields) {
		}

		default void onSuccess(String filePath, List<CardResult.CardField> fields) {
		}

		default void onFailed() {
		}

		default void onFailure() {
		}
	}

	private final CardRecognizer recognizer;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public BusinessCardScanner(Context context) {
		recognizer = new CardRecognizer(context);
	}

	public void scan(final String imagePath, final ScanListener listener) {
		BaseRequestTask.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final CardResult result = imagePath == null ? null : recognizer.recognize(imagePath);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result == null || result.getFields().isEmpty()) {
							listener.onFailed();
							listener.onFailure();
							return;
						}
						List<CardData.Field> lines = new ArrayList<CardData.Field>();
						for (CardResult.CardField field : result.getFields()) {
							lines.add(new CardData.Field(field.getLabel(), field.getValue()));
						}
						listener.onRecognized(imagePath, lines);
						listener.onSuccess(imagePath, result.getFields());
					}
				});
			}
		});
	}
}
