package com.jalvenix.content;

import java.io.Serializable;

/**
 * One comment under a customer, work record, opportunity, sale target, log, project or approval:
 * who wrote it and when, its text, and its message type and data (a file or voice comment).
 */
public class CustomerCommentsItemContent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id = "";
	private String user_id = "";
	private String nickname = "";
	private String avatar = "";
	private String content = "";
	private String created = "";
	private String msg_type = "";
	private String msg_data = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(String msg_type) {
		this.msg_type = msg_type;
	}

	public String getMsg_data() {
		return msg_data;
	}

	public void setMsg_data(String msg_data) {
		this.msg_data = msg_data;
	}

}
