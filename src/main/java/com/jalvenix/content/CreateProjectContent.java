package com.jalvenix.content;

/**
 * The reply to creating, changing or copying a project: data is the project as saved.
 */
public class CreateProjectContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ProjectListContent.ProjectItemContent data = null;

	public ProjectListContent.ProjectItemContent getData() {
		return data;
	}

	public void setData(ProjectListContent.ProjectItemContent data) {
		this.data = data;
	}
}
