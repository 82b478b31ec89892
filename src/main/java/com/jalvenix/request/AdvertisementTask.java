/*
 * Asks the server for an advertisement and shows it in a popup when the response marks it as not
 * yet received and carries ad info. showAdvertisement is the entry point: it returns early when
 * there is no current user or the session key is empty, and throttles calls with the static
 * lastShownTime. request() waits three seconds before calling the API, then returns null if the
 * profile is null or the session key is empty.
 */
package com.jalvenix.request;

import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.AdvertisementContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.custom.AdvertisementPopup;
import com.jalvenix.net.ApiClient;
import com.gardatra.groups.GroupsBaseActivity;

public class AdvertisementTask extends BaseRequestTask
{
	/**
	 * Static, so the throttle is shared by every call; 0 means no call has run yet.
	 */
	private static long lastShownTime = 0;
	public static void showAdvertisement()
	{
		if(UserSession.getCurrentUser() == null || UserSession.getSessionKey().equals(""))
			return;
		
		// Check at most once every two minutes
		long currentTime = System.currentTimeMillis();
		// Example: a call 90000 ms after the last one returns early; one 120000 ms after goes
		// through.
		if(lastShownTime != 0 && currentTime-lastShownTime < 2*60000)
			return;
		
		lastShownTime = System.currentTimeMillis();
		
		AdvertisementTask requestTask = new AdvertisementTask();
		requestTask.setListener(new RequestListener()
		{
			@Override
			public void onStart()
			{
				
			}
			
			@Override
			public void onResult(BaseContent result)
			{
				if(UiUtils.checkResult(result, null, false))
				{
					AdvertisementContent content = (AdvertisementContent)result;
					if(result != null && content.getData() != null 
							&& content.getData().getIs_received().equals("false")
							&& content.getData().getAd_info() != null)
					{
						AdvertisementPopup.show(GroupsBaseActivity.currentActivity, content.getData().getAd_info());
					}
				}
			}
		});
		requestTask.execute();
	}
	
	@Override
	protected BaseContent request()
	{
		try
		{
			Thread.sleep(3000);
		}catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		
		if(profile != null && !UserSession.getSessionKey().equals(""))
		{
			return ApiClient.fetchAdvertisement(profile.getId(), profile.getToken());
		}
		return null;
	}
}
