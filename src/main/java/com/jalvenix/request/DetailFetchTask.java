/*
 * Fetches one detail record by id; unlike most sibling tasks it passes no profile id or token to
 * ApiClient.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class DetailFetchTask extends BaseRequestTask
{
	private String detailId = "";
	
	public DetailFetchTask(String detailId)
	{
		this.detailId = detailId;
	}
	
	@Override
	protected BaseContent request()
	{
		return ApiClient.fetchDetail(detailId);
	}
}
