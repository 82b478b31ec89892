/*
 * Stand-in for the QQ Open SDK (com.tencent.tauth, com.tencent.open), which no registry serves. The QQ
 * app is not on the device: the stand-in answers each request at once through the caller's
 * listener, the way QQ's reply reaches it. Only the members the app calls.
 */
package com.tencent.open;

public class HttpStatusException extends Exception {
	public HttpStatusException(String message) {
		super(message);
	}
}
