/*
 * Fetches the item with the stored id, sending the current profile's id and token with the
 * request.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class ItemFetchTask extends BaseRequestTask
{
	private String itemId = "";
	
	public ItemFetchTask(String itemId)
	{
		this.itemId = itemId;
	}
	
	@Override
	protected BaseContent request()
	{
		return ApiClient.fetchItem(profile.getId(), profile.getToken(), itemId);
	}
}
