package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The reply to registering uploaded attachments (ApiClient.uploadServerFiles): for each file its
 * address and the id the server gave it. result is "TRUE" when the server took them.
 */
public class UploadServerFileContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private String result = "";
	private ArrayList<UploadServerFileResultContent> data = new ArrayList<UploadServerFileResultContent>();

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public ArrayList<UploadServerFileResultContent> getData() {
		return data;
	}

	public void setData(ArrayList<UploadServerFileResultContent> data) {
		this.data = data;
	}

	/** One registered file. */
	public static class UploadServerFileResultContent implements Serializable {
		private static final long serialVersionUID = 1L;

		private String file_url = "";
		private String file_id = "";

		public String getFile_url() { return file_url; }
		public void setFile_url(String file_url) { this.file_url = file_url; }
		public String getFile_id() { return file_id; }
		public void setFile_id(String file_id) { this.file_id = file_id; }
	}
}
