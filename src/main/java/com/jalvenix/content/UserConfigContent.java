/*
 * Carries a user's settings response as a DataWrapper of string values for chat, follow, comment
 * and vote-up, plus a send window start and end and a created value. The wrapper is reached only
 * through getData and setData. Its getters return fields exactly as stored, so a null passed to a
 * setter comes back as null, unlike the check-in getters, which map null to an empty string.
 */
package com.jalvenix.content;

public class UserConfigContent extends BaseContent{
	
	/**
	 * Null until setData is called.
	 */
	private DataWrapper data;
	
	public void setData(DataWrapper dw){
		data = dw;
	}
	
	public DataWrapper getData(){
		return data;
	}

	public static class DataWrapper{
		private String chat = "";
		private String follow = "";
		private String comment = "";
		private String vote_up = "";
		private String send_date_end = "";
		private String send_date_start = "";
		private String created = "";
		
		public String getChat() {
			return chat;
		}
		public void setChat(String chat) {
			this.chat = chat;
		}
		public String getFollow() {
			return follow;
		}
		public void setFollow(String follow) {
			this.follow = follow;
		}
		public String getComment() {
			return comment;
		}
		public void setComment(String comment) {
			this.comment = comment;
		}
		public String getVote_up() {
			return vote_up;
		}
		public void setVote_up(String vote_up) {
			this.vote_up = vote_up;
		}
		public String getSend_date_end() {
			return send_date_end;
		}
		public void setSend_date_end(String send_date_end) {
			this.send_date_end = send_date_end;
		}
		public String getSend_date_start() {
			return send_date_start;
		}
		public void setSend_date_start(String send_date_start) {
			this.send_date_start = send_date_start;
		}
		public String getCreated() {
			return created;
		}
		public void setCreated(String created) {
			this.created = created;
		}
		
	}
}
