package com.jalvenix.content;

/** Where the server's live chat connection listens: its port on the server's host. */
public class ChatSocketContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private int port = 0;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
