package com.jalvenix.content;

import java.util.ArrayList;

/** The members who have read a chat's latest message. */
public class ReadedUserListContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ArrayList<GroupInfoContent.GroupUser> data = new ArrayList<GroupInfoContent.GroupUser>();

	public ArrayList<GroupInfoContent.GroupUser> getData() {
		return data;
	}

	public void setData(ArrayList<GroupInfoContent.GroupUser> data) {
		this.data = data;
	}
}
