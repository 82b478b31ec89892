package com.jalvenix.content;

/** The reply to a quick reply on a message: the new comment message's mid. */
public class ChatCommentResult extends BaseContent {
	private static final long serialVersionUID = 1L;

	private CommentData data = new CommentData();

	public CommentData getData() {
		return data;
	}

	public void setData(CommentData data) {
		this.data = data;
	}

	public static class CommentData implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		private String mid = "";

		public String getMid() {
			return mid;
		}

		public void setMid(String mid) {
			this.mid = mid;
		}
	}
}
