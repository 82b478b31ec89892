package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

/**
 * Exports one application as a PDF; the listener gets an ApplicaitonPdfContent with its URL.
 */
public class ApplicationPdfTask extends BaseRequestTask
{
	private String applicationId = "";

	public ApplicationPdfTask(String applicationId)
	{
		this.applicationId = applicationId;
	}

	@Override
	protected BaseContent request()
	{
		return ApiClient.getApplicationPdf(profile.getId(), profile.getToken(), applicationId);
	}
}
