package com.jalvenix.net;

import android.os.Handler;
import android.os.Message;

/**
 * Hands failed calls to the handler that the application sets, on that handler's thread.
 */
public class HttpErrorDispatcher {
	private static Handler errorHandler;

	public static void setErrorHandler(Handler handler) {
		errorHandler = handler;
	}

	public static void dispatch(HttpStatusException exception) {
		Handler handler = errorHandler;
		if (handler != null) {
			Message msg = handler.obtainMessage(exception.getStatusCode(), exception);
			handler.sendMessage(msg);
		}
	}
}
