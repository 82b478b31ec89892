package com.jalvenix.content;

import java.io.Serializable;

/**
 * The reply of an application's PDF export: data.file_url is where the PDF can be downloaded.
 */
public class ApplicaitonPdfContent extends BaseContent implements Serializable {
	private static final long serialVersionUID = 1L;

	private PdfData data;

	public PdfData getData() { return data; }
	public void setData(PdfData data) { this.data = data; }

	public static class PdfData implements Serializable {
		private static final long serialVersionUID = 1L;

		private String file_url = "";

		public String getFile_url() { return file_url; }
		public void setFile_url(String file_url) { this.file_url = file_url; }
	}
}
