package com.jalvenix.content;

/** The reply to registering an uploaded file (as a file message or into a folder): the file's record. */
public class UploadFileContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private GroupFileListContent.GroupFileContent data = null;

	public GroupFileListContent.GroupFileContent getData() {
		return data;
	}

	public void setData(GroupFileListContent.GroupFileContent data) {
		this.data = data;
	}
}
