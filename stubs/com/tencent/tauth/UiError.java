/*
 * Stand-in for the QQ Open SDK (com.tencent.tauth, com.tencent.open), which no registry serves. The QQ
 * app is not on the device: the stand-in answers each request at once through the caller's
 * listener, the way QQ's reply reaches it. Only the members the app calls.
 */
package com.tencent.tauth;

public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
