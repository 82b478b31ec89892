package com.jalvenix.content;

import java.util.ArrayList;

/** A page of chat messages (history: 30 a page, oldest first). */
public class ChatListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ArrayList<GroupChatContent> data = new ArrayList<GroupChatContent>();

	public ArrayList<GroupChatContent> getData() {
		return data;
	}

	public void setData(ArrayList<GroupChatContent> data) {
		this.data = data;
	}
}
