package com.jalvenix.content;

import java.io.Serializable;

/**
 * One conversation of the Messages tab: the chat id (a group id, "p2p_" or "ssl_" + a user id), its
 * latest message, the unread count and, for a private chat, whether nothing was sent in it yet
 * (is_new_chat) and how many incoming pictures and voices it holds.
 */
public class HistoryChatListContentEx implements Serializable {
	private static final long serialVersionUID = 1L;

	private String chat_id = "";
	private GroupChatContent last_message = null;
	private int unread_count = 0;
	private boolean is_new_chat = true;
	private int media_count = 0;
	private long update_time = 0;

	public String getChat_id() { return chat_id; }
	public void setChat_id(String chat_id) { this.chat_id = chat_id; }
	public GroupChatContent getLast_message() { return last_message; }
	public void setLast_message(GroupChatContent last_message) { this.last_message = last_message; }
	public int getUnread_count() { return unread_count; }
	public void setUnread_count(int unread_count) { this.unread_count = unread_count; }
	public boolean isIs_new_chat() { return is_new_chat; }
	public void setIs_new_chat(boolean is_new_chat) { this.is_new_chat = is_new_chat; }
	public int getMedia_count() { return media_count; }
	public void setMedia_count(int media_count) { this.media_count = media_count; }
	public long getUpdate_time() { return update_time; }
	public void setUpdate_time(long update_time) { this.update_time = update_time; }

	public boolean isGroupChat() {
		return !chat_id.startsWith("p2p_") && !chat_id.startsWith("ssl_");
	}

	/** The other user of a one-to-one or private chat ("" for a group). */
	public String getUser_id() {
		return isGroupChat() ? "" : chat_id.substring(4);
	}
}
