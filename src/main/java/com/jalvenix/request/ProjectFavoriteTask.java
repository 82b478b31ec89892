/*
 * Adds a project to favorites or removes it, depending on enabled, sending the project's id with
 * the profile's id and token.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.net.ApiClient;

public class ProjectFavoriteTask extends BaseRequestTask
{
	private ProjectItemContent project = null;
	private boolean enabled = true;
	
	public ProjectFavoriteTask(ProjectItemContent project, boolean enabled)
	{
		this.project = project;
		this.enabled = enabled;
	}
	
	@Override
	protected BaseContent request()
	{
		// project must be non-null here; only its id is sent.
		return ApiClient.setProjectFavorite(profile.getId(), profile.getToken(), project.getId(), enabled);
	}
}
