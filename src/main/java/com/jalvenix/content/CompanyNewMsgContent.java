package com.jalvenix.content;

/**
 * The company's news for the signed-in user: how many company notices are unread, and whether
 * this device is to be wiped (an administrator's remote wipe).
 */
public class CompanyNewMsgContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private CompanyNewMsg data = null;

	public CompanyNewMsg getData() {
		return data;
	}

	public void setData(CompanyNewMsg data) {
		this.data = data;
	}

	public static class CompanyNewMsg implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		private int new_msg_count = 0;
		private boolean clean_device = false;

		public int getNew_msg_count() {
			return new_msg_count;
		}

		public void setNew_msg_count(int new_msg_count) {
			this.new_msg_count = new_msg_count;
		}

		public boolean isClean_device() {
			return clean_device;
		}

		public void setClean_device(boolean clean_device) {
			this.clean_device = clean_device;
		}
	}
}
