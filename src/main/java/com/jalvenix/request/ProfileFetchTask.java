/*
 * Fetches the current user's profile from the server using the profile's own id and token.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

public class ProfileFetchTask extends BaseRequestTask
{	
	@Override
	protected BaseContent request()
	{
		return ApiClient.fetchProfile(profile.getId(), profile.getToken());
	}
}
