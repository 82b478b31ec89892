/*
 * Saves a custom Shenpi form with a name and remark. request() serializes the custom items through
 * UiUtils.AppJsonFilter and the user and cc id lists as plain JSON, then passes them with the
 * profile's id and token.
 */
package com.jalvenix.request;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.net.ApiClient;

import java.util.ArrayList;

public class ShenpiCustomSaveTask extends BaseRequestTask
{
	private String name = "";
	private String remark = "";
	/**
	 * Held by reference, not copied as the approver tasks do, so changes made before request()
	 * runs are what gets sent.
	 */
	private ArrayList<ShenpiCustomItemContent> customItems = null;
	private ArrayList<String> userIds = null;
	private ArrayList<String> ccIds = null;
	
	public ShenpiCustomSaveTask(String name, String remark, ArrayList<ShenpiCustomItemContent> customItems, ArrayList<String> userIds, ArrayList<String> ccIds)
	{
		this.name = name;
		this.remark = remark;
		this.customItems = customItems;
		this.userIds = userIds;
		this.ccIds = ccIds;
	}
	
	@Override
	protected BaseContent request()
	{
		return ApiClient.saveCustomShenpi(profile.getId(), profile.getToken(), JSON.toJSONString(customItems, new UiUtils.AppJsonFilter()), JSON.toJSONString(userIds), JSON.toJSONString(ccIds), name, remark);
	}
}
