package com.jalvenix.content;

import java.io.Serializable;

/**
 * A contact the user keeps as a favourite: a group chat (group_id) or, when group_id is "",
 * another member (another_uid).
 */
public class ContactFavContent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String group_id = "";
	private String another_uid = "";

	public String getGroup_id() {
		return group_id == null ? "" : group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public String getAnother_uid() {
		return another_uid == null ? "" : another_uid;
	}

	public void setAnother_uid(String another_uid) {
		this.another_uid = another_uid;
	}
}
