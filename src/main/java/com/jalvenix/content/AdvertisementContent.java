package com.jalvenix.content;

import java.io.Serializable;

/**
 * Reply of ApiClient.fetchAdvertisement: whether the user has already received the current
 * advertisement and, when not, the advertisement itself.
 */
public class AdvertisementContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private AdvertisementData data = null;

	public AdvertisementData getData() {
		return data;
	}

	public void setData(AdvertisementData data) {
		this.data = data;
	}

	public static class AdvertisementData implements Serializable {
		private static final long serialVersionUID = 1L;

		/** "false" while the user has not seen ad_info yet. */
		private String is_received = "true";
		private AdInfo ad_info = null;

		public String getIs_received() {
			return is_received;
		}

		public void setIs_received(String is_received) {
			this.is_received = is_received;
		}

		public AdInfo getAd_info() {
			return ad_info;
		}

		public void setAd_info(AdInfo ad_info) {
			this.ad_info = ad_info;
		}
	}

	public static class AdInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		private String id = "";
		private String title = "";
		private String content = "";
		/** Page opened from the popup; may be "". */
		private String link = "";

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getLink() {
			return link;
		}

		public void setLink(String link) {
			this.link = link;
		}
	}
}
