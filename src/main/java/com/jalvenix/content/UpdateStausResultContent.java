package com.jalvenix.content;

/**
 * The reply to posting a status: data.index is how many times the user posted this status today,
 * this one included (the smoking status shows it).
 */
public class UpdateStausResultContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private StatusData data = null;

	public StatusData getData() {
		return data;
	}

	public void setData(StatusData data) {
		this.data = data;
	}

	public static class StatusData implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		private String index = "0";

		public String getIndex() {
			return index;
		}

		public void setIndex(String index) {
			this.index = index;
		}
	}
}
