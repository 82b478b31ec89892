/*
 * Wraps the reply's data object, whose one field holds the picture address for Android as sent.
 */
package com.jalvenix.content;

import java.io.Serializable;

/**
 * Reply of getRecommendPics: the address of today's recommended picture, per platform.
 */
public class RecommendPicsContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Unlike most replies here, data and its android field start null, so callers must check both.
	 */
	private RecommendPics data;

	public RecommendPics getData() {
		return data;
	}

	public void setData(RecommendPics data) {
		this.data = data;
	}

	public static class RecommendPics implements Serializable {
		private static final long serialVersionUID = 1L;

		private String android;

		public String getAndroid() {
			return android;
		}

		public void setAndroid(String android) {
			this.android = android;
		}
	}
}
