package com.jalvenix.content;

import java.util.ArrayList;

/** The server's answer to a chat check: the messages that the local copy lacks (newest first). */
public class ChatCheckContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ChatCheckData data = new ChatCheckData();

	public ChatCheckData getData() {
		return data;
	}

	public void setData(ChatCheckData data) {
		this.data = data;
	}

	public static class ChatCheckData implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		private ArrayList<GroupChatContent> messages = new ArrayList<GroupChatContent>();

		public ArrayList<GroupChatContent> getMessages() {
			return messages;
		}

		public void setMessages(ArrayList<GroupChatContent> messages) {
			this.messages = messages;
		}
	}
}
