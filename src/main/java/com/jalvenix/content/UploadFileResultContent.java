/*
 * Carries the reply to a file upload. result reports whether the server kept the file, and data
 * gives the stored file's address, a picture's pixel width and height, and a size kept as text.
 */
package com.jalvenix.content;

/** The reply to a file upload: where the stored file is, and a picture's size. */
public class UploadFileResultContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty UploadFileData rather than null, so getData().getUrl() returns "" instead
	 * of throwing when nothing was set.
	 */
	private UploadFileData data = new UploadFileData();
	/** "TRUE" when the server kept the file. */
	private String result = "";

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public UploadFileData getData() {
		return data;
	}

	public void setData(UploadFileData data) {
		this.data = data;
	}

	public static class UploadFileData implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		private String url = "";
		/**
		 * Plain ints, so 0 is what a caller sees when no dimension was set. A caller checks for 0
		 * before using them for layout or scaling.
		 */
		private int width = 0;
		private int height = 0;
		/**
		 * Text, unlike width and height, so it must be parsed before any arithmetic.
		 */
		private String size = "";

		public String getUrl() { return url; }
		public void setUrl(String url) { this.url = url; }
		public int getWidth() { return width; }
		public void setWidth(int width) { this.width = width; }
		public int getHeight() { return height; }
		public void setHeight(int height) { this.height = height; }
		public String getSize() { return size; }
		public void setSize(String size) { this.size = size; }
	}
}
