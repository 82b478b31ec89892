package com.jalvenix.net;

/**
 * A call that the server did not answer with 200, or that failed on the way.
 */
public class HttpStatusException extends Exception {
	private final int statusCode;

	public HttpStatusException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
