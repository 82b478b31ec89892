package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

/**
 * Signs the user out on the server: ends the session of uid and token and forgets this device
 * (clientId), so it gets no more of the user's notices.
 */
public class LogoutRequest extends BaseRequestTask {
	private final String uid;
	private final String token;
	private final String clientId;

	public LogoutRequest(String uid, String token, String clientId) {
		this.uid = uid;
		this.token = token;
		this.clientId = clientId;
	}

	/** Runs the request on the shared executor. */
	public void send() {
		execute();
	}

	public void start() {
		send();
	}

	@Override
	protected BaseContent request() {
		return ApiClient.logoutDevice(uid, token, clientId);
	}
}
