package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CreateProjectContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

/**
 * Loads one project (CreateProjectContent) with its counts and comments; with fromCache the
 * project as last loaded is answered when there is one, without a call.
 */
public class ProjectLoader extends BaseRequestTask {
	private final String projectId;
	private final boolean fromCache;

	public ProjectLoader(String projectId, boolean fromCache) {
		this.projectId = projectId;
		this.fromCache = fromCache;
	}

	@Override
	protected BaseContent request() {
		ProjectItemContent cached = fromCache ? DataService.getInstance().getProject(projectId) : null;
		if (cached != null) {
			CreateProjectContent content = new CreateProjectContent();
			content.setStatus("1");
			content.setData(cached);
			return content;
		}
		if (profile == null) {
			return null;
		}
		return ApiClient.getProjectDetail(profile.getId(), profile.getToken(), projectId);
	}
}
