package com.jalvenix.content;

import java.util.ArrayList;

/**
 * Reply of getGlobalNotifyList: the chat messages for the user that came after the last one the
 * app kept, oldest first.
 */
public class GloblNotifyListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ArrayList<GroupChatContent> data = new ArrayList<GroupChatContent>();

	public ArrayList<GroupChatContent> getData() {
		return data;
	}

	public void setData(ArrayList<GroupChatContent> data) {
		this.data = data;
	}
}
