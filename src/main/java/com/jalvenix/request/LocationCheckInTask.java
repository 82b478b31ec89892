/*
 * Submits a location check-in for a user with a remark. Callers start it through requestLocation,
 * which asks LocationBase for a position, copies address and coordinates into the fields, then
 * calls execute. request() passes a fixed 60 along with these values.
 */
package com.jalvenix.request;

import com.jalvenix.base.LocationBase;
import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;
import com.gardatra.groups.GroupsBaseActivity;

public class LocationCheckInTask extends BaseRequestTask
{
	private String userId = "";
	private String remark = "";
	private String address = "";
	/**
	 * Defaults that are sent as they are when the location listener returns null content.
	 */
	private double latitude = 0;
	private double longitude = 0;
	
	public LocationCheckInTask(String userId, String remark)
	{
		this.userId = userId;
		this.remark = remark;
	}
	
	@Override
	protected BaseContent request()
	{
		return ApiClient.submitLocationCheckIn(userId, remark, 60, address, latitude, longitude);
	}
	
	public void requestLocation(GroupsBaseActivity activity)
	{
		// The request is sent even when no location could be obtained
		new LocationBase(activity, true, true, false, new LocationBase.LocationListener() 
		{
			@Override
			public void onLocationResult(LocationBase.LocationContent content, boolean showSettingsDialog)
			{
				if(content != null)
				{
					address = content.getAddress();
					latitude = content.getLatitude();
					longitude = content.getLongitude();
				}
				
				execute();
            }
		});
	}
}
