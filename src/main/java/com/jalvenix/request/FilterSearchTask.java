/*
 * Runs a filtered search by keyword and type, limited to the given user and group ids. request()
 * joins each id list into one string and passes null for the remaining two arguments.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

import java.util.ArrayList;

public class FilterSearchTask extends BaseRequestTask
{
	private String keyword = "";
	private String type = "";
	private ArrayList<String> groupIds = null;
	private ArrayList<String> userIds = null;
	
	public FilterSearchTask(String keyword, String type, ArrayList<String> userIds, ArrayList<String> groupIds)
	{
		this.keyword = keyword;
		this.type = type;
		this.userIds = userIds;
		this.groupIds = groupIds;
	}
	
	@Override
	protected BaseContent request()
	{
		// Both id lists are sent as "|"-separated strings
		StringBuilder userIdBuilder = new StringBuilder();
		// A null or empty list yields ""; e.g. ["a","b","c"] becomes "a|b|c" with no trailing
		// separator.
		if(userIds!=null)
		{
			for(int i=0;i<userIds.size();i++)
			{
				userIdBuilder.append(userIds.get(i));
				if(i!=userIds.size()-1)
					userIdBuilder.append("|");
			}
		}
		
		StringBuilder groupIdBuilder = new StringBuilder();
		if(groupIds!=null)
		{
			for(int i=0;i<groupIds.size();i++)
			{
				groupIdBuilder.append(groupIds.get(i));
				if(i!=groupIds.size()-1)
					groupIdBuilder.append("|");
			}
		}
		
		return ApiClient.searchByFilter(keyword, type, null, userIdBuilder.toString(), groupIdBuilder.toString(), null);
	}
}
