/*
 * Sets or clears a flag on the item with flagId for the current profile, sending the stored
 * boolean as given.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class FlagUpdateTask extends BaseRequestTask
{
	private String flagId = "";
    private boolean flag = true;
	
	public FlagUpdateTask(String flagId, boolean flag)
	{
		this.flagId = flagId;
        this.flag = flag;
	}
	
	@Override
	protected BaseContent request()
	{
		return ApiClient.updateFlag(profile.getId(), profile.getToken(), flagId, flag);
	}
}
