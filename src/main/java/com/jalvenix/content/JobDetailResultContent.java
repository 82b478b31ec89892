package com.jalvenix.content;

public class JobDetailResultContent extends BaseContent {
	private JobDetailContent data = null;

	public JobDetailContent getData() {
		return data;
	}

	public void setData(JobDetailContent data) {
		this.data = data;
	}

	public static class JobDetailContent implements java.io.Serializable {
	}
}
