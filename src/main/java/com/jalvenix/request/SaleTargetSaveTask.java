/*
 * Saves a sale target for a date by serializing the whole SaleTargetContent to JSON with
 * fastjson's default settings and sending it with the profile's id and token.
 */
package com.jalvenix.request;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.SaleTargetContent;
import com.jalvenix.net.ApiClient;

public class SaleTargetSaveTask extends BaseRequestTask
{
	private String date = "";
	private SaleTargetContent saleTarget = null;
	
	public SaleTargetSaveTask(String date, SaleTargetContent saleTarget)
	{
		this.date = date;
		this.saleTarget = saleTarget;
	}
	
	@Override
	protected BaseContent request()
	{
		// The date goes last, after the JSON body.
		return ApiClient.saveSaleTarget(profile.getId(), profile.getToken(), JSON.toJSONString(saleTarget), date);
	}
}
