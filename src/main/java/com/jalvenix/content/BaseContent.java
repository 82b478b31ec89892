/*
 * Holds the status, errorcode and message that each reply class here inherits by extending it;
 * isSuccess is the one check of status.
 */
package com.jalvenix.content;

import java.io.Serializable;

/**
 * The envelope of every server reply: status "1" is success; otherwise errorcode and message say why.
 */
public class BaseContent implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String STATUS_OK = "1";

	private String status = "";
	private String errorcode = "";
	private String message = "";

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(String errorcode) {
		this.errorcode = errorcode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Calls equals on the constant, so a null status gives false rather than throwing; there is no
	 * trimming, so " 1" fails.
	 */
	public boolean isSuccess() {
		return STATUS_OK.equals(status);
	}
}
